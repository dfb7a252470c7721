package eu.nortaro.saml.bamboo.handler;

import eu.nortaro.saml.SAMLLogoutHandler;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default logout handler: it adds no steps beyond the shared SAML logout.
 */
@Named
public class LogoutHandler implements SAMLLogoutHandler {

    private static Log log = LogFactory.getLog(LogoutHandler.class);

    /**
     * Override if you need to implement a custom logout
     *
     * @param httpServletRequest HTTP Request including parameters
     * @param httpServletResponse HTTP Response
     */
    @Override
    public void logout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

    }
}
