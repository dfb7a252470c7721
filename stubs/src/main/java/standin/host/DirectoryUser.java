package standin.host;

/**
 * Stand-in for a host user, as Jira's ApplicationUser and crowd User and as atlassian-user's User
 * see it; the directory keeps one per user name.
 */
public class DirectoryUser implements com.atlassian.jira.user.ApplicationUser, com.atlassian.crowd.embedded.api.User,
        com.atlassian.user.User {

    private final Long id;
    private final String name;
    volatile String displayName;
    volatile String email;
    volatile String password;
    volatile boolean active;

    DirectoryUser(Long id, String name, String displayName, String email, String password, boolean active) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.email = email;
        this.password = password;
        this.active = active;
    }

    public boolean checkPassword(String candidate) {
        return password != null && password.equals(candidate);
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return 1;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getEmailAddress() {
        return email;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public com.atlassian.crowd.embedded.api.User getDirectoryUser() {
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getFullName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.User other) {
        return name.compareTo(other.getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
