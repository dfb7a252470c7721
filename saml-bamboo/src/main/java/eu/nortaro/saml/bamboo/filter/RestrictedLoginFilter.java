/*
 * Decides, for the shared restricted-login filter, whether a form login should be blocked based on
 * the user's Bamboo group membership. The config and the login URI provider arrive by setter
 * injection. The user and group managers are instead fetched by name from the container when the
 * filter is constructed. restrictLogin returns true to block a login and false to allow it.
 */
package eu.nortaro.saml.bamboo.filter;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.page.Pager;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;
import eu.nortaro.saml.bamboo.utils.SAMLLoginUtils;
import eu.nortaro.saml.filter.SAMLRestrictLoginFilter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestrictedLoginFilter extends SAMLRestrictLoginFilter {

    private final Log log;

    private final SAMLLoginUtils loginUtils;
    private final UserManager userManager;
    private final GroupManager groupManager;

    private SAML4BambooConfig config;
    private LoginUriProvider loginUriProvider;

    public RestrictedLoginFilter() {
        this.log = LogFactory.getLog(RestrictedLoginFilter.class);

        this.loginUtils = new SAMLLoginUtils();

        // Looked up once at construction, so the container must already hold userManager and
        // groupManager when the filter is created.
        this.userManager = (UserManager) ContainerManager.getComponent("userManager");
        this.groupManager = (GroupManager) ContainerManager.getComponent("groupManager");
    }

    @Inject
    public void setConfig(SAML4BambooConfig config) {
        this.config = config;
    }

    @Inject
    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    protected SAMLConfig getSamlConfig() {
        return this.config;
    }

    @Override
    protected String getLoginUri(HttpServletRequest httpServletRequest) {
        return loginUtils.getLoginUri(loginUriProvider, httpServletRequest);
    }

    @Override
    protected boolean restrictLogin(HttpServletRequest request, String[] userGroups) {
        String formUser = request.getParameter("os_username");
        // Requests without an os_username parameter, or with an empty group list, are never
        // restricted; userGroups must be non-null because its length is read before the try.
        if (formUser != null && userGroups.length != 0) {
            try {
                User user = this.userManager.getUser(formUser);
                Pager<Group> groups = this.groupManager.getGroups(user);
                List<Group> groupsForUser = new ArrayList<>();
                groups.iterator().forEachRemaining(groupsForUser::add);
                for (Group groupForUser : groupsForUser) {
                    for (String groupName : userGroups) {
                        // Exact, case-sensitive match: with groups {admins}, a user in devs and
                        // admins is allowed, while a user only in Admins falls through to true.
                        if (groupName.equals(groupForUser.getName())) {
                            return false;
                        }
                    }
                }
            } catch (Exception ex) {
                this.log.error(ex.getMessage());
                // A failed lookup blocks the login rather than allowing it, and only the exception
                // message is logged.
                return true;
            }
        } else {
            return false;
        }
        return true;
    }

}
