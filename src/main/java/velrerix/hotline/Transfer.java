package velrerix.hotline;

import java.io.PipedInputStream;

import velrerix.macfiles.MacFile;
import velrerix.utils.Meter;

/**
 * Plain mutable holder for a transfer's names, local file, local and remote data and resource fork
 * sizes, meter and input pipe.
 */
class Transfer {
	public String name;
	public String remote;
	public MacFile local;
	public long local_data_size;
	public long local_rsrc_size;
	public long remote_data_size;
	public long remote_rsrc_size;
	public Meter meter;
	public PipedInputStream inputPipe;
	public int forkOrFile;
}
