package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;

import java.util.ArrayList;
import java.util.Collection;

import standin.host.Directory;
import standin.host.DirectoryUser;

/**
 * Stand-in for Jira's UserManager over the stand-in directory.
 */
public class UserManager {

    public ApplicationUser getUserByName(String userName) {
        return Directory.get().user(userName);
    }

    public ApplicationUser createUser(UserDetails userDetails) {
        if (userDetails.getUsername() == null || userDetails.getUsername().trim().isEmpty()) {
            throw new IllegalArgumentException("A user needs a name");
        }
        return Directory.get().addUser(userDetails.getUsername(), userDetails.getDisplayName(),
                userDetails.getEmailAddress(), userDetails.getPassword());
    }

    public Group getGroup(String groupName) {
        return Directory.get().group(groupName);
    }

    public Collection<ApplicationUser> getAllApplicationUsers() {
        return new ArrayList<>(Directory.get().users());
    }

    /**
     * Takes the active state of the given user for the stored user of the same name.
     */
    public void updateUser(ApplicationUser user) {
        DirectoryUser stored = Directory.get().user(user.getName());
        if (stored == null) {
            throw new IllegalArgumentException("No such user: " + user.getName());
        }
        // Only the active flag is stored, whereas Jira's UserManager also updates display name and
        // e-mail.
        Directory.get().setActive(user.getName(), user.isActive());
    }
}
