/*
 * Parses a Windows shortcut file by reading it from start to end with little-endian helpers. The
 * header's flag word decides which optional sections follow. processShortcut then reads those
 * sections in a fixed order. Each step starts where the previous one stopped, so skipping or
 * misreading any field shifts every later read. Parsed strings stay in fields that the getters and
 * toString expose.
 */
package velrerix.utils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class WindowsShortcut {

    private String filename=null;


    /**
     * Set to true only by processFlag from the header's flag word and never cleared.
     */
    private boolean  hasRelativePath         = false;
    private boolean  hasDescription          = false;
    private boolean  hasWorkingDirectory     = false;
    private boolean  hasCommandLineArgument  = false;
    private boolean  hasAnIcon               = false;
    private boolean  hasLinkInfo             = false;
    private boolean  shellItemPresent        = false;

    private boolean fileOnLocalDisk           = false;

    private int  volumeTableOffset           = 0;
    private int  pathOffset                  = 0;
    private int  networkTableOffset          = 0;
    private int  finalPathOffset             = 0;

    private String path=null;
    private String finalPath=null;
    private String description=null;
    private String relativePath=null;
    private String workingDirectory=null;
    private String arguments=null;

    public WindowsShortcut(String filename) {
        this.filename =filename;
    }

    public void processShortcut() throws IOException {

        // Closed in the finally block, so an IOException or EOFException part-way through still
        // releases the file.
        DataInputStream in = new DataInputStream(new FileInputStream(filename));
        try {
            processHeader(in);

            // The item list sits right after the header and must be skipped before the location
            // info, or the later reads would start inside it.
            if(shellItemPresent){
                processShellItem(in);
            }

            // The location info and the paths are there only with bit 0x02.
            if(hasLinkInfo){
                processFileLocationInfo(in);

                // Only a location-info flag value of exactly 1 selects the local table; any other
                // value is read as a network table.
                if(fileOnLocalDisk){
                    processLocalVolumeTable(in);
                }else{
                    processNetworkVolumeTable(in);
                }

                // Path and final path are consecutive zero-terminated byte strings read directly
                // after the volume table.
                processPath(in);
                processfinalPath(in);
            }

            if(hasDescription){
                description = processString(in);
            }

            if(hasRelativePath){
                relativePath = processString(in);
            }

            if(hasWorkingDirectory){
                workingDirectory = processString(in);
                // Only this exact text is replaced by a fixed drive root; any other value,
                // including other unexpanded variables, is kept as read.
                if (workingDirectory.equals("%HOMEDRIVE%%HOMEPATH%")) workingDirectory = "C:\\";
            }

            if(hasCommandLineArgument){
                arguments = processString(in);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Reads a 16-bit little-endian count of characters, then that many 16-bit units, each cast to
     * char. For example, 03 00 41 00 42 00 43 00 gives "ABC", and a count of 0 gives an empty
     * string.
     */
    private String processString(DataInputStream in) throws IOException {
        int length = readLEShort(in);
        StringBuffer buf = new StringBuffer(length);
        for(int i =0 ; i<length;i++){
            buf.append((char)readLEShort(in));
        }
        return buf.toString();

    }

    private void processfinalPath(DataInputStream in) throws IOException{

        StringBuffer buf = new StringBuffer();

        byte temp = 1;

        // Each signed byte is cast straight to char, so a byte such as 0xE9 becomes U+FFE9 rather
        // than a Latin-1 letter; reaching end of stream before a zero byte throws EOFException.
        while((temp=in.readByte())!=0){
            buf.append((char)temp);
        }

        finalPath = buf.toString();
    }



    /**
     * Same zero-terminated reading as processfinalPath, stored in path.
     */
    private void processPath(DataInputStream in) throws IOException{

        StringBuffer buf = new StringBuffer();

        byte temp = 1;

        while((temp=in.readByte())!=0){
            buf.append((char)temp);
        }

        path = buf.toString();
    }

    private void processLocalVolumeTable(DataInputStream in) throws IOException{

        // The length covers the whole table, including the 16 bytes read here, so skipping length
        // minus 16 ends just past it; for example, a length of 0x11 skips 1 byte. The readInt
        // calls only consume four bytes each.
        int structureLocalVolumeLenght = readLEInt(in);
        readLEInt(in); //volume type
        in.readInt(); //serial number
        in.readInt(); // volume label offset
        in.skipBytes(structureLocalVolumeLenght - 16);
    }

    private void processNetworkVolumeTable(DataInputStream in) throws IOException{
        // Same length-then-skip handling as the local table.
        int structureNetworkVolumeLength = readLEInt(in);
        readLEInt(in);
        in.readInt();
        in.readInt();
        in.skipBytes(structureNetworkVolumeLength - 16);
    }


    private void processFileLocationInfo(DataInputStream in) throws IOException{

        //LocationInfoLength
        readLEInt(in);

        // After the two lengths comes the flag that decides local versus network; the four offsets
        // that follow are stored.
        readLEInt(in); //LocationInfoHeaderLength

        fileOnLocalDisk = (readLEInt(in)==1);

        volumeTableOffset = readLEInt(in);
        pathOffset = readLEInt(in);
        networkTableOffset= readLEInt(in);
        finalPathOffset = readLEInt(in);


    }

    private void processHeader(DataInputStream in) throws IOException{

        // The header is consumed field by field, 76 bytes in total, which leaves the stream on the
        // first optional section.
        readLEInt(in); //headerSize

        readLELong(in); //65h 00h 02h 00h 00h 00h 00h 00h C0h 00h 00h 00h 00h 00h 00h 46h

        readLELong(in);

        // The flag word starts at byte 20, after the size and the two 8-byte values.
        processFlag(readLEInt(in));

        readLEInt(in); //FileAttributes

        readLELong(in); //CreationTime

        readLELong(in); // AccessTime

        readLELong(in); // WriteTime

        readLEInt(in); // FileSize

        readLEInt(in); // iconNumber

        readLEInt(in); // showwnd

        readLEInt(in); // hotkey

        readLELong(in); // Reserved

    }

    private void processShellItem(DataInputStream in) throws IOException {

        // The 16-bit length counts the item bytes that follow it, so skipping them leaves the
        // stream on the location info.
        int itemListLength = readLEShort(in);
        in.skipBytes(itemListLength);

    }

    /**
     * Each tested bit sets one flag; bits above 0x40 are ignored.
     */
    private void processFlag(int flag){

        // shellitem info
        if((flag & 0x01) == 0x01) shellItemPresent = true;
        // hasLinkInfo
        if((flag & 0x02) == 0x02) hasLinkInfo = true;
        //hasDescription
        if((flag & 0x04) == 0x04) hasDescription = true;
        //hasRelativePath
        if((flag & 0x08) == 0x08) hasRelativePath = true;
        // hasWorkingDirectory
        if((flag & 0x10) == 0x10) hasWorkingDirectory = true;
        // hasCommandLineArgument
        if((flag & 0x20) == 0x20) hasCommandLineArgument = true;
        // hasAnICon
        if((flag & 0x40) == 0x40) hasAnIcon=true;

    }

    @Override
    public String toString(){
        // Unread strings print as "null" because the fields keep their initial value.
        return       "Raccourci du fichier "+filename+" : \n" +
                "Une description : "+((hasDescription)?"OUI\n":"NON\n")+
                "Un répertoire de travail : "+((hasWorkingDirectory)?"OUI\n":"NON\n")+
                "Des arguments : "+((hasCommandLineArgument)?"OUI\n":"NON\n")+
                "Une chemin relatif : "+((hasRelativePath)?"OUI\n":"NON\n")+
                "une icone : "+((hasAnIcon)?"OUI\n":"NON\n")+
                "Item : "+((shellItemPresent)?"OUI\n":"NON\n")+
                "LE CHEMIN D'ACCES : "+path+
                "\nLE CHEMIN FINAL : "+finalPath+
                "\nLA DESCRIPTION : "+description+
                "\nCHEMIN RELATIF : "+relativePath+
                "\nREPERTOIRE DE TRAVAIL : "+workingDirectory+
                "\nARGUMENTS : "+arguments;
    }


    /**
     * The getters return null until processShortcut has read the matching section.
     */
    public String getWorkingDirectory(){
        return this.workingDirectory;
    }
    public String getPath(){
        return this.path;
    }
    public String getDescription(){
        return this.description;
    }
    public String getArguments(){
        return this.arguments;
    }

    private int readLEInt(DataInputStream in) throws IOException{

        byte byte0 = in.readByte();
        byte byte1 = in.readByte();
        byte byte2 = in.readByte();
        byte byte3 = in.readByte();


        // Masking with 0xff stops sign extension. Bytes 4C 00 00 00 give 76, and FF FF FF FF give
        // -1, because the result is a signed int.
        return (      ( byte3 & 0xff) << 24) |
                ( ( byte2 & 0xff) << 16) |
                ( ( byte1 & 0xff) << 8) |
                ( byte0 & 0xff);

    }
    private int readLEShort(DataInputStream in) throws IOException{

        byte byte0 = in.readByte();
        byte byte1 = in.readByte();

        // The result is always between 0 and 65535, so string lengths built from it are never
        // negative.
        return ( ( byte1 & 0xff) << 8) |
                ( byte0 & 0xff);
    }

    private long readLELong(DataInputStream in) throws IOException{

        byte byte0 = in.readByte();
        byte byte1 = in.readByte();
        byte byte2 = in.readByte();
        byte byte3 = in.readByte();
        byte byte4 = in.readByte();
        byte byte5 = in.readByte();
        byte byte6 = in.readByte();
        byte byte7 = in.readByte();


        // The top five bytes are widened to long before shifting. The lower three fit in a
        // positive int, so OR-ing them in adds no sign bits.
        return (
                ( (long) (byte7 & 0xff) << 56) |
                ( (long) (byte6 & 0xff) << 48) |
                ( (long) (byte5 & 0xff) << 40) |
                ( (long) (byte4 & 0xff) << 32) |
                ( (long) (byte3 & 0xff) << 24) |
                ( (byte2 & 0xff) << 16) |
                ( (byte1 & 0xff) << 8) |
                ( byte0 & 0xff));
    }



    /**
     * Manual demo: parses one fixed shortcut path and prints the report, or the stack trace if
     * reading fails.
     */
    public static void main(String[] args) {
        WindowsShortcut test = new WindowsShortcut("C:\\Documents and Settings\\jdupont\\Mes documents\\Mes images\\Raccourci vers montseret.lnk");
        try {
            test.processShortcut();
            System.out.println(test.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
