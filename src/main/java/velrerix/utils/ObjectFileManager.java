/*
 * Writes an array of objects to a file as a gzip-compressed Java serialization stream and reads
 * them back into a caller-supplied array; the private constructor leaves only the static methods.
 */
package velrerix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

//For practical works, use DBMS instead of this class

public class ObjectFileManager {
    private ObjectFileManager () {

    }

    /**
     * Elements are written in array order, so loading needs an array of the same length to get
     * each one back in its place.
     */
    public static void saveObjectsToFile (File file, Object[] objects) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        GZIPOutputStream zos = new GZIPOutputStream(fos);
        ObjectOutputStream oos = new ObjectOutputStream(zos);
        for (int o=0; o<objects.length; o++) {
            oos.writeObject(objects[o]);
        }
        oos.flush();
        oos.close();
        zos.close();
        fos.close();
    }

    /**
     * Fills objects from index 0 with exactly objects.length reads; an unknown class is reported
     * as an IOException carrying its message.
     */
    public static void loadObjectsFromFile (File file, Object[] objects) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        GZIPInputStream zis = new GZIPInputStream(fis);
        ObjectInputStream ois = new ObjectInputStream(zis);
        try {
            for (int o=0; o<objects.length; o++) {
                objects[o] = ois.readObject();
            }
        }
        catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage());
        }
        ois.close();
        zis.close();
        fis.close();
    }
}
