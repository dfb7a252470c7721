/*
 * Wraps a Crowd Group so IGroup callers see its name, while the directory can unwrap it through
 * getGroup.
 */
package eu.nortaro.saml.jira.user;

import com.atlassian.crowd.embedded.api.Group;

import eu.nortaro.user.IGroup;

public class JiraGroup implements IGroup {

    private final Group group;

    public JiraGroup(Group group) {
        this.group = group;
    }

    @Override
    public String getGroupName() {
        return group.getName();
    }

    public Group getGroup() {
        return group;
    }
}
