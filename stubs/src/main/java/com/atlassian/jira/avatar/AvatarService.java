package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import standin.host.Directory;

/**
 * Stand-in for Jira's AvatarService: which avatar a user shows.
 */
public class AvatarService {

    /**
     * Unlike Jira, remoteUser is ignored and no permission is checked.
     */
    public void setCustomUserAvatar(ApplicationUser remoteUser, ApplicationUser user, Long avatarId) {
        Directory.get().setUserAvatar(user.getKey(), avatarId);
    }
}
