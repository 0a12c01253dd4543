/*
 * Reads packets from the client's input stream in a loop and routes them. Replies, with header id
 * 65536, are handled only if their task can be locked: task types 202 and 203 go to a new
 * FileTransferThread and the rest to the client's dispatcher, while every other packet goes
 * straight to the dispatcher. setBlocked lets another thread pause reading between packets. When
 * the loop ends on an exception, all tasks are terminated with the reason, and a disconnect is
 * fired unless the thread was interrupted.
 */
package velrerix.hotline;

import java.io.DataInputStream;
import java.io.IOException;

import velrerix.utils.DebuggerOutput;

class ReaderThread extends Thread {
	HLClient hlc;
	DataInputStream input;
	/**
	 * Volatile so the unlocked check in honourBlock sees changes from other threads; the wait loop
	 * then rechecks it under the lock.
	 */
	volatile boolean blocked = false;
	HLProtocol.Packet packet;
	
	ReaderThread(HLClient h, DataInputStream in) {
		hlc=h;
		input=in;
		DebuggerOutput.debug("ReaderThread[" + this + "] created");
	}
	
	public void run() {
		DebuggerOutput.debug("ReaderThread[" + this + "]: running");
		String reason = null;
		boolean terminate = false;
		HLTask t;
		FileTransferThread ft;

		try {
			while (!isInterrupted()) {
				// A block takes effect only between packets, never partway through reading one.
				honourBlock();
				packet = hlc.hlp.new Packet(input); // blocking
				DebuggerOutput.debug("ReaderThread: got packet " + packet.toString());
				
				if (packet.header.id==65536) {
					// A reply whose task cannot be locked is dropped without dispatch.
					if (hlc.lockTask(packet.header.trans)) {
						t=hlc.getTask(packet.header.trans);
						// file transfer tasks
						if ((t.type==202)||
						(t.type==203)) {
							DebuggerOutput.debug("ReaderThread[" + this +
							"]: task[" + packet.header.trans + "]: " + 
							"dispatching file transfer in separate " + "thread.");
							ft = new FileTransferThread(hlc, packet);
							ft.start();
						}
						else {
							DebuggerOutput.debug("ReaderThread[" + this +
							"]: task[" + packet.header.trans + "]: " + 
							"dispatching...");
							hlc.hlr.dispatch(packet);
						}
					}
					else
						DebuggerOutput.debug("ReaderThread[" + this +
						"]: task[" + packet.header.trans +"]: cannot lock, " +
						"will not dispatch.");
				}
				else {
					DebuggerOutput.debug("ReaderThread[" + this +
					"]: dispatching...");
					hlc.hlr.dispatch(packet);
				}
			}
		}
		catch (IOException ioe) {
			terminate = true;
			// An interrupted thread is taken as a deliberate stop, so no error dialog is shown and
			// the reason stays null.
			if (!isInterrupted()) {
				reason = ioe.getMessage();
				new velrerix.client.Error("The connection with " +
							hlc.getServerName() + " has been deactivated.");
			}
		}
		catch (InterruptedException ie) {
			terminate = true;
			// The wait in honourBlock cleared the flag; it is set again so this deliberate stop
			// fires no disconnect, as an interrupted read does.
			interrupt();
		}
		catch (Exception e) {
			terminate = true;
			reason = e.getMessage();
			e.printStackTrace();
		}
		finally {
			if (terminate) {
				// Tasks are terminated on every exit path through an exception, before any
				// disconnect is fired.
				hlc.terminateAllTasks(reason);
				if (!isInterrupted()) {
					DebuggerOutput.debug("ReaderThread[" + this + "]: calling " +
									 "fireDisconnect ...");
					hlc.fireDisconnect(reason);					
				}
			}
		}
		DebuggerOutput.debug("ReaderThread[" + this + "] exiting");		
	}

	synchronized void setBlocked(boolean b) {
		blocked=b;		
		if (!blocked) {
			// Notifies only on unblocking; this thread, waiting in honourBlock, is the one waiter.
			notify();
		}
	}

	/**
	 * If thread is blocked, does wait() until unblocked.
	 */
	void honourBlock() throws InterruptedException {
		if(blocked) {
			DebuggerOutput.debug("ReaderThread[" + this + "]: waiting for unblock");
			synchronized(this) {
				while(blocked) {
					wait();
				}
			}
		}			
	}
	
}
