package eu.nortaro.saml.filter;

import eu.nortaro.saml.SAMLConfig;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;

/**
 * Base of the SAML filters; each product supplies its configuration.
 */
public abstract class SAMLFilter implements Filter {

    protected abstract SAMLConfig getSamlConfig();

    /**
     * The config is fetched from the subclass per request, so these lifecycle hooks do no work.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
