/*
 * Binds the shared restricted-login filter to Jira. It supplies the injected SAML configuration
 * and builds login URIs through SAMLLoginUtils. For each request it decides whether a form login
 * is refused, asking UserHelper over Jira's UserUtil whether the submitted user is in the
 * configured groups.
 */
package eu.nortaro.saml.jira.filter;

import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.auth.LoginUriProvider;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.filter.SAMLRestrictLoginFilter;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;
import eu.nortaro.saml.jira.helpers.UserHelper;
import eu.nortaro.saml.jira.utils.SAMLLoginUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class RestrictedLoginFilter extends SAMLRestrictLoginFilter {

    private final SAMLLoginUtils samlLoginUtils = new SAMLLoginUtils();
    private LoginUriProvider loginUriProvider;
    private UserUtil userUtil;
    private SAML4JiraConfig config;

    @Autowired
    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    @Autowired
    public void setUserUtil(UserUtil userUtil) {
        this.userUtil = userUtil;
    }

    @Autowired
    public void setConfig(SAML4JiraConfig config) {
        this.config = config;
    }

    @Override
    protected SAMLConfig getSamlConfig() {
        return this.config;
    }

    @Override
    protected String getLoginUri(HttpServletRequest httpServletRequest) {
        return samlLoginUtils.getLoginUri(this.loginUriProvider, httpServletRequest);
    }

    @Override
    protected boolean restrictLogin(HttpServletRequest request, String[] userGroups) {
        String user = request.getParameter("os_username");
        // Nothing is restricted when the form carries no username or no groups are configured, so
        // an empty group array lets every user through.
        if (user != null && userGroups.length != 0) {
            // A new helper per call wraps the injected UserUtil; login is restricted only when it
            // reports the user outside the given groups.
            UserHelper userHelper = new UserHelper(this.userUtil);
            return !userHelper.userBelongsToUserGroup(user, userGroups);
        }
        return false;
    }
}
