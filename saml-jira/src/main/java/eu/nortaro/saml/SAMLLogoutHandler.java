/*
 * Callback that processLogout uses to end the local session for an accepted LogoutRequest.
 */
package eu.nortaro.saml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SAMLLogoutHandler  {
    void logout(HttpServletRequest servletRequest, HttpServletResponse servletResponse);
}
