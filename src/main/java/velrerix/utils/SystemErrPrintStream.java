package velrerix.utils;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A <code>PrintStream</code> designed for logging error stream.
 * One additional method is provided to indicate.
 *
 */
public final class SystemErrPrintStream 
extends PrintStream{

    /** Flag which indicates that it has flowed. */
    private boolean wasFlowed           = false;

    // ////////////////////////////////////////////////////////////// //

    /**
     * Creates a new print stream. This stream will not flush
     * automatically.
     * 
     * @param out The output stream to which values and objects will be
     *            printed.
     * @see java.io.PrintStream#flush()
     */
    public SystemErrPrintStream(OutputStream out) {
        // Autoflush is off, so output may stay buffered until flush() or close().
        this(out, false);
    }


    /**
     * Creates a new print stream.
     * 
     * @param out   The output stream to which values and objects will be
     *              printed.
     * @param flush <code>true</code> indicates, that the output stream will
     *              be flushed for every println, otherwise
     *              <code>false</code>.
     * @see java.io.PrintStream#flush()
     */
    public SystemErrPrintStream(OutputStream out, boolean flush) {
        super(out, flush);
    }

    // ////////////////////////////////////////////////////////////// //

    /**
     * Print a String and then terminate the line. This method behaves as
     * though it invokes print(String) and then println().
     * 
     * @param s The <code>String</code> to be printed.
     */
    public void println(String s) {
        super.println(s);
        // Every single-string println sets the flag.
        wasFlowed = true;
    }


    /**
     * Print a String and then terminate the line. This method behaves as
     * though it invokes print(String) and then println().
     * 
     * @param s     The <code>String</code> to be printed.
     * @param state Indicates if it was flowed (<code>true</code> 
     *              indicates).
     */
    public void println(String s, boolean state) {
        super.println(s);
        // Lets a caller print without marking the stream. false never clears a flag already set.
        if(state)
            wasFlowed = true;
    }

    // ////////////////////////////////////////////////////////////// //

    /**
     * Retrieves if this print stream was flowed.
     * 
     * @return <code>true</code> indicates that it was flowed, otherwise 
     *         <code>false</code>.
     */
    public boolean wasFlowed() {
        // Stays true once set, since no method here resets it.
        return wasFlowed;
    }



}
