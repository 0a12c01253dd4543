package velrerix.hotline;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import velrerix.utils.DebuggerOutput;

/**
 * HLTransferServer - the file transfer listener of a HLServer. It accepts
 * the HTXF connections on the transfer port (the server port + 1) and hands
 * each one to a TransferThread, which finds its request in the transfer
 * queue and performs the transfer.
 * The thread starts as soon as it is constructed; it ends when it is
 * interrupted or when the transfer socket is closed.
 * @see HLServer
 * @see TransferThread
 */
class HLTransferServer extends Thread {

	HLServer hls;
	ServerSocket transferSocket;

	/** The running TransferThreads; they add and remove themselves. */
	Vector transferThreads=new Vector();

	/**
	 * Creates and starts the listener.
	 * @param h the server
	 * @param s the bound transfer socket
	 */
	HLTransferServer(HLServer h,ServerSocket s) {
		this.hls=h;
		this.transferSocket=s;
		setName("HLTransferServer "+s);
		start();
	}

	/**
	 * Accepts transfer connections until interrupted or until the socket
	 * is closed, then disconnects the transfers still running.
	 */
	public void run() {

		DebuggerOutput.debug("HLTransferServer starting ...");

		try {
			while(!isInterrupted()) {
				Socket client=transferSocket.accept();
				// the TransferThread registers and starts itself
				new TransferThread(this,client);
			}
		} catch(IOException e) {
			DebuggerOutput.debug("HLTransferServer: "+e.getMessage());
		}

		TransferThread[] threads;
		synchronized(transferThreads) {
			threads=new TransferThread[transferThreads.size()];
			transferThreads.copyInto(threads);
		}
		for(int i=0;i<threads.length;i++)
			threads[i].disconnect();

		DebuggerOutput.debug("HLTransferServer exiting");
	}
}
