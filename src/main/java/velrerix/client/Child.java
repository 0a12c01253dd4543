package velrerix.client;

/**
 * Contract for windows that follow preference changes and can be closed.
 */
public interface Child {
	/**
	 * This method is called whenever preferences changed and this child
	 * must update its gui accordingly.
	 */
	public void displayPropertyChanged(String what, Object property);
	public void close();
}
