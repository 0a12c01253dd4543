/*
 * Carries one script message: a numeric type, a permission level and an arbitrary payload object,
 * all fixed at construction and read through getters; Scriptable.executeScript receives it.
 */
package velrerix.script;

public class ScriptObject {
    
    int permission;
    long type;
    Object userObject;
    Scriptable target;
    
    /**
     * Permission defaults to 0 when not given.
     */
    public ScriptObject(long type, Object userObject) {
        
        this(0, type, userObject);
        
    }
    
    public ScriptObject(int permission, long type, Object userObject) {
        
        this.permission=permission;
        this.type=type;
        this.userObject=userObject;
        
    }
    
    public long getType() {
        return type;
    }
    
    public Object getUserObject() {
        return userObject;
    }
    
    public int getPermission() {
        return permission;
    }
    
    /**
     * Using the runtime class name means subclasses report their own name.
     */
    public String toString() {
        
        return this.getClass().getName()+
                "[type = "+type+", "+
                ", permission = "+permission+", "+
                "userObject = "+userObject+"]";
    
    }

}
