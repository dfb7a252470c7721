package eu.nortaro.saml;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the destination of a SAML login in a cookie named after the product, so that the user
 * comes back to it once the IdP has answered.
 */
public class SAMLCookieUtils {

    private final String cookieName;
    private final String defaultRedirect;
    private final String redirectParameter;
    private final String errorRedirect;

    public SAMLCookieUtils(String product, String defaultRedirect, String redirectParameter, String errorRedirect) {
        // E.g. product "jira" gives the cookie name "jira-saml-redirect".
        this.cookieName = product + "-saml-redirect";
        this.defaultRedirect = defaultRedirect;
        this.redirectParameter = redirectParameter;
        this.errorRedirect = errorRedirect;
    }

    public void setRedirectCookie(HttpServletRequest request, HttpServletResponse response) {
        String destination = request.getParameter(redirectParameter);
        if (destination != null) {
            // URL-encoded because cookie values cannot hold every character a destination may
            // contain. Max age -1 keeps the cookie for the browser session only.
            response.addCookie(createCookie(request, URLEncoder.encode(destination, StandardCharsets.UTF_8), -1));
        }
    }

    /**
     * Redirects to the kept destination below the context path, or to the default redirect when
     * none is kept, and clears the cookie.
     */
    public void sendRedirectUsingCookie(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String destination = defaultRedirect;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Empty values are ignored. If several cookies match, the last one wins.
                if (cookie.getName().equals(cookieName) && !cookie.getValue().isEmpty()) {
                    destination = URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8);
                }
            }
        }
        // Cleared with max age 0 before redirecting. It must carry the same name and path as the
        // cookie it replaces.
        response.addCookie(createCookie(request, "", 0));
        // A leading slash is added when missing, e.g. context "/jira" and "secure/Dashboard.jspa"
        // give "/jira/secure/Dashboard.jspa".
        response.sendRedirect(request.getContextPath() + (destination.startsWith("/") ? "" : "/") + destination);
    }

    public String getErrorRedirect() {
        return errorRedirect;
    }

    private Cookie createCookie(HttpServletRequest request, String value, int maxAge) {
        Cookie cookie = new Cookie(cookieName, value);
        // An empty context path would give an empty cookie path, so root is used instead.
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        cookie.setHttpOnly(true);
        cookie.setMaxAge(maxAge);
        return cookie;
    }
}
