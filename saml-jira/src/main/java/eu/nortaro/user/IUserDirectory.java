/*
 * Abstracts a directory for looking up, creating and grouping users; the group methods take IUser
 * objects such as those the lookups or createUser return.
 */
package eu.nortaro.user;

public interface IUserDirectory {
	public IUser getUserByName(String userName);

	public IUser getUserByEmail(String email);

	public IUser createUser(String userName, String displayName, String email, String password);

	public IGroup[] getUserGroups(IUser u);

	public IGroup getGroupByName(String groupName);

	public boolean removeUserFromGroup(IUser user, IGroup group);

	/**
	 * Takes the group as a name string, unlike removeUserFromGroup, which takes an IGroup.
	 */
	public boolean addUserToGroup(IUser user, String group);

	public boolean createGroupAndAddUser(IUser user, String group);
}
