package velrerix.client;

/**
 *
 * Miscellaneous interface methods that must be incorporated into a separate class.
 *
 */

public interface Interface {
    /**
     * Displays an error message to the user.
     *
     * @param message      the message.
     */

    public void error(Object message);

    /**
     * Executed when a connection to a server was successful.
     */

    public void connectSuccess();
    
    
    /** 
     * Executed when disconnecting from a server.
     */
    
    public void disconnectSuccess();
    
    /**
     * Called by child of the interface so it can be tracked
     * for future close event
     */
    
    public void registerChild(Child c);

    /** 
     * Called when child frames are closing
     */ 
    public void unregisterChild(Child c);

    /**
     * sets a display properties for chatrooms and messageboard
     */ 
    public void displayPropertyChanged(String key, Object value);

    /** 
     * to close out app
     */
    public void close();
    
    /** 
     * Retrieves the shell, for those who want "global" options
     */
    
    public Shell getShell();
}
