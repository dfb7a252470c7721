package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.SortedSet;
import java.util.TreeSet;

import standin.host.Directory;

/**
 * Stand-in for Jira's UserUtil: group memberships in the stand-in directory.
 */
public class UserUtil {

    public SortedSet<Group> getGroupsForUser(String userName) {
        return new TreeSet<Group>(Directory.get().groupsOf(userName));
    }

    public void addUserToGroup(Group group, ApplicationUser user) {
        Directory.get().addMember(group.getName(), user.getName());
    }

    public void removeUserFromGroup(Group group, ApplicationUser user) {
        Directory.get().removeMember(group.getName(), user.getName());
    }
}
