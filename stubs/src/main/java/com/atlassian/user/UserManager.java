package com.atlassian.user;

import com.atlassian.user.security.password.Credential;

import standin.host.Directory;

/**
 * Stand-in for atlassian-user's UserManager over the stand-in directory.
 */
public class UserManager {

    public User getUser(String userName) throws EntityException {
        return Directory.get().user(userName);
    }

    public User createUser(User user, Credential credential) throws EntityException {
        if (user.getName() == null || Directory.get().user(user.getName()) != null) {
            throw new EntityException("Cannot create user " + user.getName());
        }
        return Directory.get().addUser(user.getName(), user.getFullName(), user.getEmail(), credential.getPassword());
    }
}
