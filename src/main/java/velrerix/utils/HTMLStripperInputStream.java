package velrerix.utils;

import java.io.IOException;
import java.io.InputStream;

public class HTMLStripperInputStream extends InputStream {
    InputStream in;
    boolean inTag;
    public HTMLStripperInputStream( InputStream in ) {
        this.in = in;
    }
    public int read() throws IOException {
        int b;
        for ( b=in.read(); b=='<'; b=in.read() ) {
            // skip the tag body; stop at end of stream if the tag is never closed
            for ( int c=in.read(); c!='>' && c!=-1; c=in.read() )
                ;
        }
        return b;
    }
    public void close() throws IOException {
        in.close();
    }
}
