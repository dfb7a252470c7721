package com.atlassian.user.impl;

import com.atlassian.user.User;

/**
 * Stand-in for atlassian-user's DefaultUser: the details of a user to be created.
 */
public class DefaultUser implements User {

    private final String name;
    private final String fullName;
    private final String email;

    public DefaultUser(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }
}
