/*
 * Provides two helpers for the SAML plugin on Bamboo: one builds a login URI for the current
 * request, and one logs a user in by name. Login goes through the Seraph authenticator from the
 * global security config, calling two of DefaultAuthenticator's declared methods by reflection
 * with access checks switched off.
 */
package eu.nortaro.saml.bamboo.utils;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.user.User;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAMLLoginUtils {
    private static Log log = LogFactory.getLog(SAMLLoginUtils.class);

    /**
     * Passes the current request path to the provider so the login URI can lead back to it.
     * Returns an empty string when the provider gives null or the path can't be parsed as a URI.
     */
    public String getLoginUri(LoginUriProvider loginUriProvider, HttpServletRequest request) {
        try {
            URI uri = loginUriProvider.getLoginUri(new URI(request.getRequestURI()));
            if (uri == null) {
                return "";
            } else {
                return uri.toString();
            }
        } catch (URISyntaxException e) {
            log.error("saml plugin: uri syntax error", e);
            return "";
        }
    }

    /**
     * First looks the user up with getUser, then establishes a session with
     * authoriseUserAndEstablishSession and returns that result. Returns false when the
     * authenticator isn't a DefaultAuthenticator or the lookup doesn't yield a User.
     */
    @SuppressWarnings("deprecation")
    public boolean authenticateSAMLUser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String username) {

        Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();

        try {
            if (authenticator instanceof DefaultAuthenticator) {
                Method getUserMethod = DefaultAuthenticator.class.getDeclaredMethod("getUser", String.class);
                getUserMethod.setAccessible(true);
                Object userObject = getUserMethod.invoke(authenticator, username);
                if (userObject == null) {
                    log.info("saml plugin: userObject is null");
                } else {
                    log.info("saml plugin: userObject.toString() : " + userObject.toString());
                }
                if (userObject instanceof User) {
                    Principal principal = (Principal) userObject;

                    Method authUserMethod = DefaultAuthenticator.class.getDeclaredMethod("authoriseUserAndEstablishSession", HttpServletRequest.class, HttpServletResponse.class, Principal.class);
                    authUserMethod.setAccessible(true);
                    return (Boolean) authUserMethod.invoke(authenticator, httpServletRequest, httpServletResponse, principal);
                }
            }
            // Reached both for a non-DefaultAuthenticator and for a lookup that returned null or a
            // non-User object.
            log.warn("saml plugin: User Not Found");
            return false;
        } catch (Exception e) {
            // Reflection failures and exceptions thrown inside the invoked methods, which arrive
            // wrapped in InvocationTargetException, all reach the caller as a RuntimeException
            // rather than a false result.
            log.error("saml plugin: error During authenticateUserAndLogin", e);
            throw new RuntimeException(e);
        }
    }
}
