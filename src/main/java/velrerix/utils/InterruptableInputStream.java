/*
 * Checks the calling thread's interrupt flag before and after each delegated read, and before a
 * skip. The flag is only tested, never cleared, so once a thread is interrupted every later read
 * or skip on this stream throws as well.
 */
package velrerix.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * An input stream whose reads end with InterruptedIOException once the reading thread is
 * interrupted.
 */
public class InterruptableInputStream extends FilterInputStream {

	public InterruptableInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		checkInterrupted();
		int r = super.read();
		checkInterrupted();
		return r;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		checkInterrupted();
		// A read blocked in the wrapped stream is not woken by the flag; the exception comes only
		// once that read returns.
		int r = super.read(b, off, len);
		checkInterrupted();
		return r;
	}

	public long skip(long n) throws IOException {
		checkInterrupted();
		return super.skip(n);
	}

	private void checkInterrupted() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("interrupted");
		}
	}
}
