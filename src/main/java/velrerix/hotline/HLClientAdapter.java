/*
 * Gives every HLClientListener callback an empty body, so a listener can extend it and handle only
 * the server events it cares about. The one value-returning callback, handleAgreement, answers
 * true unless overridden. The parameter names of handlePrivateChatCreate and
 * handlePrivateChatUserChange differ from the interface's, but the order and types match.
 */
package velrerix.hotline;

/**
 * Empty implementation of {@link HLClientListener}. Subclasses override only the
 * events they need; the agreement is accepted by default.
 */

public class HLClientAdapter implements HLClientListener
{

	public void handleTransferQueuePosition(int ref, int position) {}
	
	public void handleFileInfo(int id, HLProtocol.FileInfo info) {}

	public void handleAccountInfo(int id, HLProtocol.AccountInfo account) {}

	public void handlePrivateChatJoin(int id, HLProtocol.UserListComponent[] users) {}

	public void handlePrivateChatCreate(int pcref, int sock, String nick, int icon,
			int color) {}

	public void handlePrivateChatSubject(int pcref, String subject) {}
	
	public void handlePrivateChatUserLeave(int pcref, int sock) {}

	public void handlePrivateChatUserChange(int pcref, int sock, String nick, int icon,
			int color) {}

	public void handlePrivateChat(int pcref, String msg) {}

	public void handlePrivateChatInvite(int pcref, int sock, String nick) {}

	public void handleChat(String msg) {}

	public void handleAdministratorMessage(String msg) {}

	public void handleMessage(int sock, String nick, String msg) {}

	public void handleFileList(int id, HLProtocol.FileListComponent[] list) {}

	public void handleUserList(int id, HLProtocol.UserListComponent[] userlist) {}

	public void handleUserChange(int sock, String nick, int icon, int color) {}

	public void handleUserLeave(int sock) {}

	public void handleUserInfo(int id, String info) {}

	public void handleNews(int id,String newsMessage) {}

	public void handleNewsPost(String postMessage) {}

	/**
	 * A subclass returns false here to refuse the agreement.
	 */
	public boolean handleAgreement(String message) {
		return true;
	}

	public void handleTaskComplete(int id) {}

	public void handleTaskError(int id, String e) {}

	public void handleDisconnect(String msg) {}

	public void handleServerName(String serverName) {}

	public void handleVer() {}

}
