/*
 * Carries the identity of an icon the user marked in the selector, with the marking label as the
 * event source, so the icon image can be read back.
 */
package velrerix.hotline.iconlib;

import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JLabel;

public class IconMarkedEvent extends EventObject {
    private int identity;
    
    public IconMarkedEvent(Object source, int identity){
        super(source);
        
        this.identity = identity;
    }
    
    public int getIdentity(){
        return identity;
    }
    
    public Icon getIcon(){
        
        if(source instanceof JLabel)
            return ((JLabel)source).getIcon();
        else
            return null;
        
    }
}
