package eu.nortaro.saml.filter;

import eu.nortaro.saml.SAMLUtils;

import java.io.IOException;
import java.net.URI;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a user whom the IdP logged out to the host's logout, from whichever session they use.
 */
public abstract class SAMLAccessFilter extends SAMLFilter {

    private static final String SAML_ENDPOINTS = "/plugins/servlet/saml/";

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // getRemoteUser is null for anonymous requests, and loggedOut treats null as not logged
        // out.
        if (SAMLUtils.loggedOut(request, request.getRemoteUser())) {
            String logoutUrl = getSamlConfig().getLogoutUrl(request);
            // The logout page and the SAML endpoints that it leads through pass, or the redirect
            // would never end.
            String path = request.getRequestURI();
            // Only the path of the logout URL is compared, so host and query are ignored.
            // getRequestURI includes the context path, so "/bamboo/userLogout.action" matches.
            if (!URI.create(logoutUrl).getPath().equals(path) && !path.startsWith(request.getContextPath() + SAML_ENDPOINTS)) {
                ((HttpServletResponse) servletResponse).sendRedirect(logoutUrl);
                return;
            }
        }
        chain.doFilter(servletRequest, servletResponse);
    }
}
