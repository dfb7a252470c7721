package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;

import standin.host.Directory;

/**
 * Stand-in for Jira's GroupManager: creates groups in the stand-in directory.
 */
public class GroupManager {

    public Group createGroup(String groupName) {
        if (Directory.get().group(groupName) != null) {
            throw new IllegalStateException("Group exists: " + groupName);
        }
        return Directory.get().addGroup(groupName);
    }
}
