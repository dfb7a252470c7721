/*
 * Logs the current Jira user out by finding LoginManager through reflection at run time, with no
 * compile-time reference, and calling its logout with the request and response.
 */
package eu.nortaro.saml.jira.handler;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.component.ComponentAccessor;

import eu.nortaro.saml.SAMLLogoutHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogoutHandler implements SAMLLogoutHandler {

    private final Log log = LogFactory.getLog(LogoutHandler.class);

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        try {
            this.log.info("Logging out");
            // Loaded through the plugin's own class loader, so the class must be visible there.
            Class<?> loginManagerClass = ClassLoaderUtils.loadClass("com.atlassian.jira.security.login.LoginManager", this.getClass().getClassLoader());
            Object loginManager = ComponentAccessor.getComponent(loginManagerClass);
            // getDeclaredMethod searches only the runtime implementation class, not superclasses
            // or interfaces, so logout must be declared directly on it.
            Method logout = loginManager.getClass().getDeclaredMethod("logout", HttpServletRequest.class, HttpServletResponse.class);
            logout.invoke(loginManager, request, response);
            this.log.info("Logged out");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Any lookup or invocation failure is logged by message only and swallowed, and the
            // caller carries on without an exception.
            this.log.error(e.getMessage());
        }

    }
}
