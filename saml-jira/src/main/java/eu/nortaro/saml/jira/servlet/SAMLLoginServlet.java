/*
 * Specializes the shared SAML login servlet for Jira by supplying its collaborators through
 * overridden hooks. These are the SAML4Jira config, the Jira avatar service, Jira-specific cookie
 * settings, a user directory over Jira's user services, and a login step that signs the user into
 * Jira by name. Spring fills the collaborators through the setters, and the hooks only hand them
 * out, so they return null until injection has run.
 */
package eu.nortaro.saml.jira.servlet;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import eu.nortaro.avatar.service.AvatarService;
import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.SAMLCookieUtils;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;
import eu.nortaro.saml.jira.service.JiraAvatarService;
import eu.nortaro.saml.jira.user.JiraUserDirectory;
import eu.nortaro.saml.jira.utils.SAMLLoginUtils;
import eu.nortaro.user.IUser;
import eu.nortaro.user.IUserDirectory;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SAMLLoginServlet extends eu.nortaro.saml.servlet.SAMLLoginServlet {

    private Log log = LogFactory.getLog(SAMLLoginServlet.class);

    private SAML4JiraConfig config;
    private JiraAvatarService jiraAvatarService;
    /**
     * Holds the values passed to SAMLCookieUtils: the label jira, the path
     * /secure/MyJiraHome.jspa, the parameter name os_destination and the path /login.jsp.
     */
    private SAMLCookieUtils samlCookieUtils = new SAMLCookieUtils("jira", "/secure/MyJiraHome.jspa",
            "os_destination", "/login.jsp");

    private UserUtil userUtil = null;
    private UserSearchService userSearchService = null;
    private UserManager userManager = null;

    @Autowired
    public void setUserUtil(UserUtil userUtil) {
        this.userUtil = userUtil;
    }

    @Autowired
    public void setJiraAvatarService(JiraAvatarService avatarService) {
        this.jiraAvatarService = avatarService;
    }

    @Autowired
    public void setSAML4JiraConfig(SAML4JiraConfig config) {
        this.config = config;
    }

    @Autowired
    public void setUserSearchService(UserSearchService userSearchService) {
        this.userSearchService = userSearchService;
    }

    @Autowired
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public void init() throws ServletException {
        super.init();
    }

    @Override
    protected AvatarService getAvatarService() {
        return this.jiraAvatarService;
    }

    @Override
    protected SAMLConfig getSamlConfig() {
        return this.config;
    }

    @Override
    protected SAMLCookieUtils getSamlCookieUtils() {
        return samlCookieUtils;
    }

    @Override
    protected boolean authenticateUser(HttpServletRequest request, HttpServletResponse response, IUser user) {
        // A new SAMLLoginUtils is made on each call. Only the user name from the SAML user is
        // passed on, and the boolean result is returned unchanged.
        SAMLLoginUtils samlLoginUtils = new SAMLLoginUtils();
        return samlLoginUtils.authenticateSAMLUser(request, response, user.getUserName());
    }

    @Override
    protected IUserDirectory getUserDirectory() {
        // A fresh directory is built on each call from whichever user services are injected at
        // that moment.
        return new JiraUserDirectory(userUtil, userSearchService, userManager);
    }

}
