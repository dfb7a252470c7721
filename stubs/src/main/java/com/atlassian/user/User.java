package com.atlassian.user;

import java.security.Principal;

/**
 * Stand-in for atlassian-user's User, which is also a Principal.
 */
public interface User extends Principal {
    String getFullName();

    String getEmail();
}
