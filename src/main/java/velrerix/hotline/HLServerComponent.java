package velrerix.hotline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for a piece of server state that can be loaded from and
 * written to a file.
 */
public abstract class HLServerComponent {

    /**
     * Subclasses call hasChanged after a mutation and checkModified before a read.
     */
    public abstract void hasChanged();
    public abstract void checkModified();

    /**
     * The server responsible for this component.
     */
    public HLServer hls;

    /**
     * The server is required; every component logs through hls.
     */
    HLServerComponent(HLServer h) {
        if (h == null) {
            throw new IllegalArgumentException("h == null");
        }
        hls = h;
    }

    /**
     * Loads data from a stream.
     *
     * @param is the stream to read from.
     */
    public void load(InputStream is) {
    }

    /**
     * Reads data from a readable file object.
     *
     * @param file a File object to read from.
     */
    public void load(File file) {
        // Open and read errors are swallowed, so a missing file leaves the state unchanged. The
        // stream is closed in every case.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            load(fis);
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes data to an output stream.
     *
     * @param os the stream to write to.
     */
    public void write(OutputStream os) {
    }

    /**
     * Writes data to a file object.
     *
     * @param file a File object to write to.
     */
    public void write(File file) {
        FileOutputStream fos = null;
        try {
            // Opening truncates an existing file, so a failed write can leave it empty or partial.
            // Errors are logged.
            fos = new FileOutputStream(file);
            write(fos);
            fos.flush();
        } catch (IOException e) {
            hls.log("Error writing " + file + " (" + e + ").");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

}
