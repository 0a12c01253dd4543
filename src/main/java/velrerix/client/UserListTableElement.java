/*
 * Anything shown as a user list table element exposes a name through getName.
 */
package velrerix.client;

public interface UserListTableElement {
	public String getName();
}
