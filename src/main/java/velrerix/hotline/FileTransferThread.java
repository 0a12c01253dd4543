package velrerix.hotline;

/**
 * Dispatches a file transfer packet to the client's reader on a
 * low-priority thread.
 */

class FileTransferThread extends Thread {
    HLProtocol.Packet packet;
    HLClient hlc;

    FileTransferThread(HLClient hlc, HLProtocol.Packet packet) {
        this.hlc = hlc;
        this.packet = packet;

        // The thread name includes the packet's transaction value, which tells concurrent
        // transfers apart.
        setName("FileTransferThread[task[" + packet.header.trans + "]]");
        // Minimum priority lets other threads run ahead of transfer dispatch where priorities
        // apply.
        setPriority(Thread.MIN_PRIORITY);
    }

    public void run() {
        hlc.hlr.dispatch(packet);
    }
}
