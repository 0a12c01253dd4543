/*
 * Static debug helpers that write to standard output only while the public on flag is true;
 * setEnabled changes the flag and announces when it turns on. The time-count pair works whatever
 * the flag is set to. setTimeCount records the current time under a key, and getTimeCount returns
 * the milliseconds elapsed since then.
 */
package velrerix.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Methods for sending debugging output to STDOUT, enabled by the on flag.
 */
public final class DebuggerOutput {

    public static boolean on = false;
    /**
     * Created on the first setTimeCount call; while it is null, getTimeCount returns -1.
     */
    private static Map timeStampTable;
    
    private static boolean stackTraceInvoked = false;
    
    public static final void debug(String s) {
    	if (on) {
    		System.out.println(s);
    	}
    }
    
    public static final void stackTrace(Exception e) {
    	if (on) {
    		e.printStackTrace(System.out);
    	}
    }
    
    public static void setTimeCount(Object key) {
    	if (timeStampTable == null) {
    		timeStampTable = new HashMap();
    	}
    	timeStampTable.put(key, new Long(System.currentTimeMillis()));
    }
    
    public static long getTimeCount(Object key) {
    	if (timeStampTable != null) {
    		return System.currentTimeMillis() - ((Long)timeStampTable.get(key)).longValue();
    	} else {
    		return -1;
    	}
    }
    
    
    public static final void putHexString(byte[] b) {
    	if (on) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("DebuggerOutput: to Hex Strings [");
    		for (int i = 0; i < b.length; i++) {
    			sb.append(Integer.toHexString(b[i]));
    			sb.append(" ");
    		}
			sb.setLength(sb.length() - 1);
			sb.append("]");
			System.out.println(sb.toString());
    	}
    }


    /**
     * Throws and catches its own exception just to print a stack trace that shows the caller;
     * printStackTrace() writes to standard error, unlike the other methods.
     */
    public static final void tell(String s) {
    	if (on) {
    		try {
				throw new DebuggerException(s);
			} catch (DebuggerException e) {
				e.printStackTrace();
			}
    	}
    }

	/*
 	* Dumps chunk of bytes (formatted with hex and ascii),
 	* cols bytes per line.
 	*/
	public static final void dumpBytes(byte[] b, int cols) {

    	if (on) {

			// hex
			for (int i = 0; i < (b.length / cols) + 1; i++) {

				// Counts the columns left unfilled on this row; for example 20 bytes at 16 columns
				// leaves 12 on the second row, each padded with three spaces.
				int offset = cols;

				for (int j = 0; j < cols && j + (i * cols) < b.length; j++) {
					System.out.print(TextUtils.prepad(Integer.toHexString(b[j + (i * cols)] & 0xFF), 1) + " ");
					offset--;
				}

				// pad a short last line so the ascii column lines up
				if (offset > 0) {
					while (offset > 0) {
						System.out.print("   ");
						offset--;
					}
				}

				// ascii
				System.out.print(" ");
				for (int j = 0; j < cols && j + (i * cols) < b.length; j++) {
					// Control characters print as dots so that each row stays on one line.
					if (Character.isISOControl((char)b[j + (i * cols)]) == false) {
						System.out.print((char)b[j + (i * cols)]);
					} else {
						System.out.print(".");
					}
				}
				System.out.println();

			}

		}
    }
    
    
    public static void setEnabled(boolean enable) {
    	on = enable;
    	if (on) {
    		debug("Debugging output turned on");
    	}
    }
    

}
