/*
 * Lists the callbacks a client raises for server events such as chat, private chats, user and file
 * lists, news, account and file info, task results, transfer queue position and disconnects. Every
 * method returns nothing except handleAgreement, whose boolean answer decides acceptance.
 * Implementers must define each method, or extend HLClientAdapter for empty defaults.
 */
package velrerix.hotline;

public interface HLClientListener
{
	public void handleTransferQueuePosition(int ref, int position);
	
	public void handleFileInfo(int id, HLProtocol.FileInfo info);

	public void handleAccountInfo(int id, HLProtocol.AccountInfo account);

	public void handlePrivateChatJoin(int id, HLProtocol.UserListComponent[] users);
	
	public void handlePrivateChatCreate(int pcref, int sock, String nick, int icon, int stats);

	public void handlePrivateChatSubject(int pcref, String subject);

	public void handlePrivateChatUserLeave(int pcref, int sock);

	public void handlePrivateChatUserChange(int pcref, int sock, String nick, int icon,
			int stats);

	public void handlePrivateChat(int pcref, String message);

	public void handlePrivateChatInvite(int pcref, int sock, String nick);

	public void handleChat(String message);

	public void handleAdministratorMessage(String message);

	public void handleMessage(int sock, String nick, String message);

	public void handleFileList(int id, HLProtocol.FileListComponent[] list);

	public void handleUserList(int id, HLProtocol.UserListComponent[] list);

	public void handleUserChange(int sock, String nick, int icon, int stats);

	public void handleUserLeave(int sock);

	public void handleUserInfo(int id, String info);


	public void handleVer();

	public void handleNews(int id, String newsMessage);

	public void handleNewsPost(String postMessage);

	/**
	 * Returning true accepts the agreement.
	 */
	public boolean handleAgreement(String message);

	public void handleTaskComplete(int task);

	public void handleTaskError(int task, String reason);

	public void handleDisconnect(String reason);

	public void handleServerName(String serverName);

}
