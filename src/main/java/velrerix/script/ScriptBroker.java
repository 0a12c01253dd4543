package velrerix.script;

import java.util.Vector;

/**
 * Hands ScriptObjects to the registered Scriptables whose known messages include the message
 * type, and collects their answers.
 */
public class ScriptBroker {

    Vector targets = new Vector();

    public void addTarget(Scriptable s) {

        targets.addElement(s);
        s.gotTarget(this);

    }

    public void removeTarget(Scriptable s) {

        if (targets.removeElement(s)) {
            s.lostTarget(this);
        }

    }

    /**
     * Every target that knows the message type gets the message; a target that throws
     * UnknownMessageException or answers null is skipped. Throws UnknownMessageException when no
     * target answered.
     */
    public ScriptResult[] executeScript(ScriptObject s) throws UnknownMessageException {

        Object[] snapshot = targets.toArray();
        Vector results = new Vector();

        for (int i = 0; i < snapshot.length; i++) {
            Scriptable target = (Scriptable) snapshot[i];
            if ((target.getKnownMessages() & s.getType()) != 0) {
                try {
                    ScriptResult r = target.executeScript(s);
                    if (r != null) {
                        results.addElement(r);
                    }
                } catch (UnknownMessageException e) {
                }
            }
        }

        if (results.isEmpty()) {
            throw new UnknownMessageException("No target for " + s);
        }

        ScriptResult[] sr = new ScriptResult[results.size()];
        results.copyInto(sr);
        return sr;

    }

}
