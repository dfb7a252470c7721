/*
 * Checks whether a named user belongs to any of a list of groups, using the group lookup from the
 * injected user utility.
 */
package eu.nortaro.saml.jira.helpers;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.util.UserUtil;

import java.util.SortedSet;

public class UserHelper {

    private final UserUtil userUtil;

    public UserHelper(UserUtil userUtil) {
        this.userUtil = userUtil;
    }

    /**
     * Group names are compared without regard to case, and the first match returns true. An empty
     * group array, or a user with no groups, gives false.
     */
    public boolean userBelongsToUserGroup(String user, String[] userGroups) {
        SortedSet<Group> groupsForUser = userUtil.getGroupsForUser(user);
        for (Group groupForUser : groupsForUser) {
            for (String groupName : userGroups) {
                if (groupName.equalsIgnoreCase(groupForUser.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
