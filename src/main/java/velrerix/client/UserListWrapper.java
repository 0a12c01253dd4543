/*
 * Holds a UserListModel given at construction; its run method does nothing.
 */
package velrerix.client;

class UserListWrapper implements Runnable {
	UserListModel ulm;
	
	UserListWrapper(UserListModel lm) {
		ulm = lm;
	}
	
	public void run() {
	}
}
