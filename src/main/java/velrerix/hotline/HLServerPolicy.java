package velrerix.hotline;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.codec.digest.Crypt;

import velrerix.macfiles.MacFile;
import velrerix.utils.TextUtils;
import velrerix.utils.vam.VirtualAliasManager;

/**
 * HLServerPolicy - the default policy of a HLServer. The dispatchers ask it
 * before every request: each approve method returns null when the request
 * is allowed, or the reason of the refusal. It authenticates users against
 * the accounts table, checks their privileges, formats chat and news, and
 * maps the ':'-separated paths of the protocol to files under the user's
 * home directory. Subclass it and install it with
 * HLServer.setHLServerPolicy to change the rules.
 */
public class HLServerPolicy {

	/** Privilege bits, as held in HLServerDispatcher.privileges. */
	public static final long DELETE_FILE=0x80L;
	public static final long UPLOAD_FILE=0x40L;
	public static final long DOWNLOAD_FILE=0x20L;
	public static final long RENAME_FILE=0x10L;
	public static final long MOVE_FILE=0x08L;
	public static final long CREATE_FOLDER=0x04L;
	public static final long DELETE_FOLDER=0x02L;
	public static final long RENAME_FOLDER=0x01L;
	public static final long MOVE_FOLDER=0x8000L;
	public static final long SEND_CHAT=0x2000L;
	public static final long OPEN_CHAT=0x1000L;
	public static final long CREATE_USER=0x0200L;
	public static final long DELETE_USER=0x0100L;
	public static final long OPEN_USER=0x800000L;
	public static final long MODIFY_USER=0x400000L;
	public static final long SEND_MESSAGE=0x100000L;
	public static final long READ_NEWS=0x80000L;
	public static final long POST_NEWS=0x40000L;
	public static final long DISCONNECT_USER=0x20000L;
	public static final long GET_CLIENT_INFO=0x80000000L;
	public static final long SET_FILE_COMMENT=0x08000000L;
	public static final long SET_FOLDER_COMMENT=0x04000000L;

	/** The MacFile method for shared files: the data fork is the plain file. */
	public static final String MAC_FILE_METHOD="Split";

	protected HLServer hls;

	/**
	 * Creates the policy of a server.
	 */
	public HLServerPolicy(HLServer h) {
		this.hls=h;
	}

	/**
	 * Returns the per-connection state this policy keeps in
	 * HLServerDispatcher.policyObject.
	 */
	public static Object createPolicyObject() {
		return new DefaultPolicyObject();
	}

	/**
	 * Returns true once the client has logged in.
	 */
	public boolean isAuthenticated(HLServerDispatcher c) {
		return ((DefaultPolicyObject)c.policyObject).isAuthenticated;
	}

	/**
	 * Allows only the login request until the client has logged in; a
	 * refused packet disconnects the client.
	 */
	public String approvePacket(HLServerDispatcher c,HLProtocol.Packet p) {
		if(!isAuthenticated(c)&&p.header.id!=107)
			return "Disconnecting client because of a request ("+p.header.id+") before login.";
		return null;
	}

	/**
	 * Checks the login and password of the client against the accounts
	 * table, or the password against the administrator password. On
	 * success sets the privileges, the home directory and a default nick.
	 */
	public String approveLogin(HLServerDispatcher c) {

		HLServerAccountsTable accountsTable=hls.getAccountsTable();
		HLProtocol.AccountInfo account=accountsTable.exists(c.login) ? accountsTable.get(c.login) : null;

		boolean matches=false;
		try {
			matches=account!=null&&Crypt.crypt(c.password,account.password).equals(account.password);
		} catch(IllegalArgumentException e) {
			// a stored value that is no crypt string (e.g. "*" for a locked account) matches no password
		}
		if(matches) {
			c.privileges=account.privileges;
			c.homeDirectory=account.homeDirectory;
			if(c.nick==null||c.nick.length()==0)
				c.nick=account.nick;
		} else if(hls.getAdministratorPassword()!=null&&hls.getAdministratorPassword().equals(c.password)) {
			c.privileges=-1L;
			c.homeDirectory=null;
			if(c.nick==null||c.nick.length()==0)
				c.nick=c.login;
		} else
			return "Incorrect login or password for '"+c.login+"'.";

		((DefaultPolicyObject)c.policyObject).isAuthenticated=true;
		return null;
	}

	/**
	 * Checks an account created from the server console.
	 */
	public String approveAccountCreate(HLProtocol.AccountInfo a) {
		// the accounts file separates its fields with colons
		if(a.login.length()==0||a.login.indexOf(':')!=-1||a.nick.indexOf(':')!=-1)
			return "Login and nick must not be empty or contain ':'.";
		return null;
	}

	/**
	 * Checks an account deleted from the server console.
	 */
	public String approveAccountDelete(HLProtocol.AccountInfo a) {
		return null;
	}

	/**
	 * Needs the create-accounts privilege, then the console rules.
	 */
	public String approveAccountCreate(HLServerDispatcher c,HLProtocol.AccountInfo a) {
		String refusal=require(c,CREATE_USER,"You are not allowed to create accounts.");
		return refusal!=null ? refusal : approveAccountCreate(a);
	}

	/**
	 * Needs the delete-accounts privilege.
	 */
	public String approveAccountDelete(HLServerDispatcher c,HLProtocol.AccountInfo a) {
		String refusal=require(c,DELETE_USER,"You are not allowed to delete accounts.");
		return refusal!=null ? refusal : approveAccountDelete(a);
	}

	/**
	 * Needs the modify-accounts privilege.
	 */
	public String approveAccountModify(HLServerDispatcher c,HLProtocol.AccountInfo oldAccount,HLProtocol.AccountInfo newAccount) {
		return require(c,MODIFY_USER,"You are not allowed to modify accounts.");
	}

	/**
	 * Needs the open-accounts privilege.
	 */
	public String approveAccountRead(HLServerDispatcher c,String login) {
		return require(c,OPEN_USER,"You are not allowed to read accounts.");
	}

	/**
	 * Needs the send-chat privilege.
	 */
	public String approveChat(HLServerDispatcher c,byte[] msg,boolean action) {
		return require(c,SEND_CHAT,"You are not allowed to chat.");
	}

	/**
	 * Formats a chat line as the clients show it: the nick right-aligned
	 * in 13 columns, or "*** nick" for an action.
	 * @return the text of field 101 in the server's character encoding
	 */
	public byte[] formatChat(HLServerDispatcher c,byte[] msg,boolean action) {
		String prefix=action ? "\r *** "+c.nick+" " : "\r"+TextUtils.prepad(c.nick,12)+":  ";
		byte[] p;
		try {
			p=prefix.getBytes(HLServer.characterEncoding);
		} catch(UnsupportedEncodingException e) {
			p=prefix.getBytes();
		}
		byte[] line=new byte[p.length+msg.length];
		System.arraycopy(p,0,line,0,p.length);
		System.arraycopy(msg,0,line,p.length,msg.length);
		return line;
	}

	/**
	 * Needs the create-folders privilege.
	 */
	public String approveDirectoryCreate(HLServerDispatcher c,String path,String name) {
		return require(c,CREATE_FOLDER,"You are not allowed to create folders.");
	}

	/**
	 * Every user may list folders.
	 */
	public String approveDirectoryListing(HLServerDispatcher c,String path) {
		return null;
	}

	/**
	 * Lists a folder: one FileListComponent per entry, folders with type
	 * "fldr" and their number of entries as size. Hidden entries and the
	 * side files of split MacFiles are left out; an alias is described by
	 * the file or folder it stands for.
	 */
	public HLProtocol.DataComponent[] obtainDirectoryListing(HLServerDispatcher c,String path) throws IOException {

		File dir=resolveFile(c,path,true,false);
		String[] names=dir.list();
		if(names==null)
			throw new FileNotFoundException("No such folder: "+path);
		Arrays.sort(names);

		Vector list=new Vector();
		for(int i=0;i<names.length;i++) {
			if(names[i].startsWith(".")||isSideFile(dir,names[i]))
				continue;
			File f=followAlias(new File(dir,names[i]));
			if(f.isDirectory()) {
				list.addElement(HLServer.hlp.new FileListComponent(names[i],"fldr","n/a ",countEntries(f)));
			} else if(f.isFile()) {
				MacFile m=createMacFile(f);
				try {
					list.addElement(HLServer.hlp.new FileListComponent(names[i],m.getType(),m.getCreator(),m.getDataFork().size()+m.getResourceFork().size()));
				} finally {
					m.close();
				}
			}
		}

		HLProtocol.DataComponent[] dataComponents=new HLProtocol.DataComponent[list.size()];
		list.copyInto(dataComponents);
		return dataComponents;
	}

	/**
	 * Needs the delete-files or delete-folders privilege.
	 */
	public String approveFileDelete(HLServerDispatcher c,String path,String name) {
		if(isFolder(c,path+':'+name))
			return require(c,DELETE_FOLDER,"You are not allowed to delete folders.");
		return require(c,DELETE_FILE,"You are not allowed to delete files.");
	}

	/**
	 * Needs the download privilege; folders are refused.
	 * @param name the file name after a ':'
	 */
	public String approveFileDownload(HLServerDispatcher c,String path,String name) {
		if(isFolder(c,path+name))
			return "Folders cannot be downloaded as a whole.";
		return require(c,DOWNLOAD_FILE,"You are not allowed to download files.");
	}

	/**
	 * Every user may get file info.
	 */
	public String approveFileGetInfo(HLServerDispatcher c,String path,String name) {
		return null;
	}

	/**
	 * Returns name, type, creator, size, comment and dates of a file or
	 * folder (its partial upload if only that exists).
	 */
	public HLProtocol.FileInfo obtainFileInfo(HLServerDispatcher c,String path,String name) throws IOException {

		MacFile m=resolvePathOrPartial(c,path+':'+name,true,false);
		try {
			HLProtocol.FileInfo info=HLServer.hlp.new FileInfo();
			info.name=m.getFile().getName();
			info.type=m.getType();
			info.creator=m.getCreator();
			info.icon=info.type;
			info.comment=(m.getComment()==null ? "" : m.getComment());
			info.size=(m.getFile().isDirectory() ? countEntries(m.getFile()) : m.getDataFork().size()+m.getResourceFork().size());
			info.created=m.getCreationDate();
			info.modified=m.getModificationDate();
			return info;
		} finally {
			m.close();
		}
	}

	/**
	 * Needs the rename and/or comment privilege for files or folders.
	 */
	public String approveFileSetInfo(HLServerDispatcher c,String path,String name,String newName,String newComment) {
		boolean folder=isFolder(c,path+':'+name);
		String refusal=null;
		if(newName!=null)
			refusal=folder ? require(c,RENAME_FOLDER,"You are not allowed to rename folders.")
					: require(c,RENAME_FILE,"You are not allowed to rename files.");
		if(refusal==null&&newComment!=null)
			refusal=folder ? require(c,SET_FOLDER_COMMENT,"You are not allowed to comment folders.")
					: require(c,SET_FILE_COMMENT,"You are not allowed to comment files.");
		return refusal;
	}

	/**
	 * Needs the move-files or move-folders privilege.
	 */
	public String approveFileMove(HLServerDispatcher c,String source,String target) {
		if(isFolder(c,source))
			return require(c,MOVE_FOLDER,"You are not allowed to move folders.");
		return require(c,MOVE_FILE,"You are not allowed to move files.");
	}

	/**
	 * Needs the upload privilege.
	 * @param name the file name after a ':'
	 */
	public String approveFileUpload(HLServerDispatcher c,String path,String name,boolean resume) {
		return require(c,UPLOAD_FILE,"You are not allowed to upload files.");
	}

	/**
	 * Needs the read-news privilege.
	 */
	public String approveFlatnewsGet(HLServerDispatcher c) {
		return require(c,READ_NEWS,"You are not allowed to read the news.");
	}

	/**
	 * Needs the post-news privilege.
	 */
	public String approveFlatnewsPost(HLServerDispatcher c,String post) {
		return require(c,POST_NEWS,"You are not allowed to post news.");
	}

	/**
	 * Heads a post with its author and time and ends it with a rule.
	 */
	public String formatFlatnewsPost(HLServerDispatcher c,String post) {
		String time;
		synchronized(hls.dateFormatter) {
			time=hls.dateFormatter.format(new Date());
		}
		return "From "+c.nick+" ("+time+"):\r\r"+post+"\r_________________________________________________________\r";
	}

	/**
	 * Needs the send-messages privilege.
	 */
	public String approveMessage(HLServerDispatcher c,int sock,String msg) {
		return require(c,SEND_MESSAGE,"You are not allowed to send messages.");
	}

	/**
	 * Needs the open-chat privilege.
	 */
	public String approvePrivateChatCreate(HLServerDispatcher c,int sock) {
		return require(c,OPEN_CHAT,"You are not allowed to open private chats.");
	}

	/**
	 * Needs the open-chat privilege.
	 */
	public String approvePrivateChatInvite(HLServerDispatcher c,Integer ref,int sock) {
		return require(c,OPEN_CHAT,"You are not allowed to invite to private chats.");
	}

	/**
	 * Every invited user may join.
	 */
	public String approvePrivateChatJoin(HLServerDispatcher c,Integer ref) {
		return null;
	}

	/**
	 * Every member may set the subject.
	 */
	public String approvePrivateChatSubject(HLServerDispatcher c,Integer ref,String subject) {
		return null;
	}

	/**
	 * Always allowed; the dispatcher lets only holders of the any-name privilege change their nick.
	 */
	public String approveUserChange(HLServerDispatcher c,HLProtocol.UserListComponent u) {
		return null;
	}

	/**
	 * Needs the disconnect-users privilege (the red of administrators).
	 */
	public String approveFakeRed(HLServerDispatcher c,int sock) {
		return require(c,DISCONNECT_USER,"You are not allowed to change the color of users.");
	}

	/**
	 * Needs the get-client-info privilege.
	 */
	public String approveUserGetInfo(HLServerDispatcher c,int sock) {
		return require(c,GET_CLIENT_INFO,"You are not allowed to get user info.");
	}

	/**
	 * Needs the disconnect-users privilege.
	 */
	public String approveUserKick(HLServerDispatcher c,int sock,boolean ban) {
		return require(c,DISCONNECT_USER,"You are not allowed to disconnect users.");
	}

	/**
	 * Resolves the path of an entry that may not exist yet (a folder to
	 * create).
	 * @param create true if the entry need not exist
	 */
	public MacFile resolvePath(HLServerDispatcher c,String path,boolean create) throws IOException {
		return resolvePath(c,path,true,false,create);
	}

	/**
	 * Resolves a ':'-separated path under the user's home directory.
	 * @param followAliases true to replace virtual aliases on the way by what they stand for
	 * @param entryItself   true to take the last element as it is, even an alias
	 * @param create        true if the entry need not exist
	 * @throws IOException if the path leaves the home directory, or if the entry does not exist and create is false
	 */
	public MacFile resolvePath(HLServerDispatcher c,String path,boolean followAliases,boolean entryItself,boolean create) throws IOException {
		File f=resolveFile(c,path,followAliases,entryItself);
		if(!create&&!f.exists())
			throw new FileNotFoundException("No such file or folder: "+f.getName());
		return createMacFile(f);
	}

	/**
	 * Resolves the path of an existing entry, or else of the partial
	 * upload (".hpf") of the same name.
	 * @throws IOException if neither exists
	 */
	public MacFile resolvePathOrPartial(HLServerDispatcher c,String path,boolean followAliases,boolean entryItself) throws IOException {
		File f=resolveFile(c,path,followAliases,entryItself);
		if(!f.exists()) {
			File partial=new File(f.getParentFile(),f.getName()+".hpf");
			if(!partial.exists())
				throw new FileNotFoundException("No such file or folder: "+f.getName());
			f=partial;
		}
		return createMacFile(f);
	}

	/**
	 * Returns null if the client holds the privilege, else the refusal.
	 */
	protected String require(HLServerDispatcher c,long privilege,String refusal) {
		return (c.privileges&privilege)==privilege ? null : refusal;
	}

	/**
	 * Returns the user's home directory: the account's, relative to the
	 * server's unless absolute, or the server's.
	 */
	protected File getHomeDirectory(HLServerDispatcher c) {
		if(c.homeDirectory==null)
			return hls.getHomeDirectory();
		File home=new File(c.homeDirectory);
		return home.isAbsolute() ? home : new File(hls.getHomeDirectory(),c.homeDirectory);
	}

	/**
	 * Maps a ':'-separated path to a file under the home directory; empty
	 * elements are skipped, "." and ".." refused.
	 */
	protected File resolveFile(HLServerDispatcher c,String path,boolean followAliases,boolean entryItself) throws IOException {
		File f=getHomeDirectory(c);
		StringTokenizer st=new StringTokenizer(path,":");
		while(st.hasMoreTokens()) {
			String name=st.nextToken();
			if(name.equals(".")||name.equals("..")||name.indexOf('/')!=-1||name.indexOf(File.separatorChar)!=-1)
				throw new IOException("Invalid path: "+path);
			f=new File(f,name);
			if(followAliases&&(st.hasMoreTokens()||!entryItself))
				f=followAlias(f);
		}
		return f;
	}

	/**
	 * Returns what a virtual alias file stands for, or the file itself.
	 */
	protected File followAlias(File f) {
		if(hls.vam!=null&&f.isFile()&&f.getName().endsWith(VirtualAliasManager.getAliasFileExtension())) {
			File target=hls.vam.inquireRealFile(f);
			if(target!=null)
				return target;
		}
		return f;
	}

	/**
	 * Tells if a path names a folder (an alias itself is not a folder).
	 */
	boolean isFolder(HLServerDispatcher c,String path) {
		try {
			return resolveFile(c,path,true,true).isDirectory();
		} catch(IOException e) {
			return false;
		}
	}

	/**
	 * Tells if an entry is the resource fork or Finder information file
	 * that a split MacFile keeps beside its data file.
	 */
	static boolean isSideFile(File dir,String name) {
		return (name.endsWith(".rsrc")||name.endsWith(".info"))&&new File(dir,name.substring(0,name.length()-5)).isFile();
	}

	/**
	 * Returns the number of entries of a folder.
	 */
	static int countEntries(File dir) {
		String[] entries=dir.list();
		return entries==null ? 0 : entries.length;
	}

	/**
	 * Opens a file or folder as a MacFile of the shared files' method.
	 */
	static MacFile createMacFile(File f) throws IOException {
		MacFile m=null;
		try {
			m=MacFile.createMacFile(MAC_FILE_METHOD,f,MacFile.READ_PERM|MacFile.WRITE_PERM);
		} catch(Exception e) {
			throw new IOException("Cannot open "+f.getName()+": "+e);
		}
		if(m==null)
			throw new IOException("Cannot open "+f.getName());
		return m;
	}
}
