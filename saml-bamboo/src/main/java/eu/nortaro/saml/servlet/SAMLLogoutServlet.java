/*
 * Handles SAML logout the same way for GET and POST. It clears the logged-in mark for the user
 * found in the request and lets SAMLContext process the logout with an optional handler. It calls
 * the subclass's redirect only when processing asks for it and nothing has been written to the
 * response yet.
 */
package eu.nortaro.saml.servlet;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.SAMLContext;
import eu.nortaro.saml.SAMLLogoutHandler;
import eu.nortaro.saml.SAMLUtils;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SAMLLogoutServlet extends HttpServlet {

    private final Log log = LogFactory.getLog(SAMLLogoutServlet.class);

    protected abstract SAMLConfig getSamlConfig();

    protected abstract void redirect(HttpServletRequest request, HttpServletResponse response);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        log.info("SAML Logout get");
        this.processLogout(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp){
        log.info("SAML Logout post");
        this.processLogout(req, resp);
    }

    /**
     * The default is null; subclasses may supply a handler that is passed to
     * SAMLContext.processLogout.
     */
    protected SAMLLogoutHandler getLogoutHandler() {
        return null;
    }

    private void processLogout(HttpServletRequest request, HttpServletResponse response) {
        boolean doRedirect = false;
        try {
            SAMLContext samlContext = new SAMLContext(getSamlConfig());
            SAMLUtils.resetLoggedIn(request, samlContext.getUserId(request, response));
            doRedirect = samlContext.processLogout(request, response, getLogoutHandler());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // An exception leaves doRedirect false; a committed response ends here because redirecting
        // it would fail.
        if (response.isCommitted()) return;
        if (doRedirect) {
            redirect(request, response);
        }
    }
}
