/*
 * Broadcast notification that carries only its source object.
 */
package velrerix.hotline;

import java.util.EventObject;

public class BroadcastEvent extends EventObject {
    public BroadcastEvent(Object source) {
        super(source);
    }
}
