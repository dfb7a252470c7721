/*
 * Adapts the shared SAML logout servlet to Jira. It hands out the injected config and logout
 * handler. After logout it redirects the browser to Jira's own logout page, carrying the value of
 * the atlassian.xsrf.token cookie as the atl_token parameter.
 */
package eu.nortaro.saml.jira.servlet;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.SAMLLogoutHandler;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;
import eu.nortaro.saml.jira.handler.LogoutHandler;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SAMLLogoutServlet extends eu.nortaro.saml.servlet.SAMLLogoutServlet {

    private static Log log = LogFactory.getLog(SAMLLogoutServlet.class);

    private SAML4JiraConfig config;
    private SAMLLogoutHandler logoutHandler;

    @Autowired
    public void setConfig(SAML4JiraConfig config) {
        this.config = config;
    }


    @Override
    protected SAMLConfig getSamlConfig() {
        return this.config;
    }


    @Autowired
    public void setLogoutHandler(LogoutHandler logoutHandler) {
        this.logoutHandler = logoutHandler;
    }

    @Override
    protected SAMLLogoutHandler getLogoutHandler() {
        return this.logoutHandler;
    }

    @Override
    protected void redirect(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // If the request has no such cookie, the token parameter is sent empty.
        String value = "";
        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Cookie names are matched without regard to case, and the first match wins.
                if (cookie.getName().equalsIgnoreCase("atlassian.xsrf.token")) {
                    value = cookie.getValue();
                    break;
                }
            }
        }
        try {
            String baseUrl = config.getBaseUrl();
            // For example, a base URL ending in /jira and a token abc give a redirect to that URL
            // followed by /logout?atl_token=abc. The token is inserted without URL encoding.
            httpServletResponse.sendRedirect(String.format("%s/logout?atl_token=%s", baseUrl, value));
        } catch (IOException e) {
            // A failed redirect is only logged, and no response is sent in its place.
            log.error(e.getMessage());
        }
    }

}
