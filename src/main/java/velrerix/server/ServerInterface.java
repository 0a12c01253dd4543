/*
 * Builds a Swing window for setting up, starting and watching an embedded Hotline server, and
 * wires that server to the window's controls. The constructor first builds three tabs (status and
 * settings, trackers, log) and the Start/Stop, Close and Admin buttons. It then creates the
 * HLServer with fixed limits, wraps the accounts table so a generated admin account is always
 * present, and registers this object as the server's listener. Start runs hls.listen() on a
 * ServerThread and Stop calls shutdown on another thread. The server's callbacks adjust counters
 * that live only as label text in the status panel. Name, description, home directory and tracker
 * edits are written both to the Options object and to the server.
 */
package velrerix.server;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import velrerix.client.BorderedPanel;
import velrerix.client.ButtonPanel;
import velrerix.client.ButtonedPanel;
import velrerix.client.ConnectionInterface;
import velrerix.client.HelpTextPanel;
import velrerix.client.Options;
import org.apache.commons.codec.digest.Crypt;
import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerDispatcher;
import velrerix.hotline.HLServerListener;
import velrerix.hotline.HLServerTrackerTable;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.TimeFormat;

/**
 * One instance acts as the action listener for its buttons and text fields, dispatching on action
 * command strings, and as the HLServerListener receiving the server's events.
 */
public class ServerInterface
    implements ActionListener, HLServerListener
{
    AccountsTable           accountsTable;
    /**
     * Replaced on every server start by ServerThread; the accounts-table overrides dereference it,
     * so it must be set before their exists, get or put is called.
     */
    HLProtocol.AccountInfo  adminAccount;
    /**
     * Plain-text password matching the crypt stored in adminAccount, used by the Admin button to
     * log in locally.
     */
    String                  adminPassword;
    JButton                 cancel;
    JButton                 startStop;
    JButton                 admin;
    JFrame                  f;
    HLProtocol              hlp;
    HLServer                hls;
    /**
     * SecureRandom source for the generated admin login and password.
     */
    Random                  randomGenerator;
    Options                 rlo;
    ServerLogPanel          serverLogPanel;
    ServerStatusPanel       serverStatusPanel;
    /**
     * The thread currently blocked in hls.listen(); whether it is alive decides if the Start/Stop
     * button starts or stops.
     */
    Thread                  serverThread;
    ServerTrackerPanel      serverTrackerPanel;
    /**
     * Shared by all four address fields and all four password fields of the tracker tab, so
     * pressing Enter in either field of a row re-registers that row's tracker.
     */
    ActionListener          trackerActionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // get the index of the tracker that was updated
                int index = Integer.parseInt(e.getActionCommand().substring(e.getActionCommand().length()-1));
                try
                {
                    // bad naming: addressString is actually a hostname
                    String  addressString = serverTrackerPanel.addresses[index].getText();
                    // An empty hostname leaves both the tracker table and the saved property
                    // untouched.
                    if (addressString.equals("")) return;
                    InetAddress address = InetAddress.getByName(addressString);
                    String  password = serverTrackerPanel.passwords[index].getText();
                    // An empty password is stored in the table as null.
                    if (password.equals("")) password = null;
                    // Removes the entry registered under this row's previously saved host before
                    // adding the new one, so editing a row replaces its tracker instead of adding
                    // another; both lookups run before any change, so a failing lookup leaves the
                    // table unchanged.
                    trackerTable.remove(InetAddress.getByName(rlo.getStringProperty("ServerTrackerAddress"+index)));
                    trackerTable.put(address, password);
                    // bad naming: set the hostname, not an address
                    rlo.setProperty("ServerTrackerAddress"+index, address.getHostName());
                }
                catch (java.net.UnknownHostException ex)
                {
                    // Reached when either host lookup fails; nothing was removed or added at that
                    // point.
                    new velrerix.client.Error(f, "Sorry, unknown host: "+ex.getMessage());
                }
                // Dumps the whole table after every edit that got past the empty-host check,
                // including failed lookups.
                DebuggerOutput.debug(trackerTable.toString());
            }
        };
    /**
     * Built around hls in the constructor and handed to the server as its tracker table.
     */
    HLServerTrackerTable    trackerTable;

/**
 * Vector of Object[] profiles, filled by loadPropertyValues from the "ServerProfiles" option.
 */
private Vector  serverProfiles;
/**
 * This field and the ones below hold the values of the last profile passed to loadServerProfile,
 * taken by position.
 */
private String  profileName                 ;
private String  serverName                  ;
private String  serverDescription           ;
private String  serverDirectory             ;
private String  fileDirectory               ;
private String  serverTracker1              ;
private String  serverTracker2              ;
private String  serverTracker3              ;
private String  serverTracker4              ;
private String  serverTrackerPW1            ;
private String  serverTrackerPW2            ;
private String  serverTrackerPW3            ;
private String  serverTrackerPW4            ;
private int     maxUsers                    ;
private int     maxDownloads                ;
private int     maxUploads                  ;
private int     maxDownloadsPerUser         ;
private int     maxUploadsPerUser           ;
private int     maxDownloadQueueSpots       ;
private int     maxUploadQueueSpots         ;

  private ResourceBundle  rbundle;
  private boolean         hasExpanded;    // true only if the window has been expanded


/**
 * Builds the window, creates and configures the server, then shows the window; the server is only
 * started later, by the Start button.
 */
public ServerInterface(Options rlo)
    throws MissingResourceException
{
  this.rlo = rlo;
  // Must be assigned before any panel is built, because the panels' field initialisers and
  // constructors read rbundle and rlo through this outer instance.
  rbundle = velrerix.client.Main.rsrcb;

  f = new JFrame(EncodingUtil.convert(rbundle, "sharingSetup"));
  Container   contentPane = f.getContentPane();

  // tabbed pane with all the different options categories
  ServerStatusPanel serverStatusPanel = new ServerStatusPanel();
  HelpTextPanel serverStatusHelpPanel = new HelpTextPanel(EncodingUtil.convert(rbundle, "serverStatus"), EncodingUtil.convert(rbundle,"serverStatusHelpPanel"), serverStatusPanel);
  this.serverStatusPanel = serverStatusPanel;
  ServerTrackerPanel serverTrackerPanel = new ServerTrackerPanel(trackerActionListener);
  HelpTextPanel serverTrackerHelpPanel = new HelpTextPanel(EncodingUtil.convert(rbundle, "trackerServers"), EncodingUtil.convert(rbundle,"trackerServersHelpPanel"), serverTrackerPanel);
  this.serverTrackerPanel = serverTrackerPanel;
  ServerLogPanel serverLogPanel = new ServerLogPanel();
  this.serverLogPanel = serverLogPanel;
  JTabbedPane tabbedPane = new JTabbedPane();
  tabbedPane.addTab(EncodingUtil.convert(rbundle, "server"), null, serverStatusHelpPanel, EncodingUtil.convert(rbundle, "serverStatus"));
  tabbedPane.addTab(EncodingUtil.convert(rbundle, "trackers"), null, serverTrackerHelpPanel, EncodingUtil.convert(rbundle, "trackerServers"));
  tabbedPane.addTab(EncodingUtil.convert(rbundle, "Server_Tab_Log"), null, serverLogPanel, EncodingUtil.convert(rbundle, "serverLog"));


  // define buttons
  cancel = new JButton(EncodingUtil.convert(rbundle,"menuClose"));
  cancel.setActionCommand("ActivateCancel");
  cancel.addActionListener(this);
  startStop = new JButton(EncodingUtil.convert(rbundle,"menuStart"));
  startStop.setActionCommand("ActivateStartStop");
  startStop.addActionListener(this);
  admin = new JButton(EncodingUtil.convert(rbundle,"menuAdmin"));
  // Stays disabled until serverReady, because the admin credentials only exist once a server start
  // has created them.
  admin.setEnabled(false);
  admin.setActionCommand("ActivateAdmin");
  admin.addActionListener(this);

  // make the text components listen to changes
  serverStatusPanel.serverName.setActionCommand("SetServerName");
  serverStatusPanel.serverName.addActionListener(this);
  serverStatusPanel.serverDescription.setActionCommand("SetServerDescription");
  serverStatusPanel.serverDescription.addActionListener(this);
  // The browse button and the home-directory field send the command constants set inside
  // ServerStatusPanel, which actionPerformed compares against.
  serverStatusPanel.browseButton.addActionListener(this);
  serverStatusPanel.homeDirectory.addActionListener(this);

  // Status values stay greyed out until serverReady enables them.
  serverStatusPanel.setEnabled(false);

  // add everything together
  ButtonedPanel bp = new ButtonedPanel(tabbedPane, new ButtonPanel(new JButton[] {admin}, new JButton[] {cancel, startStop}) );
  contentPane.setLayout(new BorderLayout());
  contentPane.add(bp, BorderLayout.CENTER);

  SwingUtilities.getRootPane(f).setDefaultButton(startStop);
  f.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
        {
          close();
        }
    }
  );

  // escape = close window
  KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
  // Escape is routed through actionPerformed with the same command as the Close button, so both
  // only hide the window.
  bp.registerKeyboardAction(this, "ActivateCancel", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

  // calculate appearance size and position
  f.pack();
  Dimension   d = Toolkit.getDefaultToolkit().getScreenSize();
  Dimension   w = f.getSize();
  // Centres the packed window; a 1920x1080 screen and a 600x400 window give position (660, 340).
  f.setLocation(d.width/2-w.width/2, d.height/2-w.height/2);


  // initialize the server components
      randomGenerator = new SecureRandom();
      hlp = new HLProtocol();
      try
      {
        // Loaded by name through reflection; a failure here only prints a stack trace.
        hls = (HLServer) Class.forName("velrerix.hotline.HLServer").newInstance();
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }

      // Fixed starting limits, set before any listener, account table or tracker table is
      // attached.
      hls.setMaximumUsers(10);
      hls.setMaximumDownloads(2);
      hls.setMaximumUploads(3);
      hls.setMaximumDownloadsPerUser(1);
      hls.setMaximumUploadsPerUser(1);
      hls.setMaximumDownloadQueueSpots(20);
      hls.setMaximumUploadQueueSpots(20);

  trackerTable = new HLServerTrackerTable(hls);

  // make 'admin' account always present
  accountsTable = new AccountsTable(hls, new File(velrerix.client.Main.CONFIGURATION_DIRECTORY, "accounts"))
    {
      public boolean exists(String login)
        {
          if (login.equals(adminAccount.login)) return true;
          else return super.exists(login);
        }

      public HLProtocol.AccountInfo get(String login)
        {
          if (login.equals(adminAccount.login)) return adminAccount;
          else return super.get(login);
        }

      public void put(String login, HLProtocol.AccountInfo newAccount)
        {
          // The admin entry is taken out of the inherited table during super.put and put back
          // afterwards, so super.put works on a table without it, and a put under the admin login
          // ends up replaced by adminAccount.
          table.remove(adminAccount.login);
          super.put(login, newAccount);
          table.put(adminAccount.login, adminAccount);
        }
    };

  // some properties which are not interface specific
  try
    {
      // Expects the "Path.ServerHome" option to hold a File; if the server rejects it, the option
      // and the field fall back to the server's current home directory and the user is told.
      hls.setHomeDirectory((File) rlo.getProperty("Path.ServerHome"));
    }
  catch (IllegalArgumentException e)
    {
      rlo.setProperty("Path.ServerHome", hls.getHomeDirectory());
      serverStatusPanel.homeDirectory.setText(hls.getHomeDirectory().toString());
      // inform the user of the error
      new velrerix.client.Error(f, e.getMessage()+". Please select another path.");
    }
  // Listener, accounts and trackers are attached before the window is shown, so they are in place
  // before any start.
  hls.setHLServerListener(this);
  hls.setAccountsTable(accountsTable);
  hls.setTrackerTable(trackerTable);


  // ok, we got everything, so, show it
  show();
}




/**
 * Runs on the event thread for buttons, text fields and the Escape key, choosing the branch by
 * action command.
 */
public final void actionPerformed(ActionEvent ae)
{
  if (ae.getActionCommand().equals("ActivateCancel"))
    {
      close();
    }
  else if (ae.getActionCommand().equals("ActivateStartStop"))
    {
      // A live server thread means the server is running, so this press stops it; otherwise a
      // fresh ServerThread is created, since a finished Thread cannot be started again.
      if (serverThread != null && serverThread.isAlive())
        {
          // prevent pushing stop button twice, it will be enabled later again
          new Thread()
            {
              // hls.shutdown runs off the event thread so the window keeps responding;
              // ServerThread's own ending code then restores the Start label.
              public void run()
              {
                startStop.setEnabled(false);
                hls.shutdown("Stopped by admin");
                serverStatusPanel.reset();
                startStop.setEnabled(true);
              }
            }
            .start();
          return;
        }
      else
        {
          serverThread = new ServerThread();
          serverThread.start();
        }
    }
  else if (ae.getActionCommand().equals("ActivateAdmin"))
    {
      // Connects to the local server on port 5500 with the generated admin login and plain-text
      // password, using the current server name as the window title.
      new ConnectionInterface("127.0.0.1", 5500, adminAccount.login, adminPassword, serverStatusPanel.serverName.getText(), "Admin", System.getProperty("file.encoding"), false,false,false);
    }
  else if (ae.getActionCommand().equals("SetServerName"))
    {
      rlo.setProperty("ServerName", serverStatusPanel.serverName.getText());
      hls.setServerName(serverStatusPanel.serverName.getText());
    }
  else if (ae.getActionCommand().equals("SetServerDescription"))
    {
      rlo.setProperty("ServerDescription", serverStatusPanel.serverDescription.getText());
      hls.setServerDescription(serverStatusPanel.serverDescription.getText());
    }
  else if (ae.getActionCommand().equals(ServerStatusPanel.COMMAND_ACTIVATE_BROWSE))
    {
      // The chooser opens at the saved home path.
      JFileChooser    fc = new JFileChooser(((File) rlo.getProperty("Path.ServerHome")).getPath());
      fc.setDialogTitle(EncodingUtil.convert(rbundle,"selectSharingDirectory"));
      // Takes the directory being browsed when the dialog was approved, not a selected file.
      if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION && fc.getCurrentDirectory() != null)
        {
          // The field shows the new path at once, but the option is only saved after the server
          // accepts it.
          serverStatusPanel.homeDirectory.setText(fc.getCurrentDirectory().getPath());
          // set the server home path immediatly (analog copy in ActivateSetHomeDir)
          File    newDirectory = new File(serverStatusPanel.homeDirectory.getText());
          try
            {
              hls.setHomeDirectory(newDirectory);
              rlo.setProperty("Path.ServerHome", newDirectory);
            }
          catch (IllegalArgumentException ex)
            {
              // inform the user of the error
              new velrerix.client.Error(f, ex.getMessage()+". Please select another home directory.");
            }
        }
    }
  else if (ae.getActionCommand().equals(ServerStatusPanel.COMMAND_ACTIVATE_SET_HOME_DIR))
    {
      // Applies the path typed in the home field on Enter; if the server rejects it, the field
      // keeps the rejected text while the server and the option keep the old path.
      File    newDirectory = new File(serverStatusPanel.homeDirectory.getText());
      try
        {
          hls.setHomeDirectory(newDirectory);
          rlo.setProperty("Path.ServerHome", newDirectory);
        }
      catch (IllegalArgumentException ex)
        {
          // inform the user of the error
          new velrerix.client.Error(f, ex.getMessage()+". Please select another home directory.");
        }
    }
}




/**
 * Hides the window without touching the server thread, saving the name and description even if
 * Enter was never pressed.
 */
public void close()
{
  rlo.setProperty("ServerName", serverStatusPanel.serverName.getText());
  rlo.setProperty("ServerDescription", serverStatusPanel.serverDescription.getText());
  if (f != null) f.setVisible(false);
}




public void show()
{
  if (f != null) f.setVisible(true);
}




// HLServerListener methods --------------------------------------------------------------------
public void logLine(String line)
{
  // called by HLServer
  serverLogPanel.writeln(line);
}




/**
 * No action is taken on standby.
 */
public void serverStandby()
{
}




/**
 * Switches the window into the running state once the server calls back as ready.
 */
public void serverReady()
{
  // disable the button until the status is filled in
  startStop.setEnabled(false);
  // switch the button label and set start time
  startStop.setText(EncodingUtil.convert(rbundle,"menuStop"));
  serverStatusPanel.values[serverStatusPanel.SINCE].setText(TimeFormat.formatDateAndTime(System.currentTimeMillis()));
  try
  {
   InetAddress[]      all = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
   String             adresses = "";

   for (int i = 0; i < all.length; i++)
   {
    adresses += all[i].getHostAddress();
    if (i+1 < all.length) adresses += ", ";
   }
   serverStatusPanel.values[ServerStatusPanel.SERVER_ADDRESS].setText(adresses);

   // Packs only on the first start, since the address text may widen the layout; later starts keep
   // the window size the user has.
   if (!hasExpanded)
   {
    f.pack();
    hasExpanded = true;
   }
  }
  catch (UnknownHostException e) {}
  // The server runs whether or not the local host name resolves, so the controls are enabled
  // either way.
  serverStatusPanel.setEnabled(true);
  admin.setEnabled(true);
  startStop.setEnabled(true);
}




/**
 * A started transfer raises both its in-progress counter and its total counter;
 * transferProgressStop lowers only the in-progress one, so totals keep accumulating.
 */
public void transferProgressStart(final HLServer.TransferRequest tr)
{
  // count transfers
  updateProgress(tr, 1);
  // count grabs in server status panel
  updateTransfer(tr, 1, serverStatusPanel.DOWNLOAD_COUNTER, serverStatusPanel.UPLOAD_COUNTER);
}




/**
 * Lowers only the in-progress counter for the transfer's direction.
 */
public void transferProgressStop(final HLServer.TransferRequest tr)
{
  updateProgress(tr, -1);
}




public void userChanged(final HLServerDispatcher hld)
{
}




/**
 * Queue counters go up when a transfer is queued and down when it leaves the queue, split by
 * upload or download.
 */
public void transferQueueStart(final HLServer.TransferRequest tr)
{
  updateQueue(tr, 1);
}




public void transferQueueStop(final HLServer.TransferRequest tr)
{
  updateQueue(tr, -1);
}




/**
 * Raises the current and total connection counts.
 */
public void userJoined(final HLServerDispatcher client)
{
  updateTextField(serverStatusPanel.CURRENTLY_CONNECTED, 1);
  updateTextField(serverStatusPanel.CONNECTION_COUNTER, 1);
  // also update the connection peak
  int   currentlyConnected = getTextFieldValue(serverStatusPanel.CURRENTLY_CONNECTED);
  int   connectionPeak = getTextFieldValue(serverStatusPanel.CONNECTION_PEAK);
  // Current grows by one per join, so raising the peak by one keeps it equal to the highest value;
  // with current 5 and peak 4 the peak becomes 5.
  if (currentlyConnected > connectionPeak)
    updateTextField(serverStatusPanel.CONNECTION_PEAK, 1);
}




/**
 * Only the current count goes down; the total and the peak keep their values.
 */
public void userLeft(final HLServerDispatcher client)
{
  updateTextField(serverStatusPanel.CURRENTLY_CONNECTED, -1);
}




/**
 * This and the remaining listener callbacks do nothing, so chat, news and account events are not
 * shown in this window.
 */
public void chatSent(HLServerDispatcher client, String chat, boolean isAction)
{
}




public void logText(String text)
{
}




public void flatnewsPosted(final HLServerDispatcher client, String newPost)
{
}




public void accountCreated(final HLServerDispatcher client, final HLProtocol.AccountInfo ai)
{
}




public void accountModified(final HLServerDispatcher client, final HLProtocol.AccountInfo ai)
{
}




public void accountDeleted(final HLServerDispatcher client, final String login)
{
}
// end of HLServerListener methods ------------------------------------------------------------




// profile handling methods -------------------------------------------------------------------
protected void loadPropertyValues()
{

  // A stored "ServerProfiles" value is cast to Vector; if none is stored, an empty Vector is used.
  Object loadedObject = rlo.getProperty("ServerProfiles");
  if (loadedObject != null)
    {
      serverProfiles = (Vector) loadedObject;
    }
  else
    {
      serverProfiles = new Vector();
    }
}




/**
 * Returns null when profiles were never loaded or the index is out of range; elements are cast to
 * Object[].
 */
protected Object[] extractServerProfile(int index)
{
    if (serverProfiles == null) return null;
    if (index < 0 || index >= serverProfiles.size()) return null;
    return (Object[]) serverProfiles.elementAt(index);
}




/**
 * Only replaces an existing slot; an out-of-range index or unloaded profiles are ignored, so this
 * cannot append.
 */
protected void storeServerProfileAt(int index, Object[] serverProfile)
{
    if (serverProfiles == null) return;
    if (index < 0 || index >= serverProfiles.size()) return;
    serverProfiles.setElementAt(serverProfile, index);
}




/**
 * Positional layout: 0 profile name, 1 to 2 server name and description, 3 to 4 directories, 5 to
 * 8 tracker hosts, 9 to 12 tracker passwords, 13 to 19 Integer limits. The array needs at least 20
 * elements, non-null entries and Integers at 13 to 19, or an exception is thrown.
 */
protected void loadServerProfile(Object[] serverProfile)
{
        profileName                 = serverProfile[0].toString();
        serverName                  = serverProfile[1].toString();
        serverDescription           = serverProfile[2].toString();
        serverDirectory             = serverProfile[3].toString();
        fileDirectory               = serverProfile[4].toString();
        serverTracker1              = serverProfile[5].toString();
        serverTracker2              = serverProfile[6].toString();
        serverTracker3              = serverProfile[7].toString();
        serverTracker4              = serverProfile[8].toString();
        serverTrackerPW1            = serverProfile[9].toString();
        serverTrackerPW2            = serverProfile[10].toString();
        serverTrackerPW3            = serverProfile[11].toString();
        serverTrackerPW4            = serverProfile[12].toString();
        maxUsers                    = ((Integer) serverProfile[13]).intValue();
        maxDownloads                = ((Integer) serverProfile[14]).intValue();
        maxUploads                  = ((Integer) serverProfile[15]).intValue();
        maxDownloadsPerUser         = ((Integer) serverProfile[16]).intValue();
        maxUploadsPerUser           = ((Integer) serverProfile[17]).intValue();
        maxDownloadQueueSpots       = ((Integer) serverProfile[18]).intValue();
        maxUploadQueueSpots         = ((Integer) serverProfile[19]).intValue();
}

// end of profile handling methods -------------------------------------------------------------



HLProtocol.AccountInfo createRandomAdminAccount()
{
  // Only the crypt of the password with a random salt goes into the account; the plain text is kept in
  // adminPassword for the local admin connection.
  adminPassword = createRandomString();
  // The login is also a fresh random string, so login and password both change on every start, and
  // the accounts-table overrides follow the new login through adminAccount.
  return hlp.new AccountInfo(createRandomString(), "rl admin user", Crypt.crypt(adminPassword), -1L, null);
}




String createRandomString()
{
  // Joins two random ints in unpadded hex, giving 2 to 16 characters; 0x1a2b and 0xff give
  // "1a2bff".
  return Integer.toHexString(randomGenerator.nextInt()) + Integer.toHexString(randomGenerator.nextInt());
}




/**
 * Parses the label's text, so a label holding a non-integer throws NumberFormatException; labels
 * start at "0" and reset() puts "0" back.
 */
int getTextFieldValue(int index)
{
  return Integer.parseInt(serverStatusPanel.values[index].getText());
}




void updateProgress(HLServer.TransferRequest tr, int delta)
{
  updateTransfer(tr, delta, serverStatusPanel.DOWNLOADS_IN_PROGRESS, serverStatusPanel.UPLOADS_IN_PROGRESS);
}




void updateQueue(HLServer.TransferRequest tr, int delta)
{
  updateTransfer(tr, delta, serverStatusPanel.DOWNLOADS_IN_QUEUE, serverStatusPanel.UPLOADS_IN_QUEUE);
}




void updateTextField(int index, int delta)
{
  int   oldValue = getTextFieldValue(index);
  // Read-modify-write on the label text; "3" with delta -1 becomes "2".
  serverStatusPanel.values[index].setText(""+(oldValue+delta));
}



// type 1 denotes an upload
void updateTransfer(HLServer.TransferRequest tr, int delta, int dlIndex, int ulIndex)
{
  // Anything other than FILE_UPLOAD is counted in the download column.
  int index = dlIndex;
  if (tr.type == HLServer.TransferRequest.FILE_UPLOAD) index = ulIndex;
  updateTextField(index, delta);
}


/**
 * One instance per start; run() stays blocked in hls.listen() until the server stops.
 */
class ServerThread
    extends Thread
{
  public void run()
  {
    try
    {
      // make a new admin account
      adminAccount = createRandomAdminAccount();
      serverLogPanel.writeln("\nStarting server ...");
      hls.listen();
    }
    // this exception is thrown when the server was shut down
    catch (SocketException se)
    {
      // Uses the exception's message when there is one, otherwise its toString().
      String  reason = se.toString();
      if (se.getMessage() != null) reason = se.getMessage();
      serverLogPanel.writeln("Server shut down ("+reason+")");
    }
    // actual exceptions which caused the server to stop
    catch (Exception e)
    {
      String  reason = e.toString();
      if (e.getMessage() != null) reason = e.getMessage();
      serverLogPanel.writeln("Server shut down ("+reason+")");
      DebuggerOutput.stackTrace(e);
    }
    // Runs however listen() ended, putting the button back to Start, disabling Admin and zeroing
    // the status values.
    startStop.setText(EncodingUtil.convert(rbundle,"menuStart"));
    admin.setEnabled(false);
    serverStatusPanel.setEnabled(false);
    serverStatusPanel.reset();
  }
}


/**
 * The int constants index both labels and values; 0 to 10 match the resource keys "serverStatus_0"
 * to "serverStatus_10".
 */
class ServerStatusPanel
    extends JPanel
{
public static final int SERVER_ADDRESS = 0;
public static final int SINCE = 1;
public static final int CURRENTLY_CONNECTED = 2;
public static final int DOWNLOADS_IN_PROGRESS = 3;
public static final int UPLOADS_IN_PROGRESS = 4;
public static final int DOWNLOADS_IN_QUEUE = 5;
public static final int UPLOADS_IN_QUEUE = 6;
public static final int DOWNLOAD_COUNTER = 7;
public static final int UPLOAD_COUNTER = 8;
public static final int CONNECTION_PEAK = 9;
public static final int CONNECTION_COUNTER = 10;
/**
 * Column width of each limit input field in the access panel.
 */
public static final int TEXTFIELD_WIDTH = 4;

/**
 * Built in a field initialiser, so it reads the outer rbundle before the constructor body runs.
 */
private JLabel[]    labels = makeLabels();

// server settings and status values
  JButton browseButton;
JTextField  serverName;
JTextField  serverDescription;
JTextField  homeDirectory;
  /**
   * One value label per status label, filled with "0" labels by setInitialValues.
   */
  JLabel[]    values = new JLabel[labels.length];
// access config panel
  JPanel      accessConfigPanel;

// These commands must correspond to the actual commands
// in ServerInterface's actionPerformed() method!
  static final String    COMMAND_ACTIVATE_SET_HOME_DIR = "ActivateSetHomeDir";
  static final String    COMMAND_ACTIVATE_BROWSE = "ActivateBrowse";



ServerStatusPanel()
{
  // Must run before makeStatusBottomPanel, whose addRow calls read values[i].
  setInitialValues(values);

  setOpaque(true);
  setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  add(makeStatusTopPanel());
  add(makeStatusBottomPanel());
}




/**
 * Shows or hides only the status labels and values, not the panel or its text fields.
 */
public void setVisible(boolean b)
{
  for (int i = 0; i < values.length; i++)
    {
      labels[i].setVisible(b);
      values[i].setVisible(b);
    }
}




/**
 * Queues the change on the event thread, because ServerThread calls it too; only the status labels
 * and values change, not the panel's text fields.
 */
public void setEnabled(final boolean b)
{
  EventQueue.invokeLater(new Runnable()
    {
      public void run()
        {
          for (int i = 0; i < values.length; i++)
            {
              labels[i].setEnabled(b);
              values[i].setEnabled(b);
            }
        }
    });
}




protected JLabel[] makeLabels()
{
  JLabel[] labels = new JLabel[]
  {
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_0")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_1")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_2")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_3")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_4")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_5")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_6")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_7")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_8")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_9")+": "),
    new JLabel(EncodingUtil.convert(rbundle, "serverStatus_10")+": ")
  };
  return labels;
} // protected JLabel[] makeLabels()




// creates top panel of the server status panel
private JPanel makeStatusTopPanel()
{
  JPanel  topPanel = new JPanel(new GridBagLayout());
  GridBagConstraints gbc = new GridBagConstraints();

  // set gridbagconstraints to named row
  gbc.anchor = GridBagConstraints.WEST;
  gbc.gridx = 0;
  gbc.gridy = 0;
  gbc.weightx=1;
  gbc.weighty=1;
  gbc.gridwidth = 1;
  gbc.gridheight = 1;

  // Fields start from the saved options; "Path.ServerHome" must hold a File here.
  serverName = new JTextField(rlo.getStringProperty("ServerName"), 25);
  serverDescription = new JTextField(rlo.getStringProperty("ServerDescription"), 25);
  homeDirectory = new JTextField(((File) rlo.getProperty("Path.ServerHome")).toString(), 25);
  homeDirectory.setActionCommand(COMMAND_ACTIVATE_SET_HOME_DIR);
  browseButton = new JButton(EncodingUtil.convert(rbundle,"menuBrowse")+" ...");
  browseButton.setActionCommand(COMMAND_ACTIVATE_BROWSE);

  topPanel.add(new JLabel(EncodingUtil.convert(rbundle,"serverName")+": "), gbc);
  // Name and description span two columns so they line up with the home field plus browse button
  // in the third row.
  gbc.gridwidth = 2;
  gbc.gridx++;
  topPanel.add(serverName, gbc);
  gbc.gridy++;

  gbc.gridwidth = 1;
  gbc.gridx = 0;
  topPanel.add(new JLabel(EncodingUtil.convert(rbundle,"serverDescription")+": "), gbc);
  gbc.gridwidth = 2;
  gbc.gridx++;
  topPanel.add(serverDescription, gbc);
  gbc.gridy++;

  gbc.gridwidth = 1;
  gbc.gridx = 0;
  topPanel.add(new JLabel(EncodingUtil.convert(rbundle,"shareFilesFrom")+": "), gbc);

  gbc.gridx++;
  topPanel.add(homeDirectory, gbc);
  gbc.gridx++;
  topPanel.add(browseButton, gbc);

  return topPanel;
} // private JPanel makeStatusTopPanel()




private JPanel makeStatusBottomPanel()
{
  JPanel bottomPanel = new JPanel();

  // add left status panel
  JPanel  leftStatusPanel = new JPanel(new GridBagLayout());

  GridBagConstraints gbc2 = new GridBagConstraints();
  gbc2.weightx=1;
  gbc2.weighty=1;
  gbc2.gridy = 0;
  // A fill switch of -1 stretches only the label column; each addRow moves gbc2 down one row.
  for (int i = 0; i < labels.length; i++) addRow(leftStatusPanel, i, gbc2, -1);

  // add separator
  JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
  // get other panel
  accessConfigPanel=getAccessConfigurationPanel();

  bottomPanel.add(leftStatusPanel);
  bottomPanel.add(separator);
  bottomPanel.add(accessConfigPanel);

  // Set separator heights
  separator.setPreferredSize(new Dimension(separator.getPreferredSize().width, bottomPanel.getPreferredSize().height-8));

  return bottomPanel;
} // private JPanel makeStatusBottomPanel()




protected void setInitialValues(JLabel[] vlabels)
{
  for (int i = 0; i < vlabels.length; i++)
    vlabels[i] = new JLabel("0");
}




public JLabel[] getValues()
{
  return values;
}




void addRow(int i, GridBagConstraints gbc)
{
  addRow((JPanel) null, labels[i], values[i], gbc);
}




void addRow(JPanel panel, int i, GridBagConstraints gbc)
{
  addRow(panel, labels[i], values[i], gbc);
}




void addRow(JPanel panel, int i, GridBagConstraints gbc, int fillSwitch)
{
  addRow(panel, labels[i], values[i], gbc, fillSwitch);
}




void addRow(Component l, Component v, GridBagConstraints gbc)
{
  addRow((JPanel) null, l, v, gbc);
}




void addRow(JPanel panel, Component l, Component v, GridBagConstraints gbc)
{
  addRow(panel, l, v, 1, 1, 0, gbc);
}




void addRow(JPanel panel, Component l, Component v, GridBagConstraints gbc, int fillSwitch)
{
  addRow(panel, l, v, 1, 1, fillSwitch, gbc);
}




/**
 * Puts the label in column 0 and the value in the next column, ending the row. Fill switch -1
 * stretches only the label, 1 only the value, 2 both, any other value neither. A null panel means
 * this panel, and gridy advances so calls stack.
 */
void addRow(JPanel panel, Component l, Component v, int weightx1, int weightx2, int fillSwitch, GridBagConstraints gbc)
{
  if (panel == null) panel = this;

  gbc.gridx = 0;
  switch (fillSwitch)
    {
case -1:
case 2:
      gbc.fill = GridBagConstraints.HORIZONTAL;
      break;
default:
      gbc.fill = GridBagConstraints.NONE;
    }
  gbc.anchor = GridBagConstraints.WEST;
  gbc.gridwidth = GridBagConstraints.RELATIVE;
  gbc.weightx = weightx1;
  panel.add(l, gbc);
  gbc.gridx++;
  switch (fillSwitch)
    {
case 1:
case 2:
      gbc.fill = GridBagConstraints.HORIZONTAL;
      break;
default:
      gbc.fill = GridBagConstraints.NONE;
    }
  gbc.anchor = GridBagConstraints.EAST;
  gbc.gridwidth = GridBagConstraints.REMAINDER;
  gbc.weightx = weightx2;
  panel.add(v, gbc);
  gbc.gridy++;
}  // void addRow(JPanel panel, Component l, Component v, int weightx1, int weightx2, int fillSwitch, GridBagConstraints gbc)




protected JPanel getAccessConfigurationPanel()
    throws MissingResourceException
{
  // Returns the cached panel if one exists; on the first call from makeStatusBottomPanel it is
  // still null.
  if (accessConfigPanel!=null) return accessConfigPanel;

  GridBagLayout      gbl = new GridBagLayout();
  GridBagConstraints gbc = new GridBagConstraints();
  JPanel panel = new JPanel(gbl);

  // add fields for clients to panel
  String[] propertyNames = {"MaximumUsers", "MaximumDownloads", "MaximumUploads", "MaximumDownloadsPerUser", "MaximumUpoloadsPerUser", "MaximumDownloadQueueSpots", "MaximumUploadQueueSpots"};

  addInputFields(panel, gbc, propertyNames, TEXTFIELD_WIDTH);

  return panel;
}




/**
 * Builds a two-column grid of label and empty text field starting at row 0, one row per property
 * name.
 */
private void addInputFields(JPanel panel, GridBagConstraints gbc, String[] propertyNames, int fieldWidth)
{
  gbc.gridy = 0;
  gbc.weightx = 1;

  for (int c=0;c<propertyNames.length;c++)
    {
      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(EncodingUtil.convert(rbundle, propertyNames[c])), gbc);
      gbc.gridx = 1;
      gbc.anchor = GridBagConstraints.EAST;
      panel.add(new JTextField(fieldWidth), gbc);
      gbc.gridy++;
    }
}




/**
 * Queued on the event thread; every value, including address and start time, goes back to "0".
 */
public void reset()
{
  EventQueue.invokeLater(new Runnable()
    {
      public void run()
        {
          for (int i = 0; i < values.length; i++)
            {
              values[i].setText("0");
            }
        }
    });
}
}


// servertrackerpanel -------------------------------------------------------------------------
class ServerTrackerPanel
    extends JPanel
{

/**
 * One address field and one password field per tracker row, four rows.
 */
JTextField[]        addresses = new JTextField[4];
JTextField[]        passwords = new JTextField[4];

// These command prefixes are followed by the tracker index; the listener
// reads the index from the last character of the command.
  static final String    COMMAND_ACTIVATE_TRACKER_ADDRESS = "ActivateTrackerAddress";
  static final String    COMMAND_ACTIVATE_TRACKER_PASSWORD = "ActivateTrackerPassword";



ServerTrackerPanel(ActionListener actionListener)
{
  // a GridBagLayout is used to align the two input fields of each row
  setLayout(new GridBagLayout());
  GridBagConstraints gbc = new GridBagConstraints();
  // Rows start at column 1, row 1; addRow moves gridx back to 1 after each row.
  gbc.gridx = 1;
  gbc.gridy = 1;
  // since we add text only and dont want any automatic centering here we'll use WEST
  gbc.anchor = GridBagConstraints.WEST;

  for (int i = 0; i < 4; i++)
    {
      // Property keys and commands are 0-based, e.g. the second row reads "ServerTrackerAddress1",
      // the key the tracker listener saves it under, and sends "ActivateTrackerAddress1".
      addresses[i] = new JTextField((String) rlo.getProperty("ServerTrackerAddress"+i), 15);
      addresses[i].setActionCommand(COMMAND_ACTIVATE_TRACKER_ADDRESS+i);
      addresses[i].addActionListener(actionListener);
      passwords[i] = new JTextField((String) rlo.getProperty("ServerTrackerPassword"+i), 10);
      passwords[i].setActionCommand(COMMAND_ACTIVATE_TRACKER_PASSWORD+i);
      passwords[i].addActionListener(actionListener);
      addRow(i, gbc);
     }

    // try to fill free space with some strecher. Actually only the last cell
    // fits this requirement.
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    // A final glue row, added with weights of 1 after the four rows were added with weight 0,
    // takes up the spare space so the rows stay packed together.
    addRow(Box.createGlue(), Box.createGlue(), Box.createGlue(), Box.createGlue(), gbc);
} // ServerTrackerPanel(ActionListener actionListener)




// Adds one row to the panel. First param is the number of the tracker
// whose fields are added
void addRow(int i, GridBagConstraints gbc)
{
  addRow(new JLabel(EncodingUtil.convert(rbundle,"address")+": "), addresses[i], new JLabel(EncodingUtil.convert(rbundle,"password")+": "), passwords[i], gbc);
}




// Helper method to add constraint-bound components to the panel
void addRow(Component l, Component v, Component l2, Component p, GridBagConstraints gbc)
{
  // Lays out label, address field, label, password field in four columns, letting only the two
  // fields stretch horizontally.
  gbc.fill = GridBagConstraints.NONE;
  gbc.anchor = GridBagConstraints.WEST;
  add(l, gbc);
  gbc.gridx++;
  gbc.fill = GridBagConstraints.HORIZONTAL;
  gbc.anchor = GridBagConstraints.EAST;
  add(v, gbc);
  gbc.gridx++;
  gbc.fill = GridBagConstraints.NONE;
  add(l2, gbc);
  gbc.gridx++;
  gbc.fill = GridBagConstraints.HORIZONTAL;
  add(p, gbc);
  gbc.gridx = 1;
  gbc.gridy++;
} // void addRow(Component l, Component v, Component l2, Component p, GridBagConstraints gbc)

} // class ServerTrackerPanel


// serverlogpanel -----------------------------------------------------------------------------
class ServerLogPanel
    extends BorderedPanel
{
JTextArea           textArea;



ServerLogPanel()
{
  // top panel headline
  setTitle(EncodingUtil.convert(rbundle, "serverLog"));

  // panel content
  textArea = new JTextArea(18, 50);
  // The log font comes from the "Font.text" option.
  textArea.setFont((Font) rlo.getProperty("Font.text"));
  setLayout(new BorderLayout());
  add(new JScrollPane(textArea), BorderLayout.CENTER);
}




public void writeln(final String s)
{
  // use invokeLater() because writeln() is called from different threads
  // and Swing is not thread-safe
  EventQueue.invokeLater(new Runnable()
    {
      public void run()
        {
          textArea.append(s+"\n");
          // Moves the caret to the end so the scroll pane follows the newest line.
          textArea.setCaretPosition(textArea.getText().length());
        }
    });
}
}

} // class ServerInterface
