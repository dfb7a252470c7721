/*
 * Logs a user into Jira once SAML has supplied a username, driving Seraph's DefaultAuthenticator
 * through reflection with access checks switched off. authenticateSAMLUser first looks the user up
 * by name, then has the authenticator authorise the user and set up the session. On success it
 * records a login attempt through Jira's LoginManager. Any other authenticator type, an unknown
 * user or any exception ends in false. getLoginUri separately asks the SAL LoginUriProvider for
 * the login page matching the current request path.
 */
package eu.nortaro.saml.jira.utils;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAMLLoginUtils {

    private static final Log log = LogFactory.getLog(SAMLLoginUtils.class);

    public String getLoginUri(LoginUriProvider loginUriProvider, HttpServletRequest httpServletRequest) {

        try {
            // Only the request path is passed, so the provider receives a relative URI; a null
            // result or a path that is not valid URI syntax both give an empty string.
            final URI uri = loginUriProvider.getLoginUri(new URI(httpServletRequest.getRequestURI()));
            if (uri == null) {
                return "";
            }
            return uri.toString();
        } catch (URISyntaxException e) {
            log.error("saml plugin: uri syntax error", e);
            return "";
        }
    }

    public boolean authenticateSAMLUser(HttpServletRequest request, HttpServletResponse response, String username) {
        try {
            Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
            // Only DefaultAuthenticator and its subclasses are handled, and any other configured
            // authenticator falls through to false. The methods are looked up on
            // DefaultAuthenticator, but invoke still dispatches to a subclass override.
            if (authenticator instanceof DefaultAuthenticator) {
                Method getUserMethod = DefaultAuthenticator.class.getDeclaredMethod("getUser", new Class[] { String.class });
                getUserMethod.setAccessible(true);
                // Only the username is supplied to getUser; no password or other credential
                // travels with it.
                Object userObject = getUserMethod.invoke(authenticator, new Object[] { username });
                if (userObject == null) {
                    log.info("saml plugin : userObject is null");
                } else {
                    log.info("saml plugin : userObject.toString() : " + userObject.toString());
                }

                // A null or non-Principal result returns false before any session step is
                // attempted.
                if ((userObject != null) && (userObject instanceof Principal)) {
                    Principal principal = (Principal)userObject;
                    final Method authUserMethod = DefaultAuthenticator.class.getDeclaredMethod("authoriseUserAndEstablishSession", new Class[] { HttpServletRequest.class, HttpServletResponse.class, Principal.class });
                    authUserMethod.setAccessible(true);
                    // The returned Boolean is passed straight back, and a null would fail on
                    // unboxing, which the outer catch turns into false.
                    Boolean result = (Boolean)authUserMethod.invoke(authenticator, new Object[] { request, response, principal });
                    if (result) {
                        log.info("saml plugin : authenticated : Redirect to Default page");
                        // If recording the login throws, the outer catch returns false even though
                        // the authenticator has already returned true.
                        updateLoginInfo(request, username);
                    }
                    return result;
                } else {
                    return false;
                }
            }

            return false;
        } catch (Exception e) {
            log.error("saml plugin : error during authenticateUserAndLogin", e);
            return false;
        }
    }

    /**
     * LoginManager is loaded by name through this class's loader and fetched as a Jira component,
     * then onLoginAttempt is invoked with true as its flag.
     */
    private void updateLoginInfo(HttpServletRequest request, String username) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> loginManagerClass = ClassLoaderUtils.loadClass("com.atlassian.jira.security.login.LoginManager", this.getClass().getClassLoader());
        Object loginManager = ComponentAccessor.getComponent(loginManagerClass);
        // The method is searched for on the runtime class of the returned component, with the
        // exact parameter types HttpServletRequest, String and boolean.
        Method onLoginAttemptMethod = loginManager.getClass().getDeclaredMethod("onLoginAttempt", HttpServletRequest.class, String.class, boolean.class);
        onLoginAttemptMethod.invoke(loginManager, request, username, true);
    }
}
