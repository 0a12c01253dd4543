package velrerix.utils.vam;

import java.io.File;
import java.io.IOException;
import java.util.EventObject;

public class AliasDepositedEvent extends EventObject {

    File aliasFile;
    File location;

    /**
     * Throws IOException unless aliasFile exists and location exists and is a directory. These are
     * checked once, at construction.
     */
    public AliasDepositedEvent(Object source,File aliasFile,File location) throws IOException{
        super(source);
        if(!aliasFile.exists() || !location.exists() || !location.isDirectory()){
            throw new IOException("A specified file is incorrect.");
        }
        this.aliasFile = aliasFile;
        this.location = location;
    }

    /**
     * Get a reference to the deposited file
     */
    public File getDepositedAliasFile(){
        return aliasFile;
    }

    /**
     * Get a reference to the location where the alias file has been deposited.
     */
    public File getDepositedLocation(){
        return location;
    }
}
