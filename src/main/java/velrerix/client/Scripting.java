/*
 * Holds message code constants, two prebuilt script messages for repaint and window close, and a
 * holder for server connection details.
 */
package velrerix.client;

import velrerix.script.ScriptObject;

public class Scripting {
	
	/**
	 * Each code is a distinct power of two; HOTLINE skips 32 to 128.
	 */
	final static int SWALLOW_REQUEST = 1;
	final static int UNSWALLOW_REQUEST = 2;
	final static int REPAINT     = 4;
	final static int CLOSE_WINDOW  = 8;
	final static int STATE_CHANGED = 16;
	final static int HOTLINE = 256;
	final static ScriptObject REPAINT_MESSAGE 	= new ScriptObject(REPAINT, null);
	final static ScriptObject CLOSE_WINDOW_MESSAGE 	= new ScriptObject(CLOSE_WINDOW, null);
	
	/**
	 * Non-static inner class, so an instance needs an enclosing Scripting object.
	 */
	public class OpenServer{
		String address, login, password;
		int port;
		
		OpenServer(String address, int port, String login, String password){
			this.address = address;
			this.login = login;
			this.password = password;
			this.port = port;
		}
	};
}
