package standin.host;

/**
 * Stand-in for a host group, as crowd's Group and atlassian-user's Group see it.
 */
public class DirectoryGroup implements com.atlassian.crowd.embedded.api.Group, com.atlassian.user.Group {

    private final String name;

    DirectoryGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.Group other) {
        return name.compareTo(other.getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
