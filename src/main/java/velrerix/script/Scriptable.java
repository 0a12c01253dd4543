/*
 * Receiver of ScriptObjects from a ScriptBroker; executeScript may throw UnknownMessageException.
 */
package velrerix.script;

public interface Scriptable {
    
    public void gotTarget(ScriptBroker broker);
    public void lostTarget(ScriptBroker broker);
    
    public long getKnownMessages();
    public ScriptResult executeScript(ScriptObject script) throws UnknownMessageException;

}
