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

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        if (SAMLUtils.loggedOut(request, request.getRemoteUser())) {
            String logoutUrl = getSamlConfig().getLogoutUrl(request);
            // The logout page itself passes, or the redirect would never end.
            if (!URI.create(logoutUrl).getPath().equals(request.getRequestURI())) {
                ((HttpServletResponse) servletResponse).sendRedirect(logoutUrl);
                return;
            }
        }
        chain.doFilter(servletRequest, servletResponse);
    }
}
