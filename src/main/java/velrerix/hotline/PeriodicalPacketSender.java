/*
 * Thread that, while the client is connected and no stop was ordered, sleeps for waitingTime and
 * then sends a packet of the given type and components with a fresh transaction number,
 * registering a task for it first. setWait and destroy interrupt the sleep so a new interval or a
 * stop takes effect at once; an interrupted sleep skips that round's send.
 */
package velrerix.hotline;

import java.io.IOException;

public class PeriodicalPacketSender extends Thread {
	boolean destroyOrder=false;
	long waitingTime;
	HLClient hlc;
	int type;
	HLProtocol.DataComponent[] dataComponents;

	public PeriodicalPacketSender(HLClient hlc,int type,HLProtocol.DataComponent[] dataComponents,long time) {
		this.hlc=hlc;
		this.type=type;
		this.dataComponents=dataComponents;
		this.waitingTime=time;
	}

	void setWait(long time) {
		if (!this.isAlive()) {
			return; }

		waitingTime=time;
		this.interrupt();
	}

	public void destroy() {
		destroyOrder=true;
		this.interrupt();
	}

	public void run() {
		while (hlc.connected&&!destroyOrder) {
			try {
				this.sleep(waitingTime);
				executeProcess();
			} catch (InterruptedException e) {
			}
		}
	}

	private void executeProcess() {
		if ((hlc.connected)&&(!destroyOrder)) {
			HLProtocol.Packet packet = hlc.hlp.new Packet(type, hlc.nextTrans(),dataComponents);

			try {
				hlc.createTask(packet, true);
				packet.write(hlc.output);
			} catch (IOException e) {e.printStackTrace();}
		}
	}
}
