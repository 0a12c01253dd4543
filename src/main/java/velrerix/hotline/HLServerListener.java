package velrerix.hotline;

/**
 * This is the HLLib Server interface. Invoking the callback methods of this
 * class when the event that each method describes occurs.
 */
public interface HLServerListener {

    /**
     * server is ready, and is accepting connections.
     */
    public void serverReady();

    /**
     * server is in standby, it's not processing connections.
     */
    public void serverStandby();

    /**
     * receive server flatnews message.
     * @param message flatnews message.
     */
    public void flatnewsPosted(HLServerDispatcher client, String message);

    /**
     * receive user info updates.
     */
    public void userJoined(HLServerDispatcher client);
    /**
     * Same contract as userJoined: client is the connection whose user changed or left.
     */
    public void userChanged(HLServerDispatcher client);
    public void userLeft(HLServerDispatcher client);

    /** 
     * receive chat message event.
     * @param text the chat text sent by the client.
     */
    public void chatSent(HLServerDispatcher client, String text, boolean emote);

    /**
     * receive Account Added/Modified/Removed events.
     */
    public void accountCreated(HLServerDispatcher client, HLProtocol.AccountInfo account);
    public void accountModified(HLServerDispatcher client, HLProtocol.AccountInfo account);
    /**
     * Only the login is passed, since the account is already gone.
     */
    public void accountDeleted(HLServerDispatcher client, String login);      
        
    /**
     * receive server messeages
     */
    public void logLine(String line);
    /**
     * HLServerAdapter handles this exactly like logLine.
     */
    public void logText(String text);

    /**
     * Callbacks for the progress and queueing of a transfer requested by a client.
     *
     * @param tr the transfer request.
     */
    public void transferProgressStart(HLServer.TransferRequest tr);
    /**
     * Called after transferProgressStart for the same request.
     */
    public void transferProgressStop(HLServer.TransferRequest tr);
    public void transferQueueStart(HLServer.TransferRequest tr);
    /**
     * Called after transferQueueStart for the same request.
     */
    public void transferQueueStop(HLServer.TransferRequest tr);
}
