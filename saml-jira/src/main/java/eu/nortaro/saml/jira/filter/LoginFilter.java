/*
 * Specialises the shared SAML login filter for Jira. Login URIs and the actual sign-in are
 * delegated to SAMLLoginUtils. Requests whose session already carries the Seraph user attribute
 * skip the filter. The session also remembers the previous servlet path and a noSAML flag, so a
 * user who asked for the plain login page can submit it without being forced through SAML.
 */
package eu.nortaro.saml.jira.filter;

import com.atlassian.sal.api.auth.LoginUriProvider;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.filter.SAMLLoginFilter;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;
import eu.nortaro.saml.jira.utils.SAMLLoginUtils;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;

public class LoginFilter extends SAMLLoginFilter {

    /**
     * One helper instance per filter, shared by getLoginUri and authenticateSAMLUser.
     */
    private final SAMLLoginUtils samlLoginUtils = new SAMLLoginUtils();
    private SAML4JiraConfig config;
    private LoginUriProvider loginUriProvider;

    @Autowired
    public void setConfig(SAML4JiraConfig config) {
        this.config = config;
    }

    @Autowired
    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    protected SAMLConfig getSamlConfig() {
        return this.config;
    }

    @Override
    protected String getLoginUri(HttpServletRequest request) {
        return samlLoginUtils.getLoginUri(this.loginUriProvider, request);
    }

    @Override
    protected boolean authenticateSAMLUser(HttpServletRequest request, HttpServletResponse response, String userName) {
        return samlLoginUtils.authenticateSAMLUser(request, response, userName);
    }

    @Override
    protected boolean skipFilter(ServletRequest request) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        if (httpServletRequest != null) {
            // getSession() creates a session when none exists, so anonymous requests get one here
            // too.
            final HttpSession session = httpServletRequest.getSession();
            return (session != null && (session.getAttribute("seraph_defaultauthenticator_user") != null));
        }
        return false;
    }

    @Override
    protected boolean checkForceSAML(HttpServletRequest httpServletRequest) {
        final HttpSession session = httpServletRequest.getSession();
        if (session != null) {
            // Sequence: login.jsp with noSSO or noSAML sets the flag; the submission that lands on
            // default.jsp, with login.jsp as previous path, consumes the flag and skips forcing
            // once.
            if (httpServletRequest.getServletPath().endsWith("default.jsp")) {
                Object previousRequest = session.getAttribute("previousRequest");
                if (previousRequest != null) {
                    if (previousRequest.toString().endsWith("login.jsp")) {
                        if (session.getAttribute("noSAML") != null) {
                            // Removing the flag limits the opt-out to a single login submission.
                            session.removeAttribute("noSAML");
                            return false; // User has submitted login screen
                        }
                    }
                }
            } else if (httpServletRequest.getServletPath().endsWith("login.jsp")) {
                if (httpServletRequest.getParameter("noSSO") != null || httpServletRequest.getParameter("noSAML") != null) {
                    session.setAttribute("noSAML", true);
                } else {
                    // Visiting login.jsp without either parameter clears an earlier opt-out.
                    session.removeAttribute("noSAML");
                }
            }
            // Stored after the checks so the next request compares against this one; the early
            // return above leaves the previous value in place.
            session.setAttribute("previousRequest", httpServletRequest.getServletPath());
        }
        return super.checkForceSAML(httpServletRequest);
    }
}
