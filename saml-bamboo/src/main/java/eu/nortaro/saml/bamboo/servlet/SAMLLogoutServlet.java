/*
 * Supplies the shared SAML logout servlet with the injected Bamboo config and logout handler.
 * After the base class finishes the SAML logout, redirect sends the browser to Bamboo's own logout
 * action under the configured base URL.
 */
package eu.nortaro.saml.bamboo.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.SAMLLogoutHandler;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;
import eu.nortaro.saml.bamboo.handler.LogoutHandler;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@UnrestrictedAccess
public class SAMLLogoutServlet extends eu.nortaro.saml.servlet.SAMLLogoutServlet {
    private static Log log = LogFactory.getLog(SAMLLogoutServlet.class);
    private SAML4BambooConfig config;
    private SAMLLogoutHandler handler;

    @Inject
    public void setConfig(SAML4BambooConfig config) {
        this.config = config;
    }

    @Inject
    public void setLogoutHandler(LogoutHandler handler) {
        // The handler is injected as the concrete LogoutHandler and stored under the
        // SAMLLogoutHandler type that getLogoutHandler returns.
        this.handler = handler;
    }

    @Override
    protected SAMLConfig getSamlConfig() {
        return config;
    }

    @Override
    protected SAMLLogoutHandler getLogoutHandler() {
        return handler;
    }

    @Override
    protected void redirect(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            String baseUrl = config.getBaseUrl();
            // The path is appended after a slash, so a base URL ending in /bamboo yields
            // /bamboo/userLogout.action.
            httpServletResponse.sendRedirect(String.format("%s/userLogout.action", baseUrl));
        } catch (IOException e) {
            // Only the message is logged; no other response is written when the redirect fails.
            log.error(e.getMessage());
        }
    }

}
