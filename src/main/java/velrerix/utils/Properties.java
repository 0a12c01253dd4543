/*
 * Declares a string-keyed settings store that is loaded from and saved to a file. It has typed
 * string, int and boolean accessors beside the plain object ones, plus a ResourceBundle view. Only
 * abstract methods are declared, so the file format and what happens for a missing key depend on
 * each implementation.
 */
package velrerix.utils;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

/**
 * <p>Title: Properties</p>
 * <p>Description: Interface that should provide getter- and setter methods
 *		of a Java properties file.</p>
 * 
 */
public interface Properties {
	
    public abstract Object getProperty(String key);
    
    public abstract void setProperty(String key, Object value);
    
    public abstract void load(java.io.File file) throws java.io.IOException;

    public abstract void store(java.io.File file) throws java.io.IOException;
    
    public abstract java.util.ResourceBundle getResourceBundle();
    
    public abstract String getStringProperty(String key);
    
    public abstract int getIntegerProperty(String key);
    
    public abstract boolean getBooleanProperty(String key);
    
    public abstract void setStringProperty(String key, String value);
    
    public abstract void setIntegerProperty(String key, int value);
    
    public abstract void setBooleanProperty(String key, boolean value);
    
}
