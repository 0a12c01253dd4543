package velrerix.hotline;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import velrerix.macfiles.MacFile;
import velrerix.utils.BytesFormat;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.QuickSort;
import velrerix.utils.TextUtils;
import velrerix.utils.TimeFormat;
import velrerix.utils.ToArrayConverters;
import velrerix.utils.vam.VirtualAliasManager;

/**
 * Front-end for the server logic. This is the class you have to 
 * instantiate to create and launch a server.
 */

public class HLServer {

	private HLServerTrackerList trackerList;

	/**
	 * Number of downloads in progress. This information is only 
	 * to feed statistics and should not be used for administrative
	 * or control purposes.
	 */
	public int downloadsInProgress=0;	
	public int uploadsInProgress=0;
	public int downloadsInQueue=0;
	public int uploadsInQueue=0;
	public int downloadCounter=0;
	public int uploadCounter=0;
	public int connectionCounter=0;
	public int connectionPeak=0;
	public long uptime=0;

	/** The protocol is shared by all instances. */
	static HLProtocol hlp;

	static String characterEncoding="ISO-8859-1";
	
	static final short START_SOCKET_COUNT=1;

	int port=5500;
	
	int backlog=10;

	int maximumUsers=1000;
	int maximumProtocolErrors=10;
	int maximumConcurrentDownloads=10;
	int maximumConcurrentUploads=10;
	int maximumDownloadSpots;
	long banSeconds=600;

	InetAddress address=null;

	HLServerAgreement agreement;
	HLServerAccountsTable accountsTable;
	HLServerBanTable banTable;
	HLServerTrackerTable trackerTable;
	HLServerFlatnews flatnews;
	HLServerMonitor hsm;
	String serverName;
	String serverDescription;
	String administratorPassword;
	File homeDirectory;
	File trashDirectory;

	int maximumDownloadsPerUser=1;
	int maximumUploadsPerUser=2;

	int maximumDownloads=10;
	int maximumUploads=20;

	int maximumDownloadQueueSpots=25;
	int maximumUploadQueueSpots=50;

	ServerSocket socket=null;
	ServerSocket transferSocket=null;

	Vector clients=null;

	boolean serverIsRunning=false;
	short[] socketInUse=null;
	short socketCounter=START_SOCKET_COUNT;

	HLServerListener hsl;
	HLServerPolicy hsp;
	boolean hslSet=false;
	boolean hspSet=false;

	HLTransferServer transferServer=null;

	Random randomGenerator;
	RealmTable realmTable;
	TransferQueue transferQueue;
	VirtualAliasManager vam;
	boolean isTrashDirActive;
	SimpleDateFormat dateFormatter;

	public HLServer() {

		hlp=new HLProtocol();
		hsl=new HLServerAdapter();
		createDefaultObjects();
	}

	/**
	 * Creates a new server with the specified character encoding for 
	 * strings.
	 * @param encoding a supported encoding
	 * @see HLServer#getEncoding
	 */
	public HLServer(String encoding) {
		this();
		setEncoding(encoding);
	}

	public HLServer(HLProtocol hlp) {

		hsl=new HLServerAdapter();
		createDefaultObjects();
		// hlp is static, so this replaces the protocol for all instances.
		HLServer.hlp=hlp;
	}

	public void createDefaultObjects() {

		this.clients=new Vector();

		this.hsp=new HLServerPolicy(this);

		this.agreement=new HLServerAgreement(this);
		this.accountsTable=new HLServerAccountsTable(this);
		this.banTable=new HLServerBanTable(this);
		this.trackerList=new HLServerTrackerList(this);
		this.flatnews=new HLServerFlatnews(this);
		this.realmTable=new RealmTable(this);
		this.transferQueue=new TransferQueue(this);

		this.serverName="VelreRix";
		this.serverDescription="VelreRix advanced server.";

		this.homeDirectory=new File(System.getProperty("user.dir"));
		this.trashDirectory=new File(System.getProperty("java.io.tmpdir"));

		this.randomGenerator=new SecureRandom();
		this.administratorPassword=null;

		this.dateFormatter=new SimpleDateFormat("HH:mm");
	}

	/**
	 * Sets a new character encoding for strings.
	 */
	public void setEncoding(String encoding) {

		if(encoding!=null) {
			// characterEncoding is static, so this changes the encoding for every HLServer in the
			// same JVM, as well as for the shared protocol. A null encoding is ignored.
			characterEncoding=encoding;
			HLServer.hlp.setEncoding(encoding);
		}
	}

	/**
	 * Returns the the character encoding used for strings. 
	 */
	public String getEncoding() {
		return characterEncoding;
	}

	/**
	 * Sets the system handling the virtual aliases.
	 */
	public void setAliasSystem(VirtualAliasManager vam) {

		if(vam!=null)
			this.vam=vam;
	}

	public void setServerName(String newName) {

		if(newName==null)
			throw new IllegalArgumentException("newName == null");

		this.serverName=newName;
	}

	/**
	 * Returns the vanity name of this server.
	 */
	public String getServerName() {
		return serverName;
	}

	public void setServerDescription(String newDescription) {

		if(newDescription==null)
			throw new IllegalArgumentException("newDescription == null");

		this.serverDescription=newDescription;
	}

	/**
	 * Returns the detailed, possibly multi-line description of
	 * this server.
	 */
	public String getServerDescription() {
		return serverDescription;
	}

	public void setHomeDirectory(File newRoot) {

		if(newRoot==null)
			throw new IllegalArgumentException("newRoot == null");
		if(!newRoot.exists())
			throw new IllegalArgumentException(newRoot + " does not exist");
		if(!newRoot.isDirectory())
			throw new IllegalArgumentException(newRoot + " is not a directory");

		this.homeDirectory=newRoot;
	}

	/**
	 * Returns the home directory of this server.
	 */
	public File getHomeDirectory() {
		return homeDirectory;
	}

	public void setTrashDirectory(File newRoot) {

		if(newRoot==null)
			throw new IllegalArgumentException("newRoot == null");
		if(!newRoot.exists())
			throw new IllegalArgumentException(newRoot + " does not exist");
		if(!newRoot.isDirectory())
			throw new IllegalArgumentException(newRoot + " is not a directory");

		this.trashDirectory=newRoot;
	}
	
	public void setTrashDirectoryActivation(boolean state) {
		isTrashDirActive=state;
	}
	
	public boolean isTrashDirectoryActive() {
		return isTrashDirActive;
	}
	
	public File getTrashDirectory() {
		return trashDirectory;
	}
	
	/**
	 * Posts a new flatnews, and broadcast this event.
	 * @param newPost new news to add at the beginning of the 
	 *                flatnews
	 */
	public void postFlatnews(String newPost) {
		
		try {
			if(newPost==null)
				throw new IllegalArgumentException("newPost == null");
			
			// The new post goes in front of the existing text, so the newest news comes first;
			// only the new post is broadcast, and only to Public.
			String oldNews=flatnews.get();
			flatnews.set(newPost + oldNews);
			HLProtocol.DataComponent[] dataComponents={
					hlp.new DataComponent((short)101,newPost.getBytes(characterEncoding))};
			realmTable.broadcastPacket(hlp.new Packet(102,0,dataComponents));
		} catch(UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
	}

	/**
	 * Replaces the Flatnews associated with this Server with 
	 * the specified Flatnews.
	 */
	public void setFlatnews(HLServerFlatnews newFlatnews) {

		if(newFlatnews!=null)
			this.flatnews=newFlatnews;
		else
			throw new IllegalArgumentException("newFlatnews == null");
	}

	/**
	 * Returns the Flatnews associated with this server.
	 */
	public HLServerFlatnews getFlatnews() {
		return flatnews;
	}

	/**
	 * Replaces the accounts table associated with this Server with 
	 * the specified accounts table.
	 */
	public void setAccountsTable(HLServerAccountsTable newAccounts) {

		if(newAccounts!=null)
			this.accountsTable=newAccounts;
		else
			throw new IllegalArgumentException("newAccounts == null");
	}

	/**
	 * Returns the user account associated with this server.
	 */
	public HLServerAccountsTable getAccountsTable() {
		return accountsTable;
	}

	/**
	 * Returns the BanTable associated with this server.
	 */
	public HLServerBanTable getBanTable() {
		return banTable;
	}

	/**
	 * Changes the current BanTable.
	 */
	public void setBanTable(HLServerBanTable newBanTable) {

		if(newBanTable!=null)
			this.banTable=newBanTable;
		else
			throw new IllegalArgumentException("newBanTable == null");
	}

	/**
	 * Returns the tracker associated with this server.
	 */
	public HLServerTrackerTable getTrackerTable() {
		return trackerTable;
	}

	/**
	 * Changes the current TrackerTable.
	 * @throws IllegalArgumentException if 'newTrackerTable' is null.
	 */
	public void setTrackerTable(HLServerTrackerTable newTrackerTable) {

		if(newTrackerTable!=null)
			this.trackerTable=newTrackerTable;
		else
			throw new IllegalArgumentException("newTrackerTable == null");
	}

	/**
	 * Sets a new TrackerList for this server.
	 */
	public void setTrackerList(HLServerTrackerList newList) {

		if(newList!=null)
			this.trackerList=newList;
	}

	/**
	 * Returns the list of trackers known by this server.
	 */
	public HLServerTrackerList getTrackerList() {
		return this.trackerList;
	}

	/**
	 * Sets the HLServerPolicy object for this server.
	 * @throws RuntimeException if called twice.
	 * @throws IllegalArgumentException if 'p' is null.
	 */
	public void setHLServerPolicy(HLServerPolicy p) {

		if(hspSet) {
			throw new RuntimeException("attempt to call setHLServerPolicy twice");
		}

		if(p!=null) {
			hspSet=true;
			hsp=p;
			return;
		}

		throw new IllegalArgumentException("p == null");
	}

	/**
	 * Return the default HL server policy for method call delegation.
	 */
	public HLServerPolicy getHLServerPolicy() {
		return hsp;
	}

	/**
	 * Return the protocol.
	 */
	public HLProtocol getHLProtocol() {
		return hlp;
	}

	/**
	 * Sets the listener for this HLServer. The default listener can be replaced
	 * only once; further attempts throw a RuntimeException.
	 */
	public void setHLServerListener(HLServerListener l) {

		if(hslSet) {
			throw new RuntimeException("attempt to call setHLServerListener twice");
		}

		if(l!=null) {
			hslSet=true;
			hsl=l;
		} else {
			throw new IllegalArgumentException("l == null");
		}
	}

	/**
	 * Sets the administrator password.
	 * @param pw the clear password or null to delete.
	 */
	public void setAdministratorPassword(String pw) {
		administratorPassword=pw;
	}

	public void setMaximumProtocolErrors(int newMaximumProtocolErrors) {
		maximumProtocolErrors=newMaximumProtocolErrors;
	}

	public int getMaximumProtocolErrors() {
		return maximumProtocolErrors;
	}

	/**
	 * @param newMaximumUsers between 1 and 31999 inclusive
	 * @see HLServer#getMaximumUsers
	 */
	public void setMaximumUsers(int newMaximumUsers) {

		// Socket IDs are shorts kept below 32000, so the limit is 1..31999.
		if(newMaximumUsers>0&&newMaximumUsers<32000)
			this.maximumUsers=newMaximumUsers;
		else
			throw new IllegalArgumentException("maximum users must be 0 ... 32000 exclusive");
	}

	/**
	 * Returns the maximum number of concurrent connections for this server.
	 * It is important to note that the socket limit is 32,000 and that this
	 * limit cannot be raised.
	 * @see HLServer#setMaximumUsers
	 */
	public int getMaximumUsers() {
		return maximumUsers;
	}

	/**
	 * Sets the maximum absolute value for the number of downloads initiated
	 * simultaneously by users for this server.
	 * @param newMaximumDownloads new maximum number of concurrent downloads
	 */
	public void setMaximumDownloads(int newMaximumDownloads) {
		maximumDownloads=newMaximumDownloads;
	}

	/**
	 * Returns the maximum absolute value for the number of downloads 
	 * initiated simultaneously by users for this server.
	 */
	public int getMaximumDownloads() {
		return maximumDownloads;
	}

	/**
	 * Sets the maximum number of simultaneous downloads allowed for 
	 * an individual user.
	 * @param newMaxDownloadsPerUser authorized number of downloads per user
	 * @see HLServer#getMaximumDownloadsPerUser
	 */
	public void setMaximumDownloadsPerUser(int newMaxDownloadsPerUser) {
		maximumDownloadsPerUser=newMaxDownloadsPerUser;
	}

	/**
	 * Returns the maximum number of downloads a user is authorized
	 * to initiate.
	 * @see HLServer#setMaximumDownloadsPerUser
	 */
	public int getMaximumDownloadsPerUser() {
		return maximumDownloadsPerUser;
	}

	/**
	 * Sets the maximum number of download queue spots.
	 * Once the maximum number of connections has been reached, 
	 * users or clients attempting to execute a download request
	 * are placed in the download queue.
	 * @param newDLQSpots the number of spots available in the 
	 *                     download queue for this server.
	 * @see HLServer#getMaximumDownloadQueueSpots
	 */
	public void setMaximumDownloadQueueSpots(int newDLQSpots) {
		maximumDownloadQueueSpots=newDLQSpots;
	}

	/**
	 * Returns the maximum number of download queue spots.
	 * <p>Once the maximum number of connections has been reached, 
	 * users or clients attempting to execute a download request
	 * are placed in the download queue.</p>
	 * @return the number of spots available in the
	 *         download queue for this server.
	 * @see HLServer#setMaximumDownloadQueueSpots
	 */
	public int getMaximumDownloadQueueSpots() {
		return maximumDownloadQueueSpots;
	}

	/**
	 * Sets the maximum absolute value for the number of uploads 
	 * initiated simultaneously by users for this server.
	 * @param newMaximumUploads new maximum number of concurrent uploads
	 * @see HLServer#getMaximumUploads
	 */
	public void setMaximumUploads(int newMaximumUploads) {
		maximumUploads=newMaximumUploads;
	}

	/**
	 * Get the maximum absolute value for the number of uploads 
	 * initiated simultaneously by users for this server.
	 * @see HLServer#setMaximumUploads
	 * @return the maximum number of uploads for this server
	 */
	public int getMaximumUploads() {
		return maximumUploads;
	}

	/**
	 * Sets the maximum number of simultaneous uploads allowed for 
	 * an individual user.
	 * @param newMaxUploadsPerUser authorized number of uploads per user
	 * @see HLServer#getMaximumUploadsPerUser
	 */
	public void setMaximumUploadsPerUser(int newMaxUploadsPerUser) {
		maximumUploadsPerUser=newMaxUploadsPerUser;
	}

	/**
	 * Returns the maximum number of uploads a user is authorized
	 * to initiate.
	 * @see HLServer#setMaximumUploadsPerUser
	 */
	public int getMaximumUploadsPerUser() {
		return maximumUploadsPerUser;
	}

	/**
	 * Sets the maximum number of upload queue spots.
	 * Once the maximum number of connections has been reached, 
	 * users or clients attempting to execute an upload request
	 * are placed in the upload queue.
	 * @param newULQSpots the number of spots available in the
	 *                    upload queue for this server.
	 * @see HLServer#getUploadQueueSpots
	 */
	public void setMaximumUploadQueueSpots(int newULQSpots) {
		maximumUploadQueueSpots=newULQSpots;
	}

	/**
	 * Returns the maximum number of upload queue spots.
	 * Once the maximum number of connections has been reached, 
	 * users or clients attempting to execute an upload request
	 * are placed in the upload queue.
	 * @return the number of spots available in the 
	 *         upload queue for this server.
	 * @see HLServer#setMaximumUploadQueueSpots
	 */
	public int getUploadQueueSpots() {
		return maximumUploadQueueSpots;
	}

	/**
	 * Get the duration for banning a user at opposition to 
	 * the kickUser method. Banning a user will time the user 
	 * out during the specified amount of seconds.
	 * @return number of seconds, 0 for permanent ban
	 * @see HLServer#setBanSeconds
	 */
	public long getBanSeconds() {
		return banSeconds;
	}

	/**
	 * Sets the number of seconds for banning a user for which
	 * kickUser is called. Banning a user will time the user out
	 * during the specified amount of seconds. The amount of time 
	 * starts the moment the user is kicked and ban forced.
	 * Set the number of seconds to 0 for permanent ban.
	 * @param seconds the number of seconds for ban starting from 
	 *                the moment kickUser is issued, 0 for permanent
	 *                ban
	 * @see HLServer#getBanSeconds
	 */
	public void setBanSeconds(long seconds) {
		banSeconds=seconds;
	}

	/**
	 * Sets the port this server will listen to. By default this is 5500.
	 * @param newPort the TCP port number
	 */
	public void setPort(int newPort) {

		// Port 0 is accepted here.
		if(newPort>=0)
			this.port=newPort;
		else
			throw new IllegalArgumentException("port must be positive");
	}

	/**
	 * Returns the port this Server listens to.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the address this server listens to. A null address is
	 * equivalent to all addresses.
	 */
	public void setAddress(InetAddress newAddress) {
		this.address=newAddress;
	}

	/**
	 * Returns the InetAddress this server listens to.
	 */
	public InetAddress getAddress() {
		return address;
	}

	/**
	 * Sets a new server agreement. The server uses this agreement
	 * to send the agreement to newly connected clients/users.
	 */
	public void setAgreement(HLServerAgreement newAgreement) {
		agreement=newAgreement;
	}

	/**
	 * Returns the current agreement.
	 */
	public HLServerAgreement getAgreement() {
		return agreement;
	}

	/**
	 * Indicates if the server is running or not.
	 * @return true if the server is currently running, false otherwise.
	 */
	public boolean isServerRunning() {
		return serverIsRunning;
	}

	/**
	 * Shuts this server down. Broadcasts the specified shutdown
	 * message to all clients, then closes the sockets and disconnects
	 * all clients attached to this server.
	 * @param message the message to broadcast when shutting down; 
	 *                no message broadcasted if null
	 */
	public void shutdown(String message) {

		log("Server shutting down"+(message==null?"":": "+message));

		// The message is broadcast first, while clients are still connected.
		if(message!=null) {
			try {
				HLProtocol.DataComponent[] dataComponents=new HLProtocol.DataComponent[1];
				dataComponents[0]=hlp.new DataComponent((short)101,message.getBytes(characterEncoding));
				getRealmTable().broadcastPacket(hlp.new Packet(104,0,dataComponents));
			} catch(UnsupportedEncodingException uee) {
				uee.printStackTrace();
			}
		}

		// The flag is cleared before the server socket is closed, so when accept() fails in
		// listen() the loop does not go round again.
		serverIsRunning=false;

		try {
			if(socket!=null) {
				socket.close();
				socket=null;
			}
		} catch(Exception e) {}

		try {
			if(transferSocket!=null) {
				transferSocket.close();
				transferSocket=null;
			}
		} catch(IOException e) {}

		try {
			if(hsm!=null) {
				hsm.interrupt();
				hsm.join();
				hsm=null;
			}
		} catch(InterruptedException e) {
			DebuggerOutput.stackTrace(e);
		}

		if(transferServer!=null) {
			try {
				transferServer.interrupt();
				DebuggerOutput.debug("joining transfer server");
				transferServer.join();
			} catch(InterruptedException e) {}
		}

		// This is a snapshot copy, so dispatchers that remove themselves while disconnecting do
		// not disturb this loop.
		HLServerDispatcher[] clients=getClients();

		for(int i=0;i<clients.length;i++) {

			HLServerDispatcher hsd=clients[i];
			DebuggerOutput.debug("SHUTDOWN: Killing dispatcher "+hsd);
			hsd.disconnect();

			// A dispatcher that runs this shutdown itself (an accounts reload) cannot wait for itself.
			if(hsd==Thread.currentThread()) continue;
			try {
				DebuggerOutput.debug("SHUTDOWN: Waiting for dispatcher to die ... "+hsd);
				hsd.join();
			} catch(InterruptedException e) {}
		}

		log("Server shut down complete.");
	}

	synchronized void prepareListen() throws Exception {

		uptime=System.currentTimeMillis();
		connectionCounter=0;
		connectionPeak=0;
		uploadCounter=0;
		downloadCounter=0;
		socketCounter=START_SOCKET_COUNT;
		clients.clear();
		realmTable.reset();
		hsl.serverStandby();
		// The table is sized from maximumUsers at start time, so setMaximumUsers() only takes
		// effect on the next listen(). A value of -1 marks a free slot.
		socketInUse=new short[maximumUsers];
		for(int i=0;i<socketInUse.length;i++) socketInUse[i]=-1;

		// All counters, the client list, the realms and socketInUse are reset before this check,
		// so calling listen() on a running server still wipes that state; only the socket binding
		// is skipped.
		if(serverIsRunning) return;

		socket=new ServerSocket(port,backlog,address);
		// The transfer listener always binds the next port, e.g. 5500 for clients and 5501 for
		// transfers, on the same address.
		transferSocket=new ServerSocket(port+1,backlog,address);
		serverIsRunning=true;
		log("Server listening on "+(address==null?"all interfaces":address.toString())+", port "+port+" (+2), "+maximumUsers+" maximum users.");
		log("Home directory "+homeDirectory);
		log("Max.          uploads /          downloads: "+TextUtils.prepadCharacter(new Integer(maximumUploads).toString(),3,' ')+" / "+TextUtils.prepadCharacter(new Integer(maximumDownloads).toString(),3,' '));
		log("Max. uploads per user / downloads per user: "+TextUtils.prepadCharacter(new Integer(maximumUploadsPerUser).toString(),3,' ')+" / "+TextUtils.prepadCharacter(new Integer(maximumDownloadsPerUser).toString(),3,' '));
		log("Max.     upload queue /     download queue: "+TextUtils.prepadCharacter(new Integer(maximumUploadQueueSpots).toString(),3,' ')+" / "+TextUtils.prepadCharacter(new Integer(maximumDownloadQueueSpots).toString(),3,' '));
		
		// This runs on the AWT event thread, so serverReady() and the creation of HLTransferServer
		// and HLServerMonitor happen there, not on the thread calling listen().
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {

				hsl.serverReady();
				transferServer=new HLTransferServer(HLServer.this,transferSocket);
				hsm=new HLServerMonitor(HLServer.this);
				synchronized(HLServer.this) {	
					HLServer.this.notify();
				}
			}
		});

		try {
			// wait() releases this monitor, which lets the queued Runnable enter
			// synchronized(HLServer.this) and call notify(). Because the Runnable cannot take the
			// lock before wait() releases it, the notification cannot be lost, and listen() only
			// starts accepting after the transfer server and monitor threads exist.
			wait();
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Starts listening to our port and accepts client connections
	 * until the server is shut down.
	 */
	public void listen() throws Exception {

		Socket client=null;

		try {
			
			prepareListen();

			while(serverIsRunning)
			{			
				try {
					client=null;	
					// Closing the server socket makes accept() throw SocketException, which ends
					// listen(). An InterruptedIOException only restarts the loop.
					client=socket.accept();
	
					// Bans are expired before the lookup, so an address whose ban time has passed
					// is let back in.
					banTable.expire();
	
					if(banTable.contains(client.getInetAddress())) {
						log("Client "+client.getInetAddress().toString()+" is on bantable, disconnecting.");
						try {
							client.close();
						} catch(IOException e) {}
						continue;
					}
					HLServerDispatcher hsd=new HLServerDispatcher(this,client);
					synchronized(clients) {
	
						connectionCounter++;
						clients.addElement(hsd);
	
						if(clients.size()>connectionPeak) {
							connectionPeak=clients.size();
						}
					}
	
					hsd.start();
	
				} catch(SecurityException se) {
	
					if(client!=null) {
						try {
							client.close();
						} catch(IOException ioe) {}
					}
	
					log(se.getMessage()+" Disconnected.");
				} catch(InterruptedIOException e) {}	
			}
		} catch(SocketException se) {
			DebuggerOutput.debug("HLServer.listen(): "+se.getMessage());
		}
	}

	/**
	 * Returns the list of dispatchers handling connected clients.
	 * @return an array of HLServerDispatcher objects, one per connected client
	 */
	public HLServerDispatcher[] getClients() {
		HLServerDispatcher[] clientArray;
		// The copy is made under the clients lock; callers then iterate without holding it.
		synchronized(clients) {
			clientArray=new HLServerDispatcher[clients.size()];
			clients.copyInto(clientArray);
		}
		return clientArray;
	}
	
	public void changeUserExcept(HLServerDispatcher client,short sock,String nick,short icon,short color) {
		try {
			// The user's own socket ID is passed as the exception, so the changed user is not sent
			// its own notice.
			changeUser(client,sock,nick,icon,color,"Public",301,sock);
		} catch(InvalidRealmException e) {}
	}

	public void changeUser(HLServerDispatcher client,short sock,String nick,short icon,short color) {
		try {
			changeUser(client,sock,nick,icon,color,"Public",301,-1);
		} catch(InvalidRealmException e) {}
	}

	/**
	 * Changes user data and notifies all connected clients.
	 * @param client     client dispatcher
	 * @param sock       socket ID
	 * @param nick       new user nick
	 * @param icon       new user icon ID
	 * @param color      new user color
	 * @param refObject  the reference for the packet: a realm, or "Public".
	 * @param type       the packet ID type corresponding to this reference
	 * @param exceptSock a user that should not receive this packet
	 */
	public void changeUser(HLServerDispatcher client,short sock,String nick,short icon,short color,Object refObject,int type,int exceptSock) throws InvalidRealmException {

		if(client!=null&&nick!=null)	{

			HLProtocol.DataComponent[] dataComponents;

			// The fields are written under userStateLock so that readers such as getUserInfo() see
			// nick, icon, color and sock from the same change.
			synchronized(client.userStateLock) {	
				client.color=color;
				client.sock=sock;
				client.icon=icon;
				client.nick=nick;
				// For Public the packet has four fields. Any other reference must be an Integer
				// realm key, which adds a fifth field carrying that key.
				dataComponents=new HLProtocol.DataComponent[refObject.toString().equals("Public") ? 4 : 5];
				dataComponents[0]=hlp.new DataComponent((short)103,ToArrayConverters.shortToByteArray(sock));
				dataComponents[1]=hlp.new DataComponent((short)104,ToArrayConverters.shortToByteArray(icon));
				dataComponents[2]=hlp.new DataComponent((short)112,ToArrayConverters.shortToByteArray(color));
				try {
					dataComponents[3]=hlp.new DataComponent((short)102,nick.getBytes(characterEncoding));
				} catch(UnsupportedEncodingException uee) {
					uee.printStackTrace();
				}
				if(!refObject.toString().equals("Public")) {
					dataComponents[4]=hlp.new DataComponent((short)114,ToArrayConverters.intToByteArray(((Integer)refObject).intValue()));
				}
			}

			realmTable.broadcastPacketExcept(refObject,hlp.new Packet(type,0,dataComponents),exceptSock);

			log(client.client.getInetAddress(),"now known as "+nick);
		} else throw new IllegalArgumentException("null argument");
	}

	/*
	 * Toggles between normal color and red color.
	 * @param sock the administrated user's socket ID
	 */
	public boolean fakeRed(int sock) {

		HLServerDispatcher client=resolveSocketID(sock);

		if(client==null) 
			return false;

		// Any color other than 2 becomes 2, so repeated calls toggle between 2 and 0.
		if(client.color==2)
			client.color=0;
		else
			client.color=2;


		changeUser(client,(short)sock,client.nick,client.icon,client.color);

		return true;
	}

	/*	
	 * No-op operation.
	 * @param sock the administrator's socket ID 
	 */
	public boolean broadcast(int sock) {

		HLServerDispatcher client=resolveSocketID(sock);

		if(client==null)
			return false;
		return true;
	}

	/**
	 * Returns some user info in a single string. The string has multiple lines. 
	 * Elements retrieved are identifiers, login, version, address and transfers.
	 * @param sock the administrator's socket ID 
	 */
	public String getUserInfo(int sock) {

		HLServerDispatcher client=resolveSocketID(sock);
		// Unknown users give null, while out-of-range IDs throw from resolveSocketID().
		if(client==null) return null;
		String info;

		String lSep=System.getProperty("line.separator");
		synchronized(client.userStateLock) {
			info="Nick:      "+client.nick+lSep+
			"Login:     "+client.login+lSep+
			"Version:   "+client.clientversion+lSep+
			"Color:     "+client.color+lSep+
			"Address:   "+client.client.getInetAddress().getHostAddress()+lSep+
			"HostName:  "+client.client.getInetAddress().getHostName()+lSep+
			"Since:     "+new Date(client.firstTransmissionTime)+lSep+
			"Elapsed:   "+TimeFormat.howMuchTime((System.currentTimeMillis()-client.firstTransmissionTime)/1000)+lSep+
			lSep;
		}
		String uploadsInProgress="";
		String downloadsInProgress="";
		String uploadsInQueue="";
		String downloadsInQueue="";

		Enumeration en=getTransferRequests();
		while(en.hasMoreElements()) {
			TransferRequest tr=(TransferRequest)en.nextElement();
			if(tr.client.sock==sock) {
				if(tr.queuePosition==0) {
					String inProgress;
					if(!tr.lock) {
						inProgress=" waiting ...     ";
					} else {
						inProgress=TextUtils.prepad(BytesFormat.format(tr.totalSize),7)+" (";
						// For example, progressDone 512 of totalSize 2048 gives 25, padded to two
						// characters.
						if(tr.progressDone>0)
							inProgress+=TextUtils.prepad(""+(int)(100.0*((double)tr.progressDone/(double)tr.totalSize)),2);
						else
							inProgress+="  0";
						inProgress+="%)  ";
					}
					inProgress+=tr.local.getFile().getName()+lSep;
					if(tr.type==TransferRequest.FILE_UPLOAD)
						uploadsInProgress+=inProgress;
					else
						downloadsInProgress+=inProgress;
				} else {
					// The position is zero-padded to two digits, e.g. 3 becomes "#03".
					String inQueue=
						"#"+TextUtils.prepadCharacter(new Integer(tr.queuePosition).toString(),2,'0')+
						"  "+
						tr.local.getFile().getName()+lSep;
					if(tr.type==TransferRequest.FILE_UPLOAD)
						uploadsInQueue+=inQueue;
					else
						downloadsInQueue+=inQueue;
				}
			}
		}

		info+="--- Downloads in progress"+lSep+lSep+downloadsInProgress+lSep;
		info+="--- Uploads in progress"+lSep+lSep+uploadsInProgress+lSep;
		info+="--- Downloads in queue"+lSep+lSep+downloadsInQueue+lSep;
		info+="--- Uploads in queue"+lSep+lSep+uploadsInQueue;

		return info;
	}

	/**
	 * Attempts to kick out a user.
	 * @param sock the user socket ID
	 * @param ban if true, ban the user
	 */
	public boolean kickUser(int sock,boolean ban) {

		// IDs outside 1..31999 throw. A valid but unknown ID, or a user holding the protection
		// bit, returns false.
		if(sock>=1&&sock<32000) {

			HLServerDispatcher[] clients=getClients();

			for(int i=0;i<clients.length;i++) {

				if(clients[i].getUser().sock==sock) {

					// users holding the "cannot be disconnected" privilege are left alone
					if((clients[i].privileges&0x10000L)!=0x10000L) {

						if(ban) {

							// A stored 0 marks a permanent ban; otherwise the entry holds an
							// absolute expiry in seconds. For example, at 1,000,000 s with
							// banSeconds 600, the stored value is 1,000,600.
							if(banSeconds==0) {
								banTable.put(clients[i].client.getInetAddress(),0L);
							} else {
								banTable.put(clients[i].client.getInetAddress(),banSeconds+System.currentTimeMillis()/1000);
							}
						}

						clients[i].disconnect();
						return true;
					}

					return false;
				}
			}
		} else throw new IllegalArgumentException("socket ID "+sock+" is out of range");

		return false;
	}

	/**
	 * Sends a private message to a client, originating from another client.
	 * The source client will not receive any packet to mark the confirmation
	 * of this exchange.
	 * @param source the source client
	 * @param sock   the destination client
	 * @param msg    the message to send
	 */
	public boolean sendPrivateMessage(HLServerDispatcher source,int sock,String msg) {

		// Null arguments or a non-positive ID throw. An unknown destination or an encoding failure
		// returns false.
		if(msg!=null&&source!=null&&sock>0) {

			HLServerDispatcher client=resolveSocketID(sock);

			if(client!=null) {

				HLProtocol.UserListComponent sender=source.getUser();

				try{
					HLProtocol.DataComponent[] dataComponents={
							hlp.new DataComponent((short)101,msg.getBytes(characterEncoding)),
							hlp.new DataComponent((short)103,ToArrayConverters.intToByteArray(sender.sock)),
							hlp.new DataComponent((short)102,sender.nick.getBytes(characterEncoding))};
					client.send(hlp.new Packet(104,0,dataComponents));
					return true;
				} catch(UnsupportedEncodingException uee) {
					uee.printStackTrace();
				}
			}
		} else throw new IllegalArgumentException("incorrect parameter");

		return false;
	}

	public TransferQueue getTransferQueue() {
		return transferQueue;
	}

	public Enumeration getTransferRequests() {
		return transferQueue.getTransferRequests();
	}

	/**
	 * Broadcasts a text message to all the users on this server.
	 * @param msg the message to broadcast
	 */
	public void broadcastAdministratorMessage(String msg) {
		HLProtocol.DataComponent[] dataComponents=new HLProtocol.DataComponent[1];
		try {
			dataComponents[0]=hlp.new DataComponent((short)101,msg.getBytes(characterEncoding));
			getRealmTable().broadcastPacket(hlp.new Packet(104,0,dataComponents));
		} catch(UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
	}

	/**
	 * Logs a message with the IP address as part of the line, 
	 * to show whom this message is about.
	 * @param msg message to log
	 */
	public void log(InetAddress address,String msg) {
		log("["+TextUtils.prepad(address.getHostAddress(),14)+"] "+msg);
	}

	/**
	 * Logs a message through the server listener.
	 * @param msg message to log
	 */
	public void log(String msg) {
		hsl.logLine(msg);
	}

	protected void removeClient(HLServerDispatcher client) {

		synchronized(clients) {
			// Removing from the list first means resolveSocketID() no longer finds this client, so
			// later broadcasts skip it.
			clients.removeElement(client);
		}

		// Transfers are stopped before the socket ID is released, while the dispatcher still
		// matches tr.client.
		transferQueue.stopTransfersForClient(client);
		HLProtocol.UserListComponent user=client.getUser();

		// sock stays -1 until an ID is allocated, so connections that never got one neither
		// release an ID nor fire userLeft().
		if(user.sock!=-1) {
			releaseSocketID(user.sock);
			hsl.userLeft(client);
		}
	}

	protected short allocateSocketID() throws OutOfSocketIDsException {

		short n_position,m_position;
		short availableSocket=-1;

		synchronized(clients)  {

			// This is only a coarse guard; the real limit is the socketInUse table filling up,
			// which is checked below.
			if(clients.size()>maximumUsers)
				throw new OutOfSocketIDsException("too many connected users");
		}

		DebuggerOutput.debug("HLServer.allocateSocketID: starting ...");

		DebuggerOutput.debug("HLServer.allocateSocketID: sorting ...");
		synchronized(socketInUse) {

			// Sorting moves every free slot (-1) to the front, since valid IDs are 1..31999. If
			// socketInUse[0] is still not -1 after sorting, every slot is taken and the method
			// falls through to OutOfSocketIDsException.
			QuickSort.sort(socketInUse,0,socketInUse.length-1);
			DebuggerOutput.debug("HLServer.allocateSocketID: sorted.");

			if(socketInUse[0]==-1) {

				int i=0;
				for(i=0;i<socketInUse.length&&socketInUse[i]==-1;i++);
				// Every slot is free, so the current counter value is used as-is.
				if(i==socketInUse.length) {
					socketInUse[0]=socketCounter;
				} else {
					// Slots i.. hold the used IDs in ascending order: probe upwards from the
					// counter, wrapping to 1, until an unused ID is found.
					while(Arrays.binarySearch(socketInUse,i,socketInUse.length,socketCounter)>=0)
						if(++socketCounter>=32000) socketCounter=START_SOCKET_COUNT;
					socketInUse[0]=socketCounter;
				}

				// The counter wraps from 31999 back to 1, so IDs stay in the short range that
				// Realm.addUser accepts and are reused over time.
				socketCounter++;
				if(socketCounter>=32000) socketCounter=START_SOCKET_COUNT;

				// Every new ID joins the Public realm. releaseSocketID() undoes this through
				// realmTable.removeUser().
				realmTable.addUser("Public",socketInUse[0]);

				return socketInUse[0];
			}
		}

		throw new OutOfSocketIDsException("maximum number of sockets already in use: "+maximumUsers);
	}

	protected void releaseSocketID(int sock) {

		if(sock>=1&&sock<32000) {
			synchronized(socketInUse) {
				for(int i=0;i<socketInUse.length;i++) {
					if(socketInUse[i]==sock)  {

						// Leaving the realms also broadcasts the departure to Public. An ID that
						// is in range but not in use is silently ignored.
						realmTable.removeUser(sock);
						socketInUse[i]=-1;
						return;
					}
				}
			}
		} else throw new IllegalArgumentException("socket ID "+sock+" is out of range");
	}

	String getAdministratorPassword() {
		return administratorPassword;
	}

	/**
	 * Returns null for an unknown ID and throws for IDs outside 1..31999.
	 */
	HLServerDispatcher resolveSocketID(int sock) {

		if(sock>=1&&sock<32000) {
			synchronized(clients) {
				Enumeration en=clients.elements();
				HLServerDispatcher client;
				while(en.hasMoreElements()) {
					client=(HLServerDispatcher)en.nextElement();
					if(client.sock==sock)
						return client;
				}
			}
		} else throw new IllegalArgumentException("socket ID "+sock+" is out of range");

		return null;
	}

	RealmTable getRealmTable() {
		return realmTable;
	}

	public class TransferQueue {

		Vector requests;
		Vector downloadQueueSpots;
		Vector uploadQueueSpots;
		HLServer hls;

		TransferQueue(HLServer h) {
			this.hls=h;
			requests=new Vector();
			downloadQueueSpots=new Vector();
			uploadQueueSpots=new Vector();
		}

		/**
		 * Marks this TransferRequest as cancelled, removes it from the queue, 
		 * broadcasts the changes to the queue if any, and stop the progress.
		 * <p>The associated transfer thread, if any, is disconnected.</p>
		 * @param ref the transaction ID denominating a transfer request
		 */
		public synchronized void destroy(int ref) {

			Enumeration en=requests.elements();
			TransferRequest tr;
			while(en.hasMoreElements()) {
				tr=(TransferRequest)en.nextElement();
				DebuggerOutput.debug("TransferQueue.destroy: looking for "+ref+" in "+tr);
				if(tr.ref==ref) {
					DebuggerOutput.debug("TransferQueue.destroy: destroying "+tr.local.toString());

					Vector queueSpots;

					if(tr.type==TransferRequest.FILE_UPLOAD) {
						queueSpots=uploadQueueSpots;

						if(tr.queuePosition==0) {
							hls.uploadsInProgress--;
							tr.client.uploadsInProgress--;
							hls.hsl.transferProgressStop(tr);
						} else {
							hls.uploadsInQueue--;
							tr.client.uploadsInQueue--;
							hls.hsl.transferQueueStop(tr);
						}
					} else {
						queueSpots=downloadQueueSpots;
						if(tr.queuePosition==0) {
							hls.downloadsInProgress--;
							tr.client.downloadsInProgress--;
							hls.hsl.transferProgressStop(tr);
						} else {
							hls.downloadsInQueue--;
							tr.client.downloadsInQueue--;
							hls.hsl.transferQueueStop(tr);
						}
					}

					// if not 0, it is waiting in the queue spots somewhere ...
					if(tr.queuePosition!=0)
						queueSpots.removeElement(tr);

					// once done, we fix the queue positions if needed
					if(queueSpots.size()>0) {

						DebuggerOutput.debug("TransferQueue.destroy: reordering queue (size = "+queueSpots.size()+")");
						int i;
						TransferRequest queueRequest;
						// Remaining queued requests are renumbered 1..n with no gaps, and each
						// owner is sent its new position. For example, if position 2 of 4 is
						// removed, the old 3 and 4 become 2 and 3.
						for(i=0;i<queueSpots.size();i++) {
							queueRequest=(TransferRequest)queueSpots.elementAt(i);							
							queueRequest.queuePosition=i+1;
							queueRequest.client.sendQueuePosition(queueRequest.ref,queueRequest.queuePosition);
						}	

						// Only the head of the queue is considered for promotion, and at most one
						// request per destroy() call.
						TransferRequest eligibleRequest=(TransferRequest)queueSpots.elementAt(0);

						int inProgress,maximum,inProgressForUser,maximumPerUser;
						if(eligibleRequest.type==TransferRequest.FILE_UPLOAD) {
							inProgress=hls.uploadsInProgress;
							maximum=hls.maximumUploads;
							inProgressForUser=eligibleRequest.client.uploadsInProgress;
							maximumPerUser=hls.maximumUploadsPerUser;
						} else {
							inProgress=hls.downloadsInProgress;
							maximum=hls.maximumDownloads;
							inProgressForUser=eligibleRequest.client.downloadsInProgress;
							maximumPerUser=hls.maximumDownloadsPerUser;
						}

						// Both the server-wide and the per-user limit must have room. If the
						// head's owner is at its own limit, the head keeps waiting even when
						// global slots are free.
						if(inProgress<maximum&&inProgressForUser<maximumPerUser) {

							DebuggerOutput.debug("TransferQueue.destroy: eligible request is "+eligibleRequest.local.toString()+", removing from queue");
							queueSpots.removeElementAt(0);

							for(i=0;i<queueSpots.size();i++) {
								queueRequest=(TransferRequest)queueSpots.elementAt(i);							
								queueRequest.queuePosition=i+1;
								queueRequest.client.sendQueuePosition(queueRequest.ref,queueRequest.queuePosition);
							}

							// A cancelled head still leaves the queue, but it is not counted as in
							// progress and its thread is not woken.
							if(!eligibleRequest.cancelled) {
								eligibleRequest.queuePosition=0;
								if(eligibleRequest.type==TransferRequest.FILE_UPLOAD) {
									hls.uploadsInQueue--;
									hls.uploadsInProgress++;
									eligibleRequest.client.uploadsInQueue--;
									eligibleRequest.client.uploadsInProgress++;
									hls.hsl.transferQueueStop(eligibleRequest);
									hls.hsl.transferProgressStart(eligibleRequest);
								} else {
									hls.downloadsInQueue--;
									hls.downloadsInProgress++;
									eligibleRequest.client.downloadsInQueue--;
									eligibleRequest.client.downloadsInProgress++;
									hls.hsl.transferQueueStop(eligibleRequest);
									hls.hsl.transferProgressStart(eligibleRequest);
								}
								// notify the waiting transfer thread, if any
								if(eligibleRequest.transferThread!=null)
									eligibleRequest.transferThread.nextInLine();
							}
						}								
					}

					try {
						if(tr.local!=null) {				
							tr.local.cleanup();
							tr.local.close();

						}
					} catch(IOException e) {}
					DebuggerOutput.debug("TransferQueue.destroy: removing "+tr+" from transfer list.");
					// client and transferThread are cleared before cancel(), so cancel() here only
					// sets the cancelled flag. expire() and create() rely on that flag.
					tr.client=null;
					tr.transferThread=null;
					tr.cancel();
					requests.removeElement(tr);
					return;

				}
			}

			DebuggerOutput.debug("TransferQueue.destroy: "+ref+" is not a valid transfer ID");
		}

		public Enumeration getTransferRequests() {
			return requests.elements();
		}

		protected TransferRequest createUpload(HLServerDispatcher client,MacFile local) throws TooManyTransfersException {
			return create(client,TransferRequest.FILE_UPLOAD,local,null,0);
		}

		protected TransferRequest createDownload(HLServerDispatcher client,MacFile local,HLProtocol.ResumeTransferComponent rflt,int forkOrFile) throws TooManyTransfersException {
			return create(client,TransferRequest.FILE_DOWNLOAD,local,rflt,forkOrFile);
		}

		/**
		 * Checks if this transfer exists, throws an IllegalArgumentException if not.
		 * This method also immediately lock ("gets") the TransferRequest for processing
		 */
		protected synchronized TransferRequest get(int ref) {

			for(Enumeration en=requests.elements();en.hasMoreElements();) {

				TransferRequest tr=(TransferRequest)en.nextElement();

				if(tr.ref==ref) {

					// lock makes get() a one-time claim: a second get() for the same ref throws,
					// and expire() then leaves the request alone.
					if(tr.lock) {
						throw new IllegalArgumentException("cannot process transfer ID "+ref+" because it is already being processed");
					} else {
						tr.lock=true;
						return tr;
					}
				}
			}

			throw new IllegalArgumentException(ref+" is not a valid transfer ID");
		}

		/**
		 * Expires every cancelled request and every request not serviced
		 * within 60000 milliseconds.
		 */
		protected synchronized void expire() {

			// A copy is enumerated, since destroy() removes entries from requests.
			for(Enumeration en=((Vector)requests.clone()).elements();en.hasMoreElements();) {
		
				TransferRequest tr=(TransferRequest)en.nextElement();
				// Locked requests never expire by age; only unlocked ones older than 60 seconds,
				// or cancelled ones, are destroyed.
				if(tr.cancelled||(!tr.lock&&System.currentTimeMillis()-tr.when>60000)) {
					HLServer.this.log("Expired transfer request "+tr);
					destroy(tr.ref);
				}
			}
		}
		
		/**
		 * Stops or Cancels all transfers for one user.
		 */
		protected synchronized void stopTransfersForClient(HLServerDispatcher client) {

			// The refs are collected first because destroy() removes entries from requests, which
			// would disturb a live enumeration over the same Vector.
			Vector v=new Vector();
			Enumeration en=requests.elements();
			for(;en.hasMoreElements();) {

				TransferRequest tr=(TransferRequest)en.nextElement();
				if(tr.client==client)
					v.addElement(new Integer(tr.ref));
			}
			en=v.elements();
			while(en.hasMoreElements())
				destroy(((Integer)en.nextElement()).intValue());

			v.removeAllElements();
		}

		private synchronized TransferRequest create(HLServerDispatcher client,byte type,MacFile local,HLProtocol.ResumeTransferComponent rflt,int forkOrFile) throws TooManyTransfersException {

			if(local==null||(type!=TransferRequest.FILE_UPLOAD&&type!=TransferRequest.FILE_DOWNLOAD))
				throw new IllegalArgumentException("incorrect parameter");

			int inProgress,inQueue,maximum,inProgressForUser,inQueueForUser,maximumPerUser;
			String what;
			Vector queueSpots;
			int maximumQueueSpots;

			if(type==TransferRequest.FILE_UPLOAD) {
				inProgress=hls.uploadsInProgress;
				inQueue=hls.uploadsInQueue;
				maximum=hls.maximumUploads;
				inProgressForUser=client.uploadsInProgress;
				inQueueForUser=client.uploadsInQueue;
				maximumPerUser=hls.maximumUploadsPerUser;
				queueSpots=uploadQueueSpots;
				maximumQueueSpots=hls.maximumUploadQueueSpots;
				what="upload";
			} else {
				inProgress=hls.downloadsInProgress;
				inQueue=hls.downloadsInQueue;
				maximum=hls.maximumDownloads;
				inProgressForUser=client.downloadsInProgress;
				inQueueForUser=client.downloadsInQueue;
				maximumPerUser=hls.maximumDownloadsPerUser;
				queueSpots=downloadQueueSpots;
				maximumQueueSpots=hls.maximumDownloadQueueSpots;
				what="download";
			}

			TransferRequest transferRequest=new TransferRequest();

			// no free transfer slot: put the request in the queue
			if(inProgress>=maximum||inProgressForUser>=maximumPerUser) {

				// Queuing is needed when either the server-wide or the per-user limit is reached.
				// A full queue throws before any counter changes, so a refused request leaves no
				// trace.
				synchronized(queueSpots) {

					if(queueSpots.size()<maximumQueueSpots) {
						queueSpots.addElement(transferRequest);
						// Positions are 1-based: the first queued request gets 1, because 0 means
						// in progress.
						transferRequest.queuePosition=queueSpots.size();
					} else
						throw new TooManyTransfersException("The maximum number of "+what+"s for this server has been reached, and the queue is full. Try again later.");
				}
			}

			// The request is not yet in requests while its ID is chosen, so uniqueness is checked
			// only against existing requests; the loop draws again until no collision remains.
			int id=HLServer.this.randomGenerator.nextInt();

			boolean notUnique=true;
			TransferRequest tr;
			while(notUnique) {
				notUnique=false;
				Enumeration en=requests.elements();
				while(en.hasMoreElements()) {
					tr=(TransferRequest)en.nextElement();
					if(tr.ref==id) {
						notUnique=true;
						id=HLServer.this.randomGenerator.nextInt();
						break;
					}
				}
			}

			// uploadCounter and downloadCounter count every accepted request, whether it started
			// at once or was queued.
			if(type==TransferRequest.FILE_UPLOAD) {
				HLServer.this.uploadCounter++;
				if(transferRequest.queuePosition==0) {
					hls.uploadsInProgress++;
					client.uploadsInProgress++;
				} else {
					hls.uploadsInQueue++;
					client.uploadsInQueue++;
				}
			} else {
				HLServer.this.downloadCounter++;
				if(transferRequest.queuePosition==0) {
					hls.downloadsInProgress++;
					client.downloadsInProgress++;
				} else {
					hls.downloadsInQueue++;
					client.downloadsInQueue++;
				}
			}

			transferRequest.transferThread=null;	
			transferRequest.transferThreadNotified=false;
			transferRequest.client=client;
			transferRequest.local=local;
			transferRequest.rflt=rflt;
			transferRequest.forkOrFile=forkOrFile;
			transferRequest.ref=id;
			transferRequest.type=type;
			requests.addElement(transferRequest);
			if(transferRequest.queuePosition==0)
				hls.hsl.transferProgressStart(transferRequest);
			else
				hls.hsl.transferQueueStart(transferRequest);

			return transferRequest;
		}

	}

	public class TransferRequest {

		public static final byte FILE_UPLOAD=1;
		public static final byte FILE_DOWNLOAD=2;
		public HLServerDispatcher client;
		public int ref;
		public MacFile local;
		public byte type;
		public boolean lock;
		public long totalSize;
		public long progressDone;
		/**
		 * 0 means the transfer holds a slot; any positive value is its 1-based place in the queue.
		 */
		public int queuePosition;
		public boolean cancelled;
		TransferThread transferThread;
		/**
		 * Creation time in milliseconds; TransferQueue.expire() compares it against 60000.
		 */
		long when=System.currentTimeMillis();	
		boolean transferThreadNotified;

		HLProtocol.ResumeTransferComponent rflt;		
		int forkOrFile;

		boolean transferDone;
		ArrayList transferListeners;

		TransferRequest() {
			lock=false;
			queuePosition=0;
			cancelled=false;
			transferDone=false;
			transferListeners=new ArrayList();

		}

		public void addTransferListener(TransferListener listener) {
			transferListeners.add(listener);
		}

		public boolean removeTransferListener(TransferListener listener) {
			return transferListeners.remove(listener);
		}

		void fireTransferDone() {

			TransferEvent te=new TransferEvent(this);
			TransferListener listener;

			// The live iterator over the list means a listener must not add or remove listeners
			// from inside transferDone(), or ArrayList throws ConcurrentModificationException.
			Iterator ite=transferListeners.iterator();
			while(ite.hasNext()) {
				listener=(TransferListener)ite.next();
				listener.transferDone(te);
			}
		}

		public void cancel() {
			cancelled=true;
			if(transferThread!=null)
				transferThread.disconnect();
		}

		public void transferDone() {
			transferDone=true;
			fireTransferDone();
		}

		@Override
		public String toString() {
			return "TransferRequest[ref = "+ref+
			", local = "+local+
			", queuePos = "+queuePosition+
			", type = "+type+
			", lock = "+lock+
			", total = "+totalSize+
			", done = "+progressDone+
			", cancelled = "+cancelled+
			"]";
		}
	}

	class RealmTable {

		HLServer hls;
		Map realms;

		RealmTable(HLServer h) {
			this.hls=h;
			realms=new HashMap();
			// Both the "Public" key and Integer 0 exist after construction and after reset().
			// Private realms use random Integer keys, checked against these and all others.
			realms.put("Public",new Realm("Public","No subject."));
			realms.put(new Integer(0),new Realm(new Integer(0),"No subject."));
		}

		void reset() {
			realms.clear();
			realms.put("Public",new Realm("Public","No subject."));
			realms.put(new Integer(0),new Realm(new Integer(0),"No subject."));
		}

		synchronized Object createRealm(short sock) {
			Object refObject=null;

			boolean unique=false;

			if(sock>=1&&sock<32000) {

				// The loop draws until the key is unused, so a private realm can never replace
				// Public or realm 0. The creating user is added at once.
				while(!unique) {
					refObject=new Integer(hls.randomGenerator.nextInt());
					unique=!realms.containsKey(refObject);
				}

				realms.put(refObject,new Realm(refObject,"No subject."));
				addUser(refObject,sock);

				return refObject;

			} else throw new IllegalArgumentException("socket ID "+sock+" is out of range");
		}

		synchronized boolean addUser(Object refObject,int sock) {
			if(!realms.containsKey(refObject))
				return false;
			Realm realm=(Realm)realms.get(refObject);
			realm.addUser(sock);
			return true;
		}

		synchronized HLProtocol.UserListComponent[] getUsers(Object refObject) throws InvalidRealmException {
			if(!realms.containsKey(refObject))
				throw new InvalidRealmException("no such realm: "+refObject);
			Realm realm=(Realm)realms.get(refObject);
			HLProtocol.UserListComponent[] userList=new HLProtocol.UserListComponent[realm.users.size()];
			for(int i=0;i<userList.length;i++)
				userList[i]=hls.resolveSocketID(((Integer)realm.users.elementAt(i)).intValue()).getUser();
			return userList;
		}

		synchronized boolean removeUser(Object refObject,int sock) {
			if(!realms.containsKey(refObject))
				return false;
			Realm realm=(Realm)realms.get(refObject);
			realm.removeUser(sock);
			// Leaving Public tells everyone in Public. A private realm is destroyed when its last
			// member leaves; otherwise only the remaining members are told.
			if(refObject.toString().equals("Public")) {
				HLProtocol.DataComponent[] dataComponents={
						hlp.new DataComponent((short)103,ToArrayConverters.intToByteArray(sock))};
				broadcastPacket(hlp.new Packet(302,0,dataComponents));
			} else {
				try {
					if(realm.users.size()==0) {
						destroyRealm(refObject);
						realm.refObject=null;
					} else {
						HLProtocol.DataComponent[] dataComponents={
								hlp.new DataComponent((short)114,ToArrayConverters.intToByteArray(((Integer)refObject).intValue())),
								hlp.new DataComponent((short)103,ToArrayConverters.intToByteArray(sock))};
						broadcastPacket(refObject,hlp.new Packet(118,0,dataComponents));
					}
				} catch(InvalidRealmException e) {}
			}
			return true;
		}

		synchronized void removeUser(int sock) {
			Realm realm;
			Integer socketID=new Integer(sock);
			for(Iterator ite=new ArrayList(realms.values()).iterator();ite.hasNext();) {			
				realm=(Realm)ite.next();
				if(realm.users.contains(socketID))
					removeUser(realm.refObject,sock);
			}
		}

		synchronized void broadcastPacket(Object refObject,HLProtocol.Packet packet) throws InvalidRealmException {
			_broadcastPacket(refObject,packet,-1);
		}

		synchronized void broadcastPacketExcept(Object refObject,HLProtocol.Packet packet,int exceptSock) throws InvalidRealmException {
			_broadcastPacket(refObject,packet,exceptSock);
		}

		// shortcuts

		void broadcastPacket(HLProtocol.Packet packet) {
			try {
				_broadcastPacket("Public",packet,-1);
			} catch(InvalidRealmException e) {}
		}

		void broadcastPacketExcept(HLProtocol.Packet packet,int exceptSock) {
			try {
				_broadcastPacket("Public",packet,exceptSock);
			} catch(InvalidRealmException e) {}
		}

		// private stuff

		private synchronized void destroyRealm(Object refObject)
		{
			if(!realms.containsKey(refObject)) {
				throw new IllegalArgumentException("no such realm: "+refObject);
			}

			Realm realm=(Realm)realms.get(refObject);
			if(realm.users.size()>0) {
				throw new IllegalArgumentException("realm "+refObject+" cannot be destroyed because it still contains users.");
			}

			realms.remove(refObject);
		}

		private void _broadcastPacket(Object refObject,HLProtocol.Packet packet,int exceptSock) throws InvalidRealmException {
			if(!realms.containsKey(refObject))
				throw new InvalidRealmException("no such realm: "+refObject);

			Realm realm=(Realm)realms.get(refObject);
			HLServerDispatcher client;

			for(Enumeration en=realm.users.elements();en.hasMoreElements();) {
				client=hls.resolveSocketID(((Integer)en.nextElement()).intValue());
				// Users whose socket ID no longer resolves are skipped. An exceptSock of -1
				// excludes nobody, since valid IDs start at 1.
				if(client!=null&&client.sock!=exceptSock) {
					// The same Packet object is reused for every recipient; only its transaction
					// number is changed, taken from each dispatcher in turn.
					packet.header.trans=client.nextTrans();
					client.send(packet);
				}
			}
		}

		class Realm {
			Object refObject;
			Vector users;
			String subject;

			private Realm(Object refObject,String subject) {
				this.refObject=refObject;
				this.subject=subject;
				users=new Vector();
			}

			public void addUser(int sock) {
				if(sock>=1&&sock<32000) {
					// A duplicate member throws instead of being added twice, so each member is
					// sent each broadcast only once.
					if(users.contains(new Integer(sock)))
						throw new IllegalArgumentException("socket ID "+sock+" already in realm "+refObject);
					users.addElement(new Integer(sock));
				} else
					throw new IllegalArgumentException("socket ID "+sock+" is out of range");
			}

			public void removeUser(int sock) {
				if(sock>=1&&sock<32000) {
					if(!users.contains(new Integer(sock)))
						throw new IllegalArgumentException("socket ID "+sock+" is not a member of this realm");
					users.removeElement(new Integer(sock));
				} else
					throw new IllegalArgumentException("socket ID "+sock+" is out of range");
			}

		}
	}
}
