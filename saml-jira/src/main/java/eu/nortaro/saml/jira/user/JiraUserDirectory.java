/*
 * Implements IUserDirectory on Jira, with lookups going through the injected UserManager,
 * UserSearchService and UserUtil. Results are wrapped as JiraUser and JiraGroup. The
 * group-changing methods cast their IUser and IGroup arguments back to those wrappers, so they
 * expect objects this directory produced. Errors raised while creating a user or changing
 * membership inside the try blocks are caught and returned as null or false. createUser reuses an
 * existing user of the same name and otherwise creates one and adds it to the jira-software-users
 * group.
 */
package eu.nortaro.saml.jira.user;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import eu.nortaro.user.IGroup;
import eu.nortaro.user.IUser;
import eu.nortaro.user.IUserDirectory;

import java.util.Iterator;
import java.util.SortedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraUserDirectory implements IUserDirectory {

    private Log log = LogFactory.getLog(JiraUserDirectory.class);
    private final UserSearchService userSearchService;
    private UserUtil userUtil;
    private UserManager userManager;


    public JiraUserDirectory(UserUtil userUtil, UserSearchService userSearchService, UserManager userManager) {
        this.userUtil = userUtil;
        this.userSearchService = userSearchService;
        this.userManager = userManager;
    }

    @Override
    public IUser getUserByName(String userName) {
        // Returns null when the UserManager finds no user with this name.
        ApplicationUser u = userManager.getUserByName(userName);
        if (u != null) return new JiraUser(u);
        return null;
    }

    @Override
    public IUser getUserByEmail(String email) {
        // take the first user with this email address
        Iterator<ApplicationUser> userIterator = userSearchService.findUsersByEmail(email).iterator();

        if (userIterator.hasNext()) {
            ApplicationUser u = userIterator.next();
            // A second match is only logged, so which user is returned depends on the order the
            // search service yields.
            if (userIterator.hasNext()) {
                log.info("More than 1 user found with email " + email + " taking one of them");
            }
            return new JiraUser(u);
        }
        return null;
    }

    @Override
    public IUser createUser(String userName, String displayName, String email, String password) {
        // An existing user with this name is returned as found, and its display name, email and
        // password are left unchanged.
        IUser user = getUserByName(userName);
        if (user == null) {
            try {
                UserDetails userDetails = new UserDetails(userName, displayName).withPassword(password).withEmail(email);
                ApplicationUser applicationUser = userManager.createUser(userDetails);
                JiraUser u = new JiraUser(applicationUser);
                // The boolean from adding to the default group is ignored, so the new user is
                // returned even when that group does not exist.
                addUserToGroup(u, "jira-software-users");
                return u;
            } catch (Exception e) {
                // Any failure while creating is logged and collapses to null.
                log.error("Error creating user " + userName, e);
                return null;
            }
        } else {
            return user;
        }
    }

    @Override
    public IGroup[] getUserGroups(IUser user) {
        // The sorted set is copied into an array of exactly its size, keeping its order; a user
        // with no groups gives an empty array.
        SortedSet<Group> groups = userUtil.getGroupsForUser(user.getUserName());
        IGroup[] result = new IGroup[groups.size()];
        int i = 0;
        for (Group group : groups) {
            result[i] = new JiraGroup(group);
            i++;
        }
        return result;
    }

    @Override
    public IGroup getGroupByName(String groupName) {
        Group group = userManager.getGroup(groupName);
        if (group != null) return new JiraGroup(group);
        return null;
    }

    @Override
    public boolean removeUserFromGroup(IUser user, IGroup group) {
        // The casts sit outside the try, so foreign IUser or IGroup objects throw
        // ClassCastException; only a failure in the removal itself becomes false.
        ApplicationUser u = ((JiraUser) user).getApplicationUser();
        Group g = ((JiraGroup) group).getGroup();
        try {
            userUtil.removeUserFromGroup(g, u);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean addUserToGroup(IUser user, String groupName) {
        ApplicationUser u = ((JiraUser) user).getApplicationUser();
        // With no group of this name the method returns false and changes nothing; unlike
        // createGroupAndAddUser it never creates the group.
        IGroup group = getGroupByName(groupName);
        if (group == null) return false;
        Group g = ((JiraGroup) group).getGroup();
        if (g != null) {
            try {
                userUtil.addUserToGroup(g, u);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean createGroupAndAddUser(IUser user, String groupName) {
        // The cast happens before the try, so only errors from the group lookup-or-create and the
        // membership change turn into false.
        ApplicationUser u = ((JiraUser) user).getApplicationUser();

        IGroup group = getGroupByName(groupName);
        try {
            Group g;
            if (group == null) {
                // A missing group is created through the GroupManager taken from
                // ComponentAccessor, not through an injected component.
                g = ComponentAccessor.getGroupManager().createGroup(groupName);
            } else {
                g = ((JiraGroup) group).getGroup();
            }
            if (g != null) { // group exists or was created
                userUtil.addUserToGroup(g, u);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
