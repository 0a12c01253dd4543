package velrerix.utils;

import java.util.Vector;

/**
 * Grants queued items one at a time in order of arrival. The head becomes the monitor and is
 * granted once. The next item is granted only after the monitor is removed.
 */
public class QueueThread {

	public int sleepTime = 0;

	Vector queue = null;
	
	Thread thread = null;

	boolean elementWaiting = true;
	
	Queueable monitor = null;

	Integer monitorLock = new Integer(1);
	
	Runnable runner = new Runnable(){
		
		public synchronized void run(){
			while(! thread.isInterrupted()){
				
				synchronized(monitorLock){
					
					if(! thread.isInterrupted()){ 
						
						// A new item is granted only while no monitor is held. remove() clears it.
						if(monitor == null){
							synchronized(queue){
								if(queue.size() > 0)
									monitor = (Queueable) queue.elementAt(0);
								else 
									monitor = null;
							}
							
							if(monitor != null){								
								monitor.granted();
								
								// sleepTime pauses after each grant before the loop goes on.
								if(sleepTime > 0)
									try{ 
										Thread.sleep(sleepTime); 
									} 
									catch (java.lang.InterruptedException e){ break; }
							}
						}
					}
				}
				
				// poll the queue again after at most three seconds, or at once after add or remove
				try{
					synchronized(QueueThread.this){
						if(! elementWaiting)
							QueueThread.this.wait(3000);
						elementWaiting = false;
					}
				} catch(InterruptedException e){ break; }
			}
		}
		
	};
	
	public QueueThread(){
		monitor = null;
		
		queue = new Vector();

		thread = new Thread(runner, "QueueThread");

		thread.setPriority(thread.MIN_PRIORITY);

		start();
	}

	public synchronized boolean add(Queueable ft){
		boolean queued = true;
		
		synchronized(queue){
			queued = queue.size() > 0;
			queue.addElement(ft);
		}
		
		elementWaiting = true;
		notify();
		
		// True when other items were already waiting, so ft is not granted at once.
		return queued;
	}

	public synchronized void remove(Queueable ft){
		synchronized(monitorLock){
			// The monitor is cleared and ft leaves the queue under one lock, so the worker never
			// sees no monitor with ft still at the head.
			if(ft == monitor)
				monitor = null;
			
			synchronized(queue){
				queue.removeElement(ft);
			}
		}
		
		elementWaiting = true;
		notify();
	}

	public Queueable getMonitor(){
		return monitor;
	}

	public void start(){
		if(! thread.isAlive())
			thread.start();
	}

	public synchronized void stop(){
		thread.interrupt();
		queue.removeAllElements();
	}
	
}
