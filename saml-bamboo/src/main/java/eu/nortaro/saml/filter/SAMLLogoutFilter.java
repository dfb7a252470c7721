package eu.nortaro.saml.filter;

import eu.nortaro.saml.SAMLUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the SAML LogoutRequest on the host's logout; where nothing was sent, the host logs out.
 */
public abstract class SAMLLogoutFilter extends SAMLFilter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        SAMLUtils.logout(getSamlConfig(), (HttpServletRequest) request, (HttpServletResponse) response);
        // A response committed while sending the logout request ends here. With single logout off
        // or failed, the host's own logout runs.
        if (!response.isCommitted()) {
            chain.doFilter(request, response);
        }
    }
}
