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
				
				// poll the queue again after at most three seconds
				try{
					wait(3000);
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
		
		notify();
		
		// True when other items were already waiting, so ft is not granted at once.
		return queued;
	}

	public synchronized void remove(Queueable ft){
		synchronized(monitorLock){
			// The monitor is cleared first so the worker can grant the next head once ft leaves
			// the queue.
			if(ft == monitor)
				monitor = null;
		}
		
		synchronized(queue){
			queue.removeElement(ft);
		}
		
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
