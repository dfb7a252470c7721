/*
 * Wraps a platform Group as an IGroup and exposes the wrapped Group so the directory can unwrap
 * it.
 */
package eu.nortaro.saml.bamboo.user;

import com.atlassian.user.Group;

import eu.nortaro.user.IGroup;

public class GroupImpl implements IGroup {
	private final Group group;

	public GroupImpl(Group _group)
	{
		group = _group;
	}
	
	@Override
	public String getGroupName() {
		return group.getName();
	}
	public Group getGroup()
	{
		return group;
	}
}
