package eu.nortaro.saml.servlet;

import eu.nortaro.saml.SAMLConfig;

import javax.servlet.http.HttpServlet;

/**
 * Base of the servlets that the host hands the product's SAML configuration.
 */
public abstract class SAMLServlet extends HttpServlet {

    /**
     * Stays null until the host calls setConfig.
     */
    protected SAMLConfig config;

    public void setConfig(SAMLConfig config) {
        this.config = config;
    }
}
