/*
 * Implements IUserDirectory on top of Bamboo's user, group and Bamboo user managers. Lookups wrap
 * the platform objects in UserImpl or GroupImpl, and the membership methods cast them back. Any
 * IUser or IGroup passed in must therefore come from this package's wrappers. An EntityException
 * from a manager is logged and becomes null, false or a partial result instead of being thrown.
 */
package eu.nortaro.saml.bamboo.user;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.impl.DefaultUser;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;

import eu.nortaro.user.IGroup;
import eu.nortaro.user.IUser;
import eu.nortaro.user.IUserDirectory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BambooUserDirectory implements IUserDirectory {
	private final UserManager     userManager;
	private final GroupManager    groupManager;
	private final BambooUserManager bambooUserManager;
	private final Log log = LogFactory.getLog(BambooUserDirectory.class);


	public BambooUserDirectory(UserManager _userManager, GroupManager _groupManager, BambooUserManager _bambooUserManager) {
		this.userManager = _userManager;
		this.groupManager = _groupManager;
		this.bambooUserManager = _bambooUserManager;
	}
	
	/**
	 * Returns null both when no user has this name and when the lookup fails.
	 */
	public IUser getUserByName(String userName)
	{
		User user;
		try {
			user = userManager.getUser(userName);
			if(user == null)
				return null;
			return new UserImpl(user);
		} catch (final EntityException e) {
			log.error("SAML: Error getting user", e);
		}
		return null;
	}

	@Override
	public IUser getUserByEmail(String email) {
		SearchResult<User> searchResult = bambooUserManager.getUsersByEmail(email);
		Pager<User> pager = searchResult.pager();
		// Only the first user matching the email is loaded again by name and returned. An empty
		// result, or a failed reload of that first match, gives null.
		if (!pager.isEmpty())
		{
			Iterator<User> iterator = pager.iterator();
			try {
				User u = userManager.getUser(iterator.next().getName());
				if(u != null)
					return new UserImpl(u);
			} catch (EntityException e) {
				log.error("SAML: Error getting user", e);
			}
			if(iterator.hasNext())
			{
				log.info("More than 1 user found with email "+email+" taking one of them");
			}
		}
		return null;
	}

	/**
	 * If the name already exists, that user is returned and the display name, email and password
	 * are ignored.
	 */
	public IUser createUser(String userName, String displayName, String email, String password)
	{
		IUser user = getUserByName(userName);
		if(user == null)
		{
			try
			{
				// Credential.unencrypted marks the password as plain text for the user manager to
				// handle.
				com.atlassian.user.User newUser = userManager.createUser(new DefaultUser(userName, displayName, email), Credential.unencrypted(password));
                return new UserImpl(newUser);
			}catch(final Exception e)
			{
				// creation failed, fall through and return null
				log.error("SAML: Error creating user", e);
			}
		}else
			return user;
		return null;
	}

	/**
	 * Get all groups the user belongs to
	 */
	public IGroup[] getUserGroups(IUser user)
	{
		// The cast needs a UserImpl; any other IUser implementation throws ClassCastException.
		com.atlassian.user.User _user = ((UserImpl)user).getUser();
		List<IGroup> groupsForUser = new ArrayList<IGroup>();

		try {
			@SuppressWarnings("unchecked")
			Pager<Group> groupsPager = groupManager.getGroups(_user);
			
			// With two pages, page one is read and onLastPage is false, so the pager advances.
			// Page two is read and onLastPage is true, so the loop ends after both pages.
			boolean lastPage;
			do{		
				for(Group group : groupsPager.getCurrentPage())
				{
					groupsForUser.add(new GroupImpl(group));   
				}
				// the page just read decides, so that the last page is read too
				lastPage = groupsPager.onLastPage();
				groupsPager.nextPage();
			}while(lastPage == false);
		} catch (EntityException e) {
			log.error("Error getting groups", e);
		}
		
		// If the pager fails partway, the groups collected so far are still returned.
		return groupsForUser.toArray(new IGroup[0]);
	}

	public IGroup getGroupByName(String groupName)
	{
		IGroup result = null;
		try {
			Group group = groupManager.getGroup(groupName);
			if(group != null)
				result = new GroupImpl(group);
		} catch (EntityException e) {
			log.error("Error getting group "+groupName, e);
		}
		return result;		
	}
	
	/**
	 * Both arguments must be this package's wrappers, because they are cast back to the platform
	 * types.
	 */
	public boolean removeUserFromGroup(IUser user, IGroup group)
	{
		com.atlassian.user.User _user = ((UserImpl)user).getUser();
		Group _group = ((GroupImpl)group).getGroup();

		try {
			groupManager.removeMembership(_group, _user);
			// Success means only that removeMembership did not throw.
			return true;
		} catch (EntityException e) {
			log.error("Error removing user from group", e);
			return false;
		}
		
	}

	/**
	 * A missing group gives false, and this method does not create it.
	 */
	public boolean addUserToGroup(IUser user, String groupName)
	{
		com.atlassian.user.User _user = ((UserImpl)user).getUser();
		Group group;
		try {
			group = groupManager.getGroup(groupName);
			if(group != null)
			{
				groupManager.addMembership(group, _user);
				return true;
			}
			
		} catch (EntityException e) {
			log.error("Error adding user to group", e);
		}
		
		return false;
	}
	
	/**
	 * Returns true only when the group was created and no exception followed. If addMembership
	 * throws after creation, the group stays but false is returned.
	 */
	public boolean createGroupAndAddUser(IUser user, String groupName)
	{
		com.atlassian.user.User _user = ((UserImpl)user).getUser();
		Group group;
		try 
		{
			group = groupManager.createGroup(groupName);
			if(group != null)
				groupManager.addMembership(group, _user);
		} catch (EntityException e) {
			log.error("Error creating group", e);
			return false;
		}
		
		return(group != null);
	}
}
