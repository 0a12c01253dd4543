package velrerix.script;

/**
 * The answer of a Scriptable to a ScriptObject: who answered, and an attached object.
 */
public class ScriptResult {

    Scriptable source;
    Object userObject;

    public ScriptResult(Scriptable source, Object userObject) {

        this.source=source;
        this.userObject=userObject;

    }

    public Object getUserObject() {
        return userObject;
    }

}
