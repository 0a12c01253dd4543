package velrerix.hotline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Parse and store a Hotline bookmark file. Files starting with "HTsc" and
 * version 1 are in the old-style format; anything else is read as a gzipped,
 * serialized property table.
 */

public class HLBookmarkFile
{
	RandomAccessFile raf;
	Hashtable props;
	File file;
	private boolean isOldFormat;
	private boolean isFile;
	private boolean isBookmarkFile;

	/**
	 * Create a new HLBookmarkFile.
	 */
	public HLBookmarkFile(File bookmarkFile)
	{
		file = bookmarkFile;
		isOldFormat = true; //assume format is old
		isFile=true;	//assume object is file
		isBookmarkFile = true;
		props = new Hashtable();
	}

	/**
	 * Load the file. If it is not an old-style file of version 1, it is read
	 * as a serialized bookmark instead.
	 */
	public void load() throws IOException
	{
		try
		{
			// A missing file fails to open and is marked as not a file.
			raf = new RandomAccessFile(file, "r");
			byte[] magic = new byte[4];
			raf.readFully(magic, 0, 4);
			// The magic bytes are decoded with the platform default charset.
			if (new String(magic).equals("HTsc"))
			{
				// The version is the big-endian 16-bit value right after the 4-byte magic.
				if (raf.readShort() == 1)
				{
					// Fields are length-prefixed strings in 34-byte slots: login at 135, password
					// at 169, address at 203.
					int offset = 135;
					String address;
					props.put("login", getString(offset));

					offset += 34;
					props.put("password", getString(offset));

					offset += 34;
					address = getString(offset);

					// Splits at the first colon, so "host:5600" becomes address "host" and port
					// "5600". Without a colon the port is 5500.
					if (address.indexOf(":") != -1)
					{
						String port = address.substring(address.indexOf(":") + 1);
						address = address.substring(0, address.indexOf(":"));
						props.put("port", port);
					} else
					{
						props.put("port", "5500");
					}

					props.put("address", address);
				} else
				{
					isOldFormat=false;
				}
			} else
			{
				isOldFormat=false;
			}
		} catch (IOException e) 
		{
			// Any I/O error, including a file too short for these reads, skips the serialized read
			// below.
			isFile = false;
		}
		finally
		{
			if (raf!=null) {
				raf.close();
			}
		}
		
		if (isFile && !this.isOldFormat())
		{
			//serialized bookmark
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);
				GZIPInputStream gzis = new GZIPInputStream(fis);
				ObjectInputStream in = new ObjectInputStream(gzis)
				{
					// Only Hashtable and String may be deserialized; any other class fails and
					// marks the file as not a bookmark.
					protected Class resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException
					{
						String name = desc.getName();
						if (!name.equals(Hashtable.class.getName())
								&& !name.equals(String.class.getName()))
						{
							throw new InvalidClassException(name, "not a bookmark property class");
						}
						return super.resolveClass(desc);
					}
				};
				props = (Hashtable)in.readObject();
				in.close();
				
			} catch (Exception e) {
				// props keeps its earlier contents, which is an empty table on a fresh object.
				isBookmarkFile = false;
			}
			finally
			{
				if (fis != null) {
					fis.close();
				}
			}
		}
	}

	/**
	 * Store this bookmark... serialize the properties hashtable to a file found 
	 * at <code>getFile()</code>
	 */
	public void store() throws IOException
	{	
		FileOutputStream fos = new FileOutputStream(file);
		GZIPOutputStream gzos = new GZIPOutputStream(fos);
		ObjectOutputStream out = new ObjectOutputStream(gzos);
		// Always writes the serialized format, even when the file was loaded in the old format.
		out.writeObject(props);
		out.flush();
		out.close();
	}

	public File getFile()
	{
		return file;
	}

	public String get(String property)
	{
		return (String)props.get(property);
	}

	public void put(String property, String value)
	{
		props.put(property, value);
	}

	public String toString()
	{
		return "HLBookmarkFile[" + file.toString() + "]";
	}

	private String getString(int offset) throws IOException
	{
		raf.seek(offset);
		// The length byte is signed, so only 0 to 127 give a usable array size.
		byte[] bytes = new byte[raf.readByte()];
		raf.readFully(bytes, 0, bytes.length);
		return new String(bytes);
	}

	public boolean getBoolean(String property)
	{
		String temp = (String)props.get(property);
		// The property must be present; only the exact string "true" gives true.
		if (temp.equals("true")) {
			return true;
		} 
		return false;
	}

	public boolean isOldFormat()
	{
		return isOldFormat;
	}

	public boolean isFile()
	{
		return isFile;
	}

	public boolean isBookmarkFile()
	{
		return isBookmarkFile;
	}
}
