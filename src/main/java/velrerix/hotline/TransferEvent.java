package velrerix.hotline;

import java.util.EventObject;

/**
 * Event object that carries nothing beyond its source.
 */
public class TransferEvent extends EventObject {
	public TransferEvent(Object source) {
		super(source);
	}
}
