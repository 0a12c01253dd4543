package velrerix.client;

/**
 * Declares no methods, so it acts only as a type marker.
 */
public interface MachineReadyListener {
	// This listener gets called when the machine is ready for work.
}
