/*
 * Adapts a Jira ApplicationUser to IUser, passing the name and active state straight through from
 * the wrapped user. activate builds a second ApplicationUser that reads every field from the
 * wrapped one but reports itself active, then hands it to Jira's UserManager to update. The field
 * keeps referring to the user object given to the constructor.
 */
package eu.nortaro.saml.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import eu.nortaro.user.IUser;

public class JiraUser implements IUser {

    private final ApplicationUser user;

    public JiraUser(ApplicationUser user) {
        this.user = user;
    }

    @Override
    public String getUserName() {
        return user.getName();
    }

    @Override
    public boolean isActive() {
        return user.isActive();
    }

    /**
     * Returns true whenever updateUser returns normally; an exception from the UserManager reaches
     * the caller instead of becoming false.
     */
    @Override
    public boolean activate() {
        // copy of the wrapped user that reports itself as active
        ApplicationUser u = new ApplicationUser() {

            @Override
            public String getKey() {
                return user.getKey();
            }

            @Override
            public String getUsername() {
                return user.getUsername();
            }

            @Override
            public String getName() {
                return user.getName();
            }

            @Override
            public long getDirectoryId() {
                return user.getDirectoryId();
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public String getEmailAddress() {
                return user.getEmailAddress();
            }

            @Override
            public String getDisplayName() {
                return user.getDisplayName();
            }

            // The Crowd directory view is rebuilt the same way, so the nested User also reports
            // active while its other fields come from the wrapped user.
            @Override
            public User getDirectoryUser() {
                user.getDirectoryUser();
                return new User() {
                    @Override
                    public String getName() {
                        return user.getName();
                    }

                    @Override
                    public long getDirectoryId() {
                        return user.getDirectoryId();
                    }

                    @Override
                    public boolean isActive() {
                        return true;
                    }

                    @Override
                    public String getEmailAddress() {
                        return user.getEmailAddress();
                    }

                    @Override
                    public String getDisplayName() {
                        return user.getDisplayName();
                    }

                    // Ordering is left to the wrapped user's own directory user, so comparison
                    // ignores the forced active flag.
                    @Override
                    public int compareTo(User o) {
                        return user.getDirectoryUser().compareTo(o);
                    }
                };
            }

            @Override
            public Long getId() {
                return user.getId();
            }
        };

        // The UserManager is fetched through ComponentAccessor rather than injected, so this needs
        // Jira's component container to be available at call time.
        UserManager userMgr = ComponentAccessor.getUserManager();
        userMgr.updateUser(u);
        return true;
    }

    /**
     * JiraUserDirectory casts IUser back to JiraUser and calls this to reach the Jira user for
     * group operations.
     */
    public ApplicationUser getApplicationUser() {
        return user;
    }
}
