/*
 * Callbacks asking whether a resume is possible and reporting its answer or cancellation.
 */
package velrerix.client;

public interface ResumeActionListener {
	public boolean canResume();
        public void resumeCancelled();
	public void resumeAnswered(boolean resume);
}
