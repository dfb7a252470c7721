/*
 * Abstracts a group so callers only rely on its name.
 */
package eu.nortaro.user;

public interface IGroup {
	public String getGroupName();

}
