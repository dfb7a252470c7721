/*
 * Abstracts a user account by name, active flag and boolean-returning activation.
 */
package eu.nortaro.user;

public interface IUser {
	public String getUserName();

	public boolean isActive();

	public boolean activate();

}
