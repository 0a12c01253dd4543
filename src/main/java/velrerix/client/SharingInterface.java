/*
 * Builds the server setup window and connects its tabs, buttons and fields to an HLServer
 * instance. The constructor loads settings from the property store rlo into the panels, creates
 * the server, accounts, agreement, news and tracker list, installs a security manager, and binds
 * each action command to a reflected method in the MethodCommander. actionPerformed sends every
 * action event through that map. Starting the server makes a fresh admin account and runs listen
 * in ServerThread, and the listener callbacks then update the status counters and the log. close
 * writes the panel values back into rlo and hides the window.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.codec.digest.Crypt;
import velrerix.hotline.BroadcastEvent;
import velrerix.hotline.BroadcastListener;
import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerDispatcher;
import velrerix.hotline.HLServerListener;
import velrerix.hotline.ServerUplinkEvent;
import velrerix.hotline.ServerUplinkListener;
import velrerix.server.AccountsTable;
import velrerix.server.Agreement;
import velrerix.server.CustomSecurityManager;
import velrerix.server.Flatnews;
import velrerix.server.TrackerList;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;
import velrerix.utils.TimeFormat;
import velrerix.utils.vam.VirtualAliasManager;

/**
 * Server configuration and start settings panel.
 */
public class SharingInterface implements ActionListener,
HLServerListener,
ConnectedListener,
ComponentListener,
ChangeListener,
ServerUplinkListener,
BroadcastListener {

  /**
   * Each constant is both the command set on its component and the key under which mc stores the
   * handling method, so the two always match.
   */
  static final String
    COMMAND_ACTIVATE_SET_HOME_DIR = "ActivateSetHomeDir",
    COMMAND_ACTIVATE_BROWSE       = "ActivateBrowse",
    
    COMMAND_SET_TRASH_DIR         = "SetTrashDir",
    COMMAND_BROWSE_TRASH_DIR      = "BrowseTrashDir";
  
  AccountsTable
    accountsTable;
  
  /**
   * Held in memory only and replaced by createAndStartServer on each start; the AccountsTable
   * overrides compare every looked-up login against its login field.
   */
  HLProtocol.AccountInfo
    adminAccount;
  
  /**
   * Set together with adminAccount by createRandomAdminAccount and read by commandActiveAdmin to
   * log in.
   */
  String
    adminPassword;
  
  /**
   * admin stays disabled until serverReady and is disabled again when ServerThread ends; startStop
   * is the frame's default button, so Enter triggers it.
   */
  JButton
    cancel,
    startStop,
    admin;

  Agreement
    agreement;

  Flatnews
    flatNews;

  JFrame
    f;

  HLProtocol
    hlp;

  HLServer
    hls;

  Random
    randomGenerator;

  Options
    rlo;
  
  ServerLogPanel
    serverLogPanel;

  ServerStatusPanel
    serverStatusPanel;

  /**
   * serverRunning treats the server as running exactly while this thread is alive.
   */
  Thread
    serverThread;
  
  ServerTrackerPanel2
    serverTrackerPanel2;
  
  protected static final String
    KEY_TRACKER_SERVER_ADDRESS_LIST   = "TrackerServerAddressList",
    KEY_TRACKER_SERVER_PASSWORD_LIST  = "TrackerServerPasswordList";
  
  /**
   * Vector of Object[] profiles filled by loadPropertyValues; it stays null until that method
   * runs, and the profile accessors return early in that case.
   */
  private Vector
    serverProfiles;
  
  private int
    maxUsers, maxDownloads, maxUploads, maxDownloadsPerUser, maxUploadsPerUser, maxDownloadQueueSpots, maxUploadQueueSpots;
  
  final File
    aliasMapFile = new File(Main.CONFIGURATION_DIRECTORY, "aliasmap.dat");
  
  VirtualAliasManager
    vam; // the alias manager

  BanManagerPanel
    banManagerPanel;
  
  TrackerList
    trackerList;
  
  private ResourceBundle
    rbundle;
  
  private boolean
    hasExpanded;
  
  /**
   * Created in registerActionCommandMethods, so actionPerformed relies on that method having run
   * before any event arrives.
   */
  private MethodCommander
    mc;

  /**
   * Null when no file is open; logLine opens it on first use and closes it when the panel's folder
   * path changes.
   */
  private RandomAccessFile
    serverLogFile;

  /** The path serverLogFile was opened under; a new date's path opens a new file. */
  private String
    serverLogFilePath;
  
  /**
   * Static, set the first time logLine opens a file, then reused by every later write to an
   * already open file.
   */
  private static String
    newLine;

  private ServerBasicInfoSettingPanel basicInfoPanel;

  /**
   * The steps depend on their order. vam must exist before hls.setAliasSystem, trackerList before
   * it is handed to the server, the ban manager panel before the security manager, and the buttons
   * before registerActionCommandMethods wires them.
   */
  public SharingInterface(Options rlo) throws MissingResourceException {
    this.rlo = rlo;
    rbundle = Main.rsrcb;

    f = new JFrame(EncodingUtil.convert(rbundle, "sharingSetup"));
    Container contentPane = f.getContentPane();

    this.basicInfoPanel = new ServerBasicInfoSettingPanel();
    this.basicInfoPanel.setup(rlo);

    // setup of the panel that manages the server behaviour settings
    this.serverStatusPanel = new ServerStatusPanel(rlo);
    HelpTextPanel serverStatusHelpPanel = new HelpTextPanel(null, null, this.serverStatusPanel);
    // trash directory activation/deactivation setup
    JCheckBox tdCheck = this.basicInfoPanel.getTrashDirCheckBox();
    if (tdCheck != null) {
    	// The checkbox shows the stored TrashDirActive flag; the server receives the same flag
    	// once hls has been created further down.
    	boolean state = rlo.getBooleanProperty("TrashDirActive");
    	tdCheck.setSelected(state);
    	if(this.hls != null){
    		this.hls.setTrashDirectoryActivation(state);
    	}
    	tdCheck.addActionListener(this);
    }
    // setts the access configuration field values loaded from the properties
    loadAccessConfigFieldValues();
    
    // setup of the tracker settings panel
    this.serverTrackerPanel2 = new ServerTrackerPanel2();
    this.serverTrackerPanel2.setup(rlo);
    // the following method checks compatibility with older versions
    checkPropertyCompatibility(this.serverTrackerPanel2);
    HelpTextPanel serverTrackerHelpPanel = 
      new HelpTextPanel(EncodingUtil.convert(rbundle, "trackerServers"), 
                        EncodingUtil.convert(rbundle, "trackerServersHelpPanel"), 
                        this.serverTrackerPanel2);
    this.serverLogPanel = new ServerLogPanel();
    
    // The stored alias map, table lists and column widths go to VirtualAliasManager; the table
    // lists are null when they were never saved.
    Map aliasMap = loadAliasMap();
    Object[] lists = loadAliasTableLists();
    int[] columnWidths = (int[])rlo.getProperty("AliasTableColumnWidths");
    this.vam = new VirtualAliasManager(aliasMap, lists, columnWidths, rlo.getResourceBundle());

    // Missing ban properties give empty lists, so the panel starts with lists rather than null.
    ArrayList banAddresses      = loadBanAddressList();
    ArrayList banAddressLabels  = loadBanAddressLabelList();

    this.banManagerPanel = new BanManagerPanel(rlo, banAddresses, banAddressLabels);
    
    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.addTab(EncodingUtil.convert(rbundle, "ServerBasicInfo"),
                      null,
                      this.basicInfoPanel,
                      EncodingUtil.convert(rbundle, "ServerBasicInfoTooltip"));
    tabbedPane.addTab(EncodingUtil.convert(rbundle, "StatusAndLimits"),
                      null,
                      serverStatusHelpPanel,
                      EncodingUtil.convert(rbundle, "serverStatus"));
    tabbedPane.addTab(EncodingUtil.convert(rbundle, "trackers"),
                      null,
                      serverTrackerHelpPanel,
                      EncodingUtil.convert(rbundle, "trackerServers"));
    tabbedPane.addTab(EncodingUtil.convert(rbundle, "BanManager"),
                      null,
                      this.banManagerPanel,
                      EncodingUtil.convert(rbundle, "BanManager"));
    // The alias manager supplies its own component for this tab, built with the configured GUI
    // font.
    tabbedPane.addTab(EncodingUtil.convert(rbundle, "ServerTabAliasManager"),
                      null,
                      this.vam.getGUISets((Font)Main.rlo.getProperty("Font.gui")),
                      EncodingUtil.convert(rbundle, "ServerTabAliasManager"));
    tabbedPane.addTab(EncodingUtil.convert(rbundle, "Server_Tab_Log"),
                      null,
                      this.serverLogPanel,
                      EncodingUtil.convert(rbundle, "serverLog"));

    // buttons
    this.cancel = new JButton(EncodingUtil.convert(rbundle, "menuClose"));
    this.startStop = new JButton(EncodingUtil.convert(rbundle, "menuStart"));
    this.admin = new JButton(EncodingUtil.convert(rbundle, "menuAdmin"));
    // Both start disabled; serverReady enables them once the server is up.
    this.admin.setEnabled(false);
    this.serverStatusPanel.setEnabled(false);
    JButton[] adminButton = new JButton[1]; adminButton[0] = this.admin;
    JButton[] buttons = new JButton[2]; buttons[0] = this.cancel; buttons[1] = this.startStop;
    ButtonPanel buttonPanel = new ButtonPanel(adminButton, buttons);
    ButtonedPanel buttonedPanel = new ButtonedPanel(tabbedPane, buttonPanel);

    // layout configuration
    contentPane.setLayout(new BorderLayout());
    contentPane.add(buttonedPanel, BorderLayout.CENTER);
    SwingUtilities.getRootPane(this.f).setDefaultButton(this.startStop);
    this.f.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent e) {close();}});
    // Escape anywhere in the focused window fires ActivateCancel on this listener, which mc maps
    // to close, the same as the close button and the window's close box.
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    buttonedPanel.registerKeyboardAction(this, "ActivateCancel", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
    this.f.pack();
    fixSomeComponentsSize();
    // Centres the frame: with a 1920x1080 screen and a 600x400 frame, the location is (960-300,
    // 540-200) = (660, 340).
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension w = this.f.getSize();
    this.f.setLocation((d.width / 2) - (w.width / 2),
                  (d.height / 2) - (w.height / 2));

    // internal field initialisation
    this.randomGenerator = new SecureRandom();
    this.hlp = new HLProtocol();
    try {
      // The server is built reflectively through its HLProtocol constructor; on failure the stack
      // trace is printed and hls stays null.
      this.hls = (HLServer) Class.forName("velrerix.hotline.HLServer")
        .getConstructor(new Class[] { HLProtocol.class })
        .newInstance(new Object[] { this.hlp });
    } catch(Exception e) {
      e.printStackTrace();
    }
    // The alias system and the trash activation are given to the server as soon as it exists.
    this.hls.setAliasSystem(this.vam);
    this.hls.setTrashDirectoryActivation(rlo.getBooleanProperty("TrashDirActive"));
    // The tracker list starts from the panel's active trackers. This object then receives uplink
    // status, broadcast start and end, and panel change events, each handled further down.
    this.trackerList = prepareTrackerList();
    this.trackerList.addServerUplinkListener(this);
    this.trackerList.addBroadcastListener(this);
    this.trackerList.replaceList(this.serverTrackerPanel2.getActiveTrackerInfos());
    this.serverTrackerPanel2.addChangeListener(this);
    
    this.accountsTable = new AccountsTable(this.hls, new File(Main.CONFIGURATION_DIRECTORY, "accounts")) {
      // The admin account lives only in adminAccount and is answered here ahead of the stored
      // accounts. adminAccount is assigned when the server is started, so these overrides need
      // the server to have been started once.
      public boolean exists(String login) {
        // so this class does return the dummy admin account when its entry is requested
        if (login.equals( SharingInterface.this.adminAccount.login))
          return true;
        else
          return super.exists(login);
      }
      public HLProtocol.AccountInfo get(String login) {
        // so this class does return the dummy admin account when its entry is requested
        if (login.equals(SharingInterface.this.adminAccount.login))
          return SharingInterface.this.adminAccount;
        else
          return super.get(login);
      }
      // The admin entry is taken out of the backing table while super.put runs and put back once
      // it returns, so super.put works on a table without it and the entry is present again
      // afterwards.
      public void put(String login, HLProtocol.AccountInfo newAccount) {
          this.table.remove(SharingInterface.this.adminAccount.login);
          super.put(login, newAccount);
          this.table.put(SharingInterface.this.adminAccount.login, SharingInterface.this.adminAccount);
      }     
    };
    this.agreement = new Agreement(this.hls, new File(Main.CONFIGURATION_DIRECTORY, "agreement"));
    this.flatNews = new Flatnews(this.hls, new File(Main.CONFIGURATION_DIRECTORY, "flatnews"));
    // Each store reads its file under the configuration directory right after creation and before
    // it is handed to the server below.
    this.accountsTable.load();
    this.agreement.load();
    this.flatNews.load();
    
    try {
      // A stored home directory is applied to the server; without one, the server's own default is
      // stored and shown. If the server rejects the stored one with IllegalArgumentException, its
      // current directory is kept, stored and shown, and an error dialog gives the cause.
      File serverHome = (File)Main.rlo.getProperty("Path.ServerHome");
      
      if (serverHome != null)
        this.hls.setHomeDirectory(serverHome);
      else {
        Main.rlo.setProperty("Path.ServerHome", this.hls.getHomeDirectory());
        basicInfoPanel.getHomeDirInputField().setText(this.hls.getHomeDirectory().toString());
      }
    } catch(IllegalArgumentException e) {
      Main.rlo.setProperty("Path.ServerHome", this.hls.getHomeDirectory());
      basicInfoPanel.getHomeDirInputField().setText(this.hls.getHomeDirectory().toString());
      new Error(this.f, e.getMessage() + ". " + EncodingUtil.convert(rbundle, "SelectAnotherHomeDirectory"));
    }
    try {
    	// With no stored trash directory, the server's default is stored, shown and then applied;
    	// a rejected directory falls back the same way as the home directory above.
    	File trashDir = (File)Main.rlo.getProperty("Path.TrashDir");
    	if(trashDir == null){
          trashDir = this.hls.getTrashDirectory();
          Main.rlo.setProperty("Path.TrashDir", trashDir);
          basicInfoPanel.getTrashDirInputField().setText(trashDir.getPath());
    	}
      this.hls.setTrashDirectory(trashDir);
    } catch(IllegalArgumentException e) {
      Main.rlo.setProperty("Path.TrashDir", this.hls.getTrashDirectory());
      basicInfoPanel.getTrashDirInputField().setText(this.hls.getTrashDirectory().toString());
      new Error(this.f, e.getMessage() + ". " + EncodingUtil.convert(rbundle, "SelectAnotherTrashDirectory"));
    }
    
    // These callbacks are what drive the status counters and the log further down.
    this.hls.setHLServerListener(this);
    this.hls.setAccountsTable(this.accountsTable);
    this.hls.setAgreement(this.agreement);
    this.hls.setFlatnews(this.flatNews);
    this.hls.setTrackerList(this.trackerList);
    
    // custom SecurityManager installation and setup for file operation authorizations
    CustomSecurityManager csm = new CustomSecurityManager(System.getSecurityManager());
    csm.setBanManager(this.banManagerPanel.getModel());
    System.setSecurityManager(csm);
    
    // command registration by action command
    registerActionCommandMethods();
    
    // final packing
    this.f.pack();
  }
  
  /**
   * Checks whether older properties exist and prepares the server tracker panel with modern data model if it begins execution first.
   * @param stp2  The reference of the ServerTrackerPanel2.
   */
  private void checkPropertyCompatibility(ServerTrackerPanel2 stp2){
    // Migration runs only when the newer TrackerListItems property is absent. Numbered keys are
    // read from 0 upward until the first missing ServerTrackerAddress: with Address0 and Address1
    // set and Address2 absent, two items are added, and a missing password becomes an empty
    // string.
    if(this.rlo.getProperty("TrackerListItems") == null){

      int a = 0;
      Object p = null;
      try {
        for ( ; this.rlo.getProperty("ServerTrackerAddress" + a) != null; a++){
          p = this.rlo.getProperty("ServerTrackerPassword" + a);
          stp2.addTrackerItem(this.rlo.getProperty("ServerTrackerAddress" + a).toString(), (p == null) ? "" : p.toString());
        }
      } catch(Exception e){
        System.out.println("[SharingInterface] An exception occurred: " + e.getMessage());
      }
    }
  }

  /**
   * Repacks when the alias manager's help text is hidden or shown, so the frame fits its new
   * content.
   */
  public void componentHidden(ComponentEvent e){
    if(e.getSource() == this.vam.getHelpTextComponent()){
      f.pack();
    }
  }
  public void componentMoved(ComponentEvent e){
  }
  public void componentResized(ComponentEvent e){
  }
  public void componentShown(ComponentEvent e){
    if(e.getSource() == this.vam.getHelpTextComponent()){
      f.pack();
    }
  }
  
  /**
   * Sets the access configuration field values loaded from the properties.
   */
  void loadAccessConfigFieldValues(){
    // Indices 0 to 6 match the ones close and registerCurrentGUIStatus read back, so any new limit
    // must keep the same index in all three places.
    setAccessConfigFieldValue(0, "MaximumUsers", 10);
    setAccessConfigFieldValue(1, "MaximumDownloads", 2);
    setAccessConfigFieldValue(2, "MaximumUploads", 3);
    setAccessConfigFieldValue(3, "MaximumDownloadsPerUser", 1);
    setAccessConfigFieldValue(4, "MaximumUploadsPerUser", 1);
    setAccessConfigFieldValue(5, "MaximumDownloadQueueSpots", 20);
    setAccessConfigFieldValue(6, "MaximumUploadQueueSpots", 20);
  }

  /**
   * A stored value that is missing or is not an Integer shows the default instead; for example, a
   * missing MaximumUsers shows 10.
   */
  private void setAccessConfigFieldValue(int index, String propertyName, int defaultValue){
    Object valueObject = this.rlo.getProperty(propertyName);
    if(valueObject != null){
      if(valueObject instanceof Integer){
        this.serverStatusPanel.accessConfigFields[index].setText(((Integer)valueObject).toString());
      }
      else{
        this.serverStatusPanel.accessConfigFields[index].setText(new Integer(defaultValue).toString());
      }
    } else{
      this.serverStatusPanel.accessConfigFields[index].setText(new Integer(defaultValue).toString());
    }
  }
  
  /**
   * Registers the methods that perform the commands invoked by action commands.
   */
  void registerActionCommandMethods(){
    // setup of the tracker list apply change button
    JButton applyChangeButton = this.serverTrackerPanel2.getApplyChangeButton();
    // Each component below gets an action command and this as its listener; the second half maps
    // the same commands to methods, and a command without an entry in mc does nothing when fired.
    String applyChangeAC = "ApplyTrackerListChange";
    applyChangeButton.setActionCommand(applyChangeAC);
    applyChangeButton.addActionListener(this);
    
    // setup of the trash directory chooser button
    JButton browseTrashDirButton = this.basicInfoPanel.getBrowseTrashDirButton();
    browseTrashDirButton.setActionCommand(COMMAND_BROWSE_TRASH_DIR);
    browseTrashDirButton.addActionListener(this);
    
    // primary button setup
    String cancelAC = "ActivateCancel";
    this.cancel.setActionCommand(cancelAC);
    this.cancel.addActionListener(this);
    String startStopAC = "ActivateStartStop";
    this.startStop.setActionCommand(startStopAC);
    this.startStop.addActionListener(this);
    String activeAdminAC = "ActivateAdmin";
    this.admin.setActionCommand(activeAdminAC);
    this.admin.addActionListener(this);
   
    // basic information setup
    JTextField snInput = basicInfoPanel.getServerNameInputField();
    String setServerNameAC = "SetServerName";
    snInput.setActionCommand(setServerNameAC);
    snInput.addActionListener(this);
    JTextField sdInput = basicInfoPanel.getServerDescriptionInputField();
    String setServerDescriptionAC = "SetServerDescription";
    sdInput.setActionCommand(setServerDescriptionAC);
    sdInput.addActionListener(this);
    JButton browseHomeDir = basicInfoPanel.getBrowseHomeDirButton();
    browseHomeDir.setActionCommand(SharingInterface.COMMAND_ACTIVATE_BROWSE);
    browseHomeDir.addActionListener(this);
    JTextField homeDirInput = basicInfoPanel.getHomeDirInputField();
    homeDirInput.setActionCommand(SharingInterface.COMMAND_ACTIVATE_SET_HOME_DIR);
    homeDirInput.addActionListener(this);
    JTextField trashDirInput = basicInfoPanel.getTrashDirInputField();
    trashDirInput.setActionCommand(COMMAND_SET_TRASH_DIR);
    trashDirInput.addActionListener(this);
    JCheckBox trashDirCheck = basicInfoPanel.getTrashDirCheckBox();
    String trashDirCheckAC = "TrashDirCheck";
    trashDirCheck.setActionCommand(trashDirCheckAC);
    trashDirCheck.addActionListener(this);
    JCheckBox autoStartCheck = basicInfoPanel.getAutoStartCheckBox();
    String autoStartCheckAC = "AutoStartCheck";
    autoStartCheck.setActionCommand(autoStartCheckAC);
    autoStartCheck.addActionListener(this);
    JTextField anInput = basicInfoPanel.getAdminNickInputField();
    String setAdminNickAC = "SetAdminNick";
    anInput.setActionCommand(setAdminNickAC);
    anInput.addActionListener(this);
    JCheckBox adminAutoConnectCheck = basicInfoPanel.getAdminAutoConnectCheckBox();
    String adminAutoConnectCheckAC = "AdminAutoConnectCheck";
    adminAutoConnectCheck.setActionCommand(adminAutoConnectCheckAC);
    adminAutoConnectCheck.addActionListener(this);
    
    // method commander instantiation and setup
    this.mc = new MethodCommander();
    // getDeclaredMethod with no parameter types means each target must be a no-argument method
    // declared in this class itself. All lookups share one try, so a name that is not found stops
    // registration of every entry after it.
    try{
      Class tc = getClass();
      mc.addEntry(activeAdminAC, tc.getDeclaredMethod("commandActiveAdmin", null));
      mc.addEntry(cancelAC, tc.getDeclaredMethod("close", null));
      mc.addEntry(COMMAND_ACTIVATE_BROWSE, tc.getDeclaredMethod("browseHomeDirInThread", null));
      mc.addEntry(COMMAND_BROWSE_TRASH_DIR, tc.getDeclaredMethod("browseTrashDirInThread", null));
      mc.addEntry(startStopAC, tc.getDeclaredMethod("commandActivateStartStop", null));
      mc.addEntry(setServerNameAC, tc.getDeclaredMethod("commandSetServerName", null));
      mc.addEntry(setServerDescriptionAC, tc.getDeclaredMethod("commandSetServerDescription", null));
      basicInfoPanel.getTrashDirCheckBox().setActionCommand(trashDirCheckAC);
      mc.addEntry(trashDirCheckAC, tc.getDeclaredMethod("commandTrashDirCheck", null));
      mc.addEntry(COMMAND_ACTIVATE_SET_HOME_DIR, tc.getDeclaredMethod("commandSetHomeDir", null));
      mc.addEntry(COMMAND_SET_TRASH_DIR, tc.getDeclaredMethod("commandSetTrashDir", null));
      mc.addEntry(autoStartCheckAC, tc.getDeclaredMethod("commandSetServerAutoStart", null));
      mc.addEntry(setAdminNickAC, tc.getDeclaredMethod("commandSetAdminNick", null));
      mc.addEntry(adminAutoConnectCheckAC, tc.getDeclaredMethod("commandSetAdminAutoConnect", null));
      mc.addEntry(applyChangeAC, tc.getDeclaredMethod("updateTrackerListFromModel", null));
    } catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * A command with no entry is ignored, and a method that throws only prints its stack trace.
   */
  public void actionPerformed(ActionEvent ae) {
    String ac = ae.getActionCommand();
    this.mc.invoke(ac, this, null);
  }

  /**
   * The admin button is enabled only in serverReady; adminAccount is set before the server thread
   * starts.
   */
  void commandActiveAdmin() {
    // Opens a client connection to the local server on its current port with the generated admin
    // login and plain password, using the platform default encoding and the default toggles from
    // Main.rlo.
    ConnectionInterface ci = new ConnectionInterface("127.0.0.1",
                                                          this.hls.getPort(),
                                                          this.adminAccount.login,
                                                          this.adminPassword,
                                                          this.basicInfoPanel.getServerName(),
                                                          this.basicInfoPanel.getAdminNick(),
                                                          System.getProperty("file.encoding").toString(),
                                                          Main.rlo.getBooleanProperty("Toggle.AutoConnectDefault"),
                                                          Main.rlo.getBooleanProperty("Toggle.AutoAcceptAgreementDefault"),
                                                          Main.rlo.getBooleanProperty("Toggle.AutoLoadFileListDefault")
                                                     );
    // Registering as ConnectedListener lets connected attach the alias manager to this connection.
    ci.addConnectedListener(this);
  }

  void commandActivateStartStop() {
    // A running server is shut down on the event thread, with startStop disabled meanwhile so it
    // cannot be pressed twice; the status panel is then cleared and its inputs made editable
    // again. Otherwise a new server thread is started.
    if (serverRunning()) {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          startStop.setEnabled(false);
          hls.shutdown(null);
          serverStatusPanel.reset();
          serverStatusPanel.enableInputFields();
          startStop.setEnabled(true);
        }
      });
    }
    else {
      createAndStartServer();
    }
  }
  
  /**
   * Stores the name and applies it to the live server at once; a text field fires this when Enter
   * is pressed in it.
   */
  void commandSetServerName(){
    Main.rlo.setProperty("ServerName", basicInfoPanel.getServerName());
    hls.setServerName(this.basicInfoPanel.getServerName());
  }
  
  void commandSetServerDescription(){
    Main.rlo.setProperty("ServerDescription", this.basicInfoPanel.getServerDescription());
    this.hls.setServerDescription(this.basicInfoPanel.getServerDescription());
  }
  
  /**
   * The flag is applied and stored only when the server exists, so without a server the checkbox
   * change is not saved.
   */
  void commandTrashDirCheck(){
    boolean state = this.basicInfoPanel.isTrashDirectoryEnabled();
    if(this.hls != null){
      this.hls.setTrashDirectoryActivation(state);
      this.rlo.setBooleanProperty("TrashDirActive", state);
    }
  }
  
  /**
   * The typed path is applied first and stored only if the server accepts it; a rejected path
   * leaves the stored value unchanged and shows an error.
   */
  void commandSetTrashDir(){
    File newDirectory = new File(this.basicInfoPanel.getTrashDirectoryPath());
    try {
      this.hls.setTrashDirectory(newDirectory);
      Main.rlo.setProperty("Path.TrashDir", newDirectory);
    } catch(IllegalArgumentException ex) {
      new Error(this.f, ex.getMessage() + ". " + EncodingUtil.convert(this.rbundle, "SelectAnotherTrashDirectory"));
    }
  }
  
  /**
   * Same pattern as commandSetTrashDir, for the home directory.
   */
  void commandSetHomeDir(){
    File newDirectory = new File(this.basicInfoPanel.getHomeDirectoryPath());
    try {
      this.hls.setHomeDirectory(newDirectory);
      Main.rlo.setProperty("Path.ServerHome", newDirectory);
    } catch(IllegalArgumentException ex) {
      new Error(this.f, ex.getMessage() + ". " + EncodingUtil.convert(this.rbundle, "SelectAnotherHomeDirectory"));
    }
  }
  
  /**
   * These three only store the checkbox or field value in Main.rlo; nothing is applied to the
   * server here.
   */
  void commandSetServerAutoStart(){
    Main.rlo.setBooleanProperty("ServerAutoStart", this.basicInfoPanel.isAutoStart());
  }
  
  void commandSetAdminNick(){
    Main.rlo.setProperty("AdminNick", this.basicInfoPanel.getAdminNick());
  }
  
  void commandSetAdminAutoConnect(){
    Main.rlo.setBooleanProperty("AdminAutoConnect", this.basicInfoPanel.isAdminAutoConnect());
  }

  public void connected(ConnectedEvent ce){
    Object source = ce.getSource();
    // For a ConnectionInterface source, vam is added as listener on its alias depository for files
    // with the alias file extension.
    if(source instanceof ConnectionInterface){
      ((ConnectionInterface)source).tripFiles.getAliasDepository().addAliasDepositedListener(this.vam, VirtualAliasManager.getAliasFileExtension());
    }
  }

  void browseHomeDirInThread() {
    browseInThread(COMMAND_ACTIVATE_BROWSE);
  }
  
  void browseTrashDirInThread(){
    browseInThread(COMMAND_BROWSE_TRASH_DIR);
  }

  private void setHomeDirGUIsEnabled(boolean state){
    this.basicInfoPanel.setHomeDirGUIsEnabled(state);
  }

  private void setTrashDirGUIsEnabled(boolean state){
    this.basicInfoPanel.setTrashDirGUIsEnabled(state);
  }

  /**
   * The chooser runs on a new thread, and the matching path controls are disabled until it closes
   * and the choice has been handled. A chosen directory is applied to the server and stored, or an
   * error dialog is shown if the server rejects it. The path field is then updated on the event
   * thread whenever a directory was chosen.
   */
  void browseInThread(String command) {
    final String fc = command;
    new Thread() {
      public void run() {
        File newDirectory = null;
        if      (fc.equals(SharingInterface.COMMAND_ACTIVATE_BROWSE)) {
          setHomeDirGUIsEnabled(false);
          newDirectory = directorySelect((File)Main.rlo.getProperty("Path.ServerHome"), EncodingUtil.convert(rbundle, "selectSharingDirectory"));
          if (newDirectory != null) {
            try {
              hls.setHomeDirectory(newDirectory);
              Main.rlo.setProperty("Path.ServerHome", newDirectory);
            } catch(IllegalArgumentException ex) {
              new Error(f, ex.getMessage() + ". " + EncodingUtil.convert(rbundle, "SelectAnotherHomeDirectory"));
            }
          }
          setHomeDirGUIsEnabled(true);
        }
        else if (fc.equals(SharingInterface.COMMAND_BROWSE_TRASH_DIR)) {
          setTrashDirGUIsEnabled(false);
          newDirectory = directorySelect((File)Main.rlo.getProperty("Path.TrashDir"), EncodingUtil.convert(rbundle, "SelectTrashDirectory"));
          if(newDirectory != null){
            try{
              hls.setTrashDirectory(newDirectory);
              Main.rlo.setProperty("Path.TrashDir", newDirectory);
            } catch(IllegalArgumentException ex){
              new Error(f, ex.getMessage() + ". " + EncodingUtil.convert(rbundle, "SelectAnotherTrashDirectory"));
            }
          }
          setTrashDirGUIsEnabled(true);
        }
        
        if(newDirectory != null){
          final File ff = newDirectory;
          EventQueue.invokeLater(
            new Runnable() {
              public void run() {
                if (fc.equals(SharingInterface.COMMAND_ACTIVATE_BROWSE))
                  basicInfoPanel.setHomeDirectoryPath(ff.getPath());
                else if (fc.equals(SharingInterface.COMMAND_BROWSE_TRASH_DIR))
                  basicInfoPanel.setTrashDirectoryPath(ff.getPath());
              }
            }
          );
        }
      }
    }.start();
  }

  File directorySelect(File current, String title) {
    PRFileChooser fileChooser = new PRFileChooser(current);

    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setDialogTitle(title);
    int approveOption = fileChooser.showDialog(this.f, EncodingUtil.convert(rbundle, "Select"));
    // Returns null when the dialog is cancelled or closed, which callers treat as no change.
    if (approveOption != JFileChooser.APPROVE_OPTION)
      return null;

    return fileChooser.getSelectedFile();
  }

  /**
   * Saves the access limits, alias data, ban lists and tracker settings into rlo and hides the
   * frame; nothing here stops the server.
   */
  public void close() {
    // access limit setting
    this.rlo.setIntegerProperty("MaximumUsers",             this.serverStatusPanel.getAccessConfigurationValue(0));
    this.rlo.setIntegerProperty("MaximumDownloads",         this.serverStatusPanel.getAccessConfigurationValue(1));
    this.rlo.setIntegerProperty("MaximumUploads",           this.serverStatusPanel.getAccessConfigurationValue(2));
    this.rlo.setIntegerProperty("MaximumDownloadsPerUser",  this.serverStatusPanel.getAccessConfigurationValue(3));
    this.rlo.setIntegerProperty("MaximumUploadsPerUser",    this.serverStatusPanel.getAccessConfigurationValue(4));
    this.rlo.setIntegerProperty("MaximumDownloadQueueSpots",this.serverStatusPanel.getAccessConfigurationValue(5));
    this.rlo.setIntegerProperty("MaximumUploadQueueSpots",  this.serverStatusPanel.getAccessConfigurationValue(6));
    
    saveAliasMap();
    saveAliasTableLists(this.vam);
    saveAliasTableColumnWidths();
    saveBanAddressList();
    saveBanAddressLabelList();
    saveServerTrackerValues();
    this.serverLogPanel.close();
    if (this.f != null)
      this.f.setVisible(false);
  }

  public void show() {
    if (this.f != null)
      this.f.setVisible(true);
  }

  /**
   * Login and password are both random hex strings. Only the crypted form, with a random salt, goes
   * into the account. The plain password stays in adminPassword so the local admin window can log
   * in with it.
   */
  HLProtocol.AccountInfo createRandomAdminAccount() {
    // Each call makes a new password, replacing the one used by the previous account.
    this.adminPassword = createRandomString();
    return this.hlp.new AccountInfo(createRandomString(),
                                    "rl admin user",
                                    Crypt.crypt(this.adminPassword),
                                    -1L,
                                    null
    );
  }

  String createRandomString() {
    // Two random ints in hex without zero padding, so the result has 2 to 16 characters: nextInt
    // values 255 and -1 give ff followed by ffffffff, ten characters in all.
    return Integer.toHexString(this.randomGenerator.nextInt()) +
            Integer.toHexString(this.randomGenerator.nextInt());
  }

  public void logLine(String s) {
    // The log file is used only when filing is enabled. It is opened on first use and positioned
    // at its end so earlier content is kept, and later writes continue from the file pointer left
    // by the previous write.
    if(this.serverLogPanel.isLogFilingEnabled()){
      // After midnight or a month change the names give another file, which is opened in its place.
      if(this.serverLogFile != null && !this.serverLogPanel.getLogFolderPath().equals(this.serverLogFilePath)){
        try{ this.serverLogFile.close(); } catch(IOException e){}
        this.serverLogFile = null;
      }
      // log file existence check
      if(this.serverLogFile == null){
        try{
          this.serverLogFilePath = this.serverLogPanel.getLogFolderPath();
          // The path is recorded before the open, so after a failed open the file stays null and
          // the next call tries again.
          this.serverLogFile = prepareServerLogFile();
        } catch(IOException e){
          notifyIncorrectServerLogFilePath(e);
          return;
        }
	      
        try{
          // append to the end of the file
          this.serverLogFile.seek(this.serverLogFile.length());
          newLine = System.getProperty("line.separator");
          
          this.serverLogFile.writeBytes("["+ TimeFormat.formatDateAndTime(System.currentTimeMillis()) + "] " + s + newLine);
        } catch(IOException e){
          e.printStackTrace();
        }
      } else {
        try{
          this.serverLogFile.writeBytes("["+ TimeFormat.formatDateAndTime(System.currentTimeMillis()) + "] " + s + newLine);
        } catch(IOException e){
          notifyServerLogWritingError(e);
        }
      }
    }
    // Reached after any file write or write error, but not when the file failed to open, since
    // that case returns early.
    this.serverLogPanel.writeln("[" + TimeFormat.formatDateAndTime(System.currentTimeMillis()) + "] " + s);
  }
  
  /**
   * Creates a <code>RandomAccessFile</code> instance with the path set in the panel,
   * in "rws" mode (file base operation synchronizing is enabled).
   * @return  The created <code>RandomAccessFile</code> instance.
   * @throws IOException  Thrown by the <code>RandomAccessFile</code> constructor.
   */
  protected RandomAccessFile prepareServerLogFile() throws IOException{
    return new RandomAccessFile(this.serverLogPanel.getCurrentLogFile(), "rws");
  }

  /**
   * Displays a message dialog that notifies the failure of initialization of the log file.
   * @param e  An <code>IOException</code> that has occurred and been thrown by the <code>RandomAccessFile</code> constructor.
   */
  protected void notifyIncorrectServerLogFilePath(IOException e){
    // error message display
    JOptionPane.showMessageDialog(this.f,
                                  EncodingUtil.convert(this.rbundle, "Error.ServerLogFilePathSettingFailed")  + "\n" + e.getMessage(),
                                  EncodingUtil.convert(this.rbundle, "error"),
                                  JOptionPane.ERROR_MESSAGE
    );
  }

  /**
   * Displays a message dialog that notifies error on server log writing.
   * @param e  The <code>IOException</code> that has occurred on calling <code>java.io.RandomAccessFile.writeBytes(String)</code>.
   * @see java.io.RandomAccessFile#writeBytes(String)
   */
  protected void notifyServerLogWritingError(IOException e){
    JOptionPane.showMessageDialog(this.f,
                                  EncodingUtil.convert(this.rbundle, "Error.ServerLogWriting")  + "\n" + e.getMessage(),
                                  EncodingUtil.convert(this.rbundle, "error"),
                                  JOptionPane.ERROR_MESSAGE
    );
    
  }
  
  /**
   * Displays a message dialog that notifies error on closing the server log file.
   * @param e  The <code>IOException</code> that has occurred on calling <code>java.io.RandomAccessFile.close()</code>.
   * @see java.io.RandomAccessFile#close()
   */
  protected void notifyServerLogFileClosingError(IOException e){
    JOptionPane.showMessageDialog(this.f,
                                  EncodingUtil.convert(this.rbundle, "Error.ServerLogClosing")  + "\n" + e.getMessage(),
                                  EncodingUtil.convert(this.rbundle, "error"),
                                  JOptionPane.ERROR_MESSAGE
    );  
  }
  
  public void serverReady() {
    // Applies the platform default encoding and switches the panel to its running state; startStop
    // stays disabled until the panel has been updated.
    hls.setEncoding(System.getProperty("file.encoding"));
    
    // panel state setting
    this.startStop.setEnabled(false);
    this.startStop.setText(EncodingUtil.convert(Main.rsrcb, "menuStop"));
    this.serverStatusPanel.values[ServerStatusPanel.SINCE].setText(TimeFormat.formatDateAndTime(System.currentTimeMillis()));
    try {
      // Lists every address the local host name resolves to, joined by a comma and a space: two
      // addresses A and B show as A, B.
      InetAddress[] all = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      String adresses = "";

      for (int i = 0; i < all.length; i++) {
        adresses += all[i].getHostAddress();
        if ((i + 1) < all.length)
          adresses += ", ";
      }
      this.serverStatusPanel.values[ServerStatusPanel.SERVER_ADDRESS].setText(adresses);
    } catch(UnknownHostException e) {}
    // An unresolvable host name leaves only the address field unset; the server runs all the same.
    // The frame is repacked only on the first start, when the status values first appear.
    if(!this.hasExpanded){
      f.pack();
      this.hasExpanded = true;
    }
    // Limits cannot be edited while the server runs; ServerThread re-enables the limit panel when
    // it ends.
    this.serverStatusPanel.disableInputFields();
    this.serverStatusPanel.setEnabled(true);
    this.admin.setEnabled(true);
    this.startStop.setEnabled(true);
  }
  
  private void fixSomeComponentsSize(){
    // nothing to do
  }

  public void serverStandby() {
    registerCurrentGUIStatus();
  }

  /**
   * Adopt GUI current states values to the server-side settings.
   */
  void registerCurrentGUIStatus(){
    
    // access limit system setup
    try {
      // Only the user limit is guarded: if the server refuses it, the field is reset to the
      // server's current maximum. The other six limits are applied without a guard.
      this.hls.setMaximumUsers(this.serverStatusPanel.getAccessConfigurationValue(0));
    } catch(Exception e) {
      this.serverStatusPanel.accessConfigFields[0].setText(new Integer(this.hls.getMaximumUsers()).toString());
    }

    this.hls.setMaximumDownloads(this.serverStatusPanel.getAccessConfigurationValue(1));
    this.hls.setMaximumUploads(this.serverStatusPanel.getAccessConfigurationValue(2));
    this.hls.setMaximumDownloadsPerUser(this.serverStatusPanel.getAccessConfigurationValue(3));
    this.hls.setMaximumUploadsPerUser(this.serverStatusPanel.getAccessConfigurationValue(4));
    this.hls.setMaximumDownloadQueueSpots(this.serverStatusPanel.getAccessConfigurationValue(5));
    this.hls.setMaximumUploadQueueSpots(this.serverStatusPanel.getAccessConfigurationValue(6));
    
    // basic information setup
    this.rlo.setStringProperty("ServerName",        this.basicInfoPanel.getServerName());
    this.hls.setServerName(this.rlo.getStringProperty("ServerName"));
    this.rlo.setStringProperty("ServerDescription", this.basicInfoPanel.getServerDescription());
    this.hls.setServerDescription(this.rlo.getStringProperty("ServerDescription"));
    // The port string is stored as typed; when it does not parse, the empty catch leaves the
    // server's port unchanged.
    this.rlo.setStringProperty("ServerPort",        this.basicInfoPanel.getPortString());
    try {
      this.hls.setPort(Integer.parseInt(this.rlo.getStringProperty("ServerPort")));
    } catch(Exception e) {}
    
    this.updateTrackerListFromModel();
  }
  
  private Border createCompoundTitledBorder(Properties props, String title){
    return BorderFactory.createCompoundBorder(
              BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title),
              new EmptyBorder((Insets)props.getProperty("BorderInsets"))
            );
  }
  
  void saveServerTrackerValues(){
    this.serverTrackerPanel2.save(this.rlo);
  }
  
  /**
   * Replaces the whole tracker list with the panel's active entries; reached from the Apply
   * button, any panel change event and registerCurrentGUIStatus.
   */
  void updateTrackerListFromModel(){
    this.trackerList.replaceList(this.serverTrackerPanel2.getActiveTrackerInfos());
  }
  
  /**
   * Prepares an instance of <code>velrerix.server.TrackerList</code> to use.
   *
   * @return The prepared instance.
   * @see velrerix.server.TrackerList
   */
  protected TrackerList prepareTrackerList(){
    return new TrackerList(this.hls, new File(Main.CONFIGURATION_DIRECTORY, "trackertable"));
  }

  // //// //// //// HLServerListener //// //// ////

  public void transferProgressStart(HLServer.TransferRequest tr) {
    // A started transfer raises the in-progress count and the download or upload counter. Stopping
    // only lowers the in-progress count, so the counters total the transfers started.
    updateProgress(tr, 1);
    updateTransfer(tr, 1, ServerStatusPanel.DOWNLOAD_COUNTER, ServerStatusPanel.UPLOAD_COUNTER);
  }
  public void transferProgressStop(HLServer.TransferRequest tr) {
    updateProgress(tr, -1);
  }
  public void userChanged(HLServerDispatcher client) {
  }
  public void transferQueueStart(HLServer.TransferRequest tr){
    updateQueue(tr, 1);
  }
  public void transferQueueStop(HLServer.TransferRequest tr){
    updateQueue(tr, -1);
  }
  public void userJoined(HLServerDispatcher client) {
    updateTextField(ServerStatusPanel.CURRENTLY_CONNECTED, 1);
    updateTextField(ServerStatusPanel.CONNECTION_COUNTER, 1); // if join, session connection attempts is incremented
    int currentlyConnected = getTextFieldValue(ServerStatusPanel.CURRENTLY_CONNECTED);
    int connectionPeak = getTextFieldValue(ServerStatusPanel.CONNECTION_PEAK);
    // When the connected count passes the peak, the peak goes up by one: with peak 3, a join
    // taking the count from 3 to 4 makes the peak 4.
    if(currentlyConnected > connectionPeak){
      updateTextField(ServerStatusPanel.CONNECTION_PEAK, 1); // if a new peak is made, session connection peak is updated
    }
  }
  public void userLeft(HLServerDispatcher client) {
    updateTextField(ServerStatusPanel.CURRENTLY_CONNECTED, -1);
  }
  /**
   * Status values live only as field text and are parsed back on each update, so the fields must
   * hold plain integers.
   */
  int getTextFieldValue(int index) {
    return Integer.parseInt(this.serverStatusPanel.values[index].getText());
  }
  void updateProgress(HLServer.TransferRequest tr, int delta) {
    updateTransfer(tr, delta, ServerStatusPanel.DOWNLOADS_IN_PROGRESS, ServerStatusPanel.UPLOADS_IN_PROGRESS);
  }
  void updateQueue(HLServer.TransferRequest tr, int delta) {
    updateTransfer(tr, delta, ServerStatusPanel.DOWNLOADS_IN_QUEUE, ServerStatusPanel.UPLOADS_IN_QUEUE);
  }
  void updateTextField(int index, int delta) {
    // Adds delta to the number in the field: text 5 with delta -1 becomes 4.
    int oldValue = getTextFieldValue(index);
    this.serverStatusPanel.values[index].setText("" +
                                       (oldValue +
                                        delta));
  }
  void updateTransfer(HLServer.TransferRequest tr, int delta,
                      int dlIndex, int ulIndex) {
    // The download field is used for every type except FILE_UPLOAD.
    int index = dlIndex;
    // type 1 is an upload
    if (tr.type == HLServer.TransferRequest.FILE_UPLOAD)
      index = ulIndex;
    updateTextField(index, delta);
  }
  public void logText(String text){
  }
  
  // ////// ////// ///// not used /////// ////// /////
  
  public void chatSent(HLServerDispatcher client, String chat, boolean isAction) {}
  public void flatnewsPosted(HLServerDispatcher client, String newPost) {}
  public void accountCreated(HLServerDispatcher client, HLProtocol.AccountInfo account) {}
  public void accountModified(HLServerDispatcher client, HLProtocol.AccountInfo account) {}
  public void accountDeleted(HLServerDispatcher client, String login) {}

  // ////// ////// ///// BanManager manipulation /////// ////// /////
  
  private ArrayList loadBanAddressList(){
    // Both ban loaders return the stored value cast to ArrayList, or a new empty list when none
    // was saved.
    Object value = this.rlo.getProperty("BanAddressList");
    if(value != null){
      return (ArrayList)value;
    } else{
      return new ArrayList();
    }
  }
  
  private void saveBanAddressList(){
    this.rlo.setProperty("BanAddressList", this.banManagerPanel.getModel().getAddressList());
  }
  
  private ArrayList loadBanAddressLabelList(){
    Object value = this.rlo.getProperty("BanAddressLabelList");
    if(value != null){
      return (ArrayList)value;
    } else{
      return new ArrayList();
    }
  }

  private void saveBanAddressLabelList(){
    this.rlo.setProperty("BanAddressLabelList", this.banManagerPanel.getModel().getAddressLabelList());
  }
  
  // ////// ////// ///// alias manipulation /////// ////// /////
  
  Map loadAliasMap(){
    // An absent AliasMap gives an empty HashMap, so VirtualAliasManager receives a map rather than
    // null.
    Map aliasMap = null;
    Object am = this.rlo.getProperty("AliasMap");

    if(am != null){
      aliasMap = (Map)am;
    } else{
      aliasMap = new HashMap();
    }
    return aliasMap;
  }
  
  void saveAliasMap() {
    // Writing is skipped when no alias manager exists.
    if(vam != null)
      this.rlo.setProperty("AliasMap", vam.getAliasMap());
  }
  
  void saveAliasTableLists(VirtualAliasManager vam){
    if(vam != null)
      this.rlo.setProperty("AliasTableLists", vam.getAliasTableLists());
  }
  
  /**
   * Returns null rather than an empty array when nothing was saved; the constructor passes that on
   * to VirtualAliasManager as it is.
   */
  Object[] loadAliasTableLists(){
    Object object = this.rlo.getProperty("AliasTableLists");
    if(object != null){
      return (Object[])object;
    } else{
      return null;
    }
    
  }
  
  void saveAliasTableColumnWidths(){
    this.rlo.setProperty("AliasTableColumnWidths", vam.getTableColumnWidths());
  }
  
  //////////////////// Server Profile Management ////////////////////////////////
  
  /**
   * Loads the property values to the model for server profile management.
   */
  protected void loadPropertyValues(){
    // A missing ServerProfiles property gives an empty Vector, after which the profile accessors
    // work on it.
    Object loadedObject = rlo.getProperty("ServerProfiles");
    if(loadedObject != null){
      this.serverProfiles = (Vector)loadedObject;
    }
    else{
      this.serverProfiles = new Vector();
    }
  }
  
  /**
   * Extracts a server profile and returns it as an array of objects.
   *
   * @param index The index value in the server profile list.
   * @return  The extracted server profile.
   */
  protected Object[] extractServerProfile(int index){
    // Returns null when profiles were never loaded or the index is outside 0 to size-1; with three
    // profiles, index 3 gives null.
    if(this.serverProfiles == null){
      return null;
    }
    if(index >= 0 && index < this.serverProfiles.size()){
      return (Object[])this.serverProfiles.elementAt(index);
    }
    return null;
  }
  
  /**
   * Stores the server profile <code>profile</code> at the specified index.
   *
   * @param index The index value of the profile will be inserted at.
   * @param profile The object representing the server profile to be stored.
   */
  protected void storeServerProfileAt(int index, Object[] profile){
    // Only replaces an existing element; with no loaded list or an index outside 0 to size-1
    // nothing changes, so the list never grows here.
    if(this.serverProfiles == null){
      return;
    }
    if(index >= 0 && index < this.serverProfiles.size()){
      this.serverProfiles.setElementAt(profile, index);
    }
    else{
      return;
    }
  }  
  
  /**
   * Runs hls.listen until it returns or throws. A SocketException is logged as the shutdown
   * reason; any other exception is also printed and sent to DebuggerOutput. Afterwards the panel
   * returns to its stopped state on the event thread.
   */
  class ServerThread extends Thread {
    public void run() {
      try {
        logLine("Starting server ...");
        hls.listen();
      } catch(SocketException se) {
        String reason = se.toString();
        // The message is preferred over toString when present, so the log shows the plain reason.
        if (se.getMessage() != null)
          reason = se.getMessage();
        logLine("Server shut down (" + reason + ")");
      } catch(Exception e) {
        String reason = e.toString();
        if (e.getMessage() != null)
          reason = e.getMessage();
        e.printStackTrace();
        logLine("Server shut down (" + reason + ")");
        DebuggerOutput.stackTrace(e);
      }
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          startStop.setText(EncodingUtil.convert(rbundle, "menuStart"));
          admin.setEnabled(false);
          serverStatusPanel.setEnabled(false);
          serverStatusPanel.reset();
          serverStatusPanel.accessConfigPanel.setEnabled(true);
        }
      });
    }
  }

  /**
   * Holds one Method per action command; a later addEntry with the same command replaces the
   * earlier one, and a null command or method is skipped.
   */
  private class MethodCommander{
    private Map methodEntry = new HashMap();
   
    private void addEntry(String actionCommand, Method m){
      if(actionCommand == null || m == null){
        return;
      } else{
        methodEntry.put(actionCommand, m);
      }
    }
    
    private Object invoke(String actionCommand, Object obj, Object[] args){
      if(actionCommand == null || obj == null){
        return null;
      }
      Method method = (Method)this.methodEntry.get(actionCommand);
      if(method == null){
        return null;
      }
      try{
        // Null args fits the no-argument methods registered here; an exception from the target is
        // printed and null is returned.
        return method.invoke(obj, args);
      } catch(Exception e){
        e.printStackTrace();
      }
      return null;
    }
  }

  public void stateChanged(ChangeEvent event){
     // Any change in the tracker panel rebuilds the live tracker list at once.
     this.updateTrackerListFromModel();
  }
  
  public void statusChanged(ServerUplinkEvent event){
    int status = event.getStatus();
    // The event's index is a position in the list built from the active trackers, while the panel
    // is indexed over all entries, so the active-index array maps one to the other: with active
    // indices {0, 2, 5}, event index 1 updates entry 2.
    int[] modelIndices = this.serverTrackerPanel2.getActiveTrackerDataIndices();
    int dataIndex = event.getIndex();
    this.serverTrackerPanel2.setLastUplinkTime(new Date(), modelIndices[dataIndex]);
    this.serverTrackerPanel2.setUplinkStatus(status, modelIndices[dataIndex]);
  }
  
  public void broadcastInvoked(BroadcastEvent event){
    // The panel's list is locked while this tracker list broadcasts and unlocked when it ends;
    // events from other sources are ignored.
    if(this.serverTrackerPanel2 != null && event.getSource() == this.trackerList){
      this.serverTrackerPanel2.lockListObject();
    }
  }
  
  public void broadcastEnded(BroadcastEvent event){
    if(this.serverTrackerPanel2 != null && event.getSource() == this.trackerList){
      this.serverTrackerPanel2.unlockListObject();
    }
  }
  
  public void createAndStartServer(){
    // the admin account is recreated on each start, before the thread runs, so a caller that sees
    // serverRunning() (the admin auto-connect at launch) finds it
    adminAccount = createRandomAdminAccount();
    // A new thread object is made on each start, since a Thread that has finished cannot be
    // started again.
    this.serverThread = new ServerThread();
    this.serverThread.start();
  }
  
  public boolean serverRunning(){
    // A thread that has ended, or none created yet, counts as stopped; ServerThread ends when
    // listen returns or throws.
    return this.serverThread != null && this.serverThread.isAlive();
  }

}
