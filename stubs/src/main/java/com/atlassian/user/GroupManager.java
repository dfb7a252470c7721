package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;

import standin.host.Directory;

/**
 * Stand-in for atlassian-user's GroupManager over the stand-in directory.
 */
public class GroupManager {

    public Pager<Group> getGroups(User user) throws EntityException {
        if (user == null) {
            throw new EntityException("No user");
        }
        return new Pager<>(new ArrayList<>(Directory.get().groupsOf(user.getName())));
    }

    public Group getGroup(String groupName) throws EntityException {
        return Directory.get().group(groupName);
    }

    public Group createGroup(String groupName) throws EntityException {
        if (Directory.get().group(groupName) != null) {
            throw new EntityException("Group exists: " + groupName);
        }
        return Directory.get().addGroup(groupName);
    }

    public void addMembership(Group group, User user) throws EntityException {
        Directory.get().addMember(group.getName(), user.getName());
    }

    public void removeMembership(Group group, User user) throws EntityException {
        Directory.get().removeMember(group.getName(), user.getName());
    }
}
