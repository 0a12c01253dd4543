package velrerix.hotline;

import java.util.EventListener;

/**
 * Callback invoked with a TransferEvent when a transfer is done.
 */
public interface TransferListener extends EventListener {
	public void transferDone(TransferEvent e);
}
