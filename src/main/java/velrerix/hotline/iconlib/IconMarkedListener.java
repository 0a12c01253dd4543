/*
 * Receives an IconMarkedEvent each time the user presses an icon label.
 */
package velrerix.hotline.iconlib;

import java.util.EventListener;

public interface IconMarkedListener extends EventListener {
    public void iconMarked(IconMarkedEvent ime);
    
}
