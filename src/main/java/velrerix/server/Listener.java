/*
 * Bridges HLServer events to Main: readiness creates Main's console from Main.initFile, and each
 * log line goes to Main's log and debug output.
 */
package velrerix.server;

import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerAdapter;
import velrerix.utils.DebuggerOutput;

public class Listener extends HLServerAdapter {
    
    HLServer hls;
    
    Listener(HLServer hls) {
        this.hls=hls;
    }
    
    //implement listener
    
    public void serverReady() {
        Main.console=new Console(hls, Main.initFile);
    }
    
    public void logLine(String line) {
        Main.logLine(line);
        DebuggerOutput.debug(line);
    }
    
}
