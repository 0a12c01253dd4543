/*
 * Implements every listener callback as an empty method except the two logging ones, so a subclass
 * can override only the events it cares about. logText forwards to logLine, which writes a single
 * line to standard output.
 */
package velrerix.hotline;

import velrerix.utils.TimeFormat;

/**
 * HLServerAdapter - a listener with empty callbacks that prints log lines
 * to standard output.
 */
public class HLServerAdapter implements HLServerListener {
    public void serverReady() { }
    public void serverStandby() { }
    public void userJoined(HLServerDispatcher client) { }
    public void userChanged(HLServerDispatcher client) { }
    public void userLeft(HLServerDispatcher client) { }
    public void chatSent(HLServerDispatcher client, String chat, boolean isAction) { }
    public void flatnewsPosted(HLServerDispatcher client, String newPost) { }
    public void accountCreated(HLServerDispatcher client, HLProtocol.AccountInfo account) { }
    public void accountModified(HLServerDispatcher client, HLProtocol.AccountInfo account) { }
    public void accountDeleted(HLServerDispatcher client, String login) { }
    public void transferProgressStart(HLServer.TransferRequest tr) { }
    public void transferProgressStop(HLServer.TransferRequest tr) { }
    public void transferQueueStart(HLServer.TransferRequest tr) { }
    public void transferQueueStop(HLServer.TransferRequest tr) { }
    public void logLine(String line) {
        // The line is the current time formatted by TimeFormat, then " : ", then the text and a
        // newline.
        String msg = TimeFormat.formatDateAndTime(System.currentTimeMillis()) + " : " + line + "\n";
        System.out.print(msg);
    }
    public void logText(String text) {
        logLine(text);
    }
}
