/*
 * Redirects a request back to the login page with samlwarn=restrictSAML when the config has a
 * valid licence and restrictLogin refuses it for the configured restricted groups. Every other
 * request, including any with no config, continues down the chain.
 */
package eu.nortaro.saml.filter;

import eu.nortaro.saml.model.SAMLSettings;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SAMLRestrictLoginFilter extends SAMLFilter {

    protected abstract String getLoginUri(HttpServletRequest request);

    /**
     * The default refuses nothing, so restriction only happens in a subclass that overrides this.
     */
    protected boolean restrictLogin(HttpServletRequest httpServletRequest, String[] userGroups) {
        return false;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // With no config the request passes through untouched, as in the SAMLLoginFilter.
        if (getSamlConfig() == null) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        SAMLSettings settings = getSamlConfig().getSettings();
        String[] userGroups = settings.getRestrictedUserGroupList();

        // The licence is checked first, so restrictLogin isn't called without a valid licence.
        if (getSamlConfig().hasValidLicense() && restrictLogin(request, userGroups)) {
            //redirect with error message
            String url = getLoginUri(request);
            // For example, "/login?os_destination=x" becomes "/login?samlwarn=restrictSAML". In
            // SAMLLoginFilter, that parameter also makes checkForceSAML return false.
            url = url.split("\\?")[0]; //drop any existing query string
            url = url + "?samlwarn=restrictSAML";
            response.sendRedirect(url);
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }
}
