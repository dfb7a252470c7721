package eu.nortaro.saml.bamboo.user;

import com.atlassian.user.User;

import eu.nortaro.user.IUser;

/**
 * Adapter exposing an atlassian-user User through IUser. Users here have no active state, so each
 * one counts as active.
 */
public class UserImpl implements IUser {
	private final User user;

	public UserImpl(User _user)
	{
		user = _user;
	}

	@Override
	public String getUserName() {
		return user.getName();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean activate() {
		// There is nothing to activate, so this always reports success.
		return true;
	}

	public User getUser()
	{
		return user;
	}
}
