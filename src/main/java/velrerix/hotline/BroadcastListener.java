/*
 * Callback pair for the start and end of a broadcast.
 */
package velrerix.hotline;

import java.util.EventListener;

public interface BroadcastListener extends EventListener {
    public void broadcastInvoked(BroadcastEvent event);

    public void broadcastEnded(BroadcastEvent event);
}
