/*
 * Builds and runs one main application window: a frame whose centre is a tabbed pane of server
 * connections, under a menu bar whose items and Ctrl+F1 to Ctrl+F10 shortcuts all send action
 * commands back to this object. processMenuAction dispatches on those command strings and creates
 * most helper windows (options, sharing, trackers, bookmarks, about, manual, memory meter) lazily
 * on first use, keeping the shared ones in static fields of Main. Connections register their tab
 * component through addConnectionPane and removeConnectionPane. The map of tabs to connections is
 * updated on the caller's thread, while every change to the tabbed pane is queued on the Swing
 * event thread. Each shell adds itself to Main's list of shells. Only the first shell runs admin
 * auto-connect and bookmark auto-connect, after its queued bookmark-menu build.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velrerix.hotline.HLBookmarkFile;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.FilenameUtils;
import velrerix.utils.GraphicUtils;
import velrerix.utils.MemoryMeterFrame;
import velrerix.utils.TextUtils;
import velrerix.utils.ThreadLister;

/**
 * Serves as the action listener for every menu item and shortcut it creates, and as the Parent
 * handed to the options and tracker windows built by reflection.
 */
public class Shell implements Parent, ActionListener, WindowListener, WindowFocusListener, WindowStateListener {
    /**
     * Main frame of this window; set to null once the window has closed, which queued tasks check
     * before touching it.
     */
    protected JFrame f;
    /**
     * True while at least one connection tab exists; set on the event thread when a tab is added
     * and cleared when the last one goes, and read by rebuildBookmarkMenu to decide whether "add
     * bookmark" starts enabled.
     */
    public boolean existsActiveConnection = false;
    /**
     * Maps each tab's component to the ConnectionInterface that owns it; entries change on the
     * caller's thread, before the matching tab change runs on the event thread.
     */
    Map connections;
    Container contentPane;
    /**
     * Reference to this shell for the anonymous classes below, where this names the inner object.
     */
    Shell self;
    JMenu bookmarkMenu;
    JMenuItem closeConnectionMenuItem;
    JMenuItem saveBookmarkAsMenuItem;
    JMenuItem addBookmarkMenuItem;
    JMenuItem homeLineMenuItem;
    /**
     * Replaced by a fresh JTabbedPane whenever its last tab is removed, so code must read the
     * field each time rather than keep an old reference.
     */
    JTabbedPane connectionsPanel;
    /**
     * New-connection dialog of this window, created on first use and only shown again afterwards.
     */
    ConnectInterface tripConnect;
    /**
     * Count of transfers in progress; when it is above zero, closing the window asks for
     * confirmation first.
     */
    int activeTransfers = 0;
    /**
     * Thread list dialog, created on the first request and reused after that.
     */
    private ThreadLister tl;
    
    /**
     * Set at the end of the queued bookmark-menu build; the startup auto-connect waits on it
     * before reading menu items.
     */
    private boolean bookmarkMenuIsBuilt=false;
    
    @SuppressWarnings("unchecked")
    public Shell() {
        self = this;
        connections = new HashMap();
        Font smallFont = (Font) Main.rlo.getProperty("Font.gui");

        f = new JFrame(EncodingUtil.convert(Main.rsrcb, "applicationName"));
        // Focus changes drive the shared SystemTrayIcon.mainfocus flag through windowGainedFocus
        // and windowLostFocus.
        f.addWindowFocusListener(this);
        f.addWindowStateListener(this);
        contentPane = f.getContentPane();

        connectionsPanel = new JTabbedPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(connectionsPanel, BorderLayout.CENTER);

        JMenu velrerixMenu = new JMenu("VelreRix GL");
        
        JMenuItem newConnectionMenuItem = velrerixMenu.add(EncodingUtil.convert(Main.rsrcb, "menuNewConnection") + " ...");
        newConnectionMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        newConnectionMenuItem.setActionCommand("NewConnection");
        newConnectionMenuItem.addActionListener(this);

        closeConnectionMenuItem = velrerixMenu.add(EncodingUtil.convert(Main.rsrcb, "menuCloseConnection"));
        closeConnectionMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
        closeConnectionMenuItem.setActionCommand("CloseConnection");
        closeConnectionMenuItem.addActionListener(this);
        // Stays disabled until addConnectionPane adds the first tab, and is disabled again when
        // the last tab is removed.
        closeConnectionMenuItem.setEnabled(false);
        
        JMenuItem openNewWindowMenuItem = velrerixMenu.add(EncodingUtil.convert(Main.rsrcb, "menuOpenNewWindow"));
        // Ctrl+Alt+N opens a whole new window, while plain Ctrl+N opens the new-connection dialog.
        openNewWindowMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK));
        openNewWindowMenuItem.setActionCommand("OpenNewWindow");
        openNewWindowMenuItem.addActionListener(this);
        velrerixMenu.addSeparator();

        JMenuItem quitMenuItem = velrerixMenu.add(EncodingUtil.convert(Main.rsrcb, "menuQuit"));
        quitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
        quitMenuItem.setActionCommand("Quit");
        quitMenuItem.addActionListener(this);

        
        JMenu editMenu = new JMenu(EncodingUtil.convert(Main.rsrcb, "menuEdit"));
        // Cut, copy and paste are added disabled and with no listener, so they never send a
        // command.
        editMenu.add(EncodingUtil.convert(Main.rsrcb, "menuCut")).setEnabled(false);
        editMenu.add(EncodingUtil.convert(Main.rsrcb, "menuCopy")).setEnabled(false);
        editMenu.add(EncodingUtil.convert(Main.rsrcb, "menuPaste")).setEnabled(false);
        editMenu.addSeparator();

        JMenuItem optionsMenuItem = editMenu.add(EncodingUtil.convert(Main.rsrcb, "menuOptions") + " ...");
        optionsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        optionsMenuItem.addActionListener(this);
        optionsMenuItem.setActionCommand("ActivateOptions");

        bookmarkMenu = new JMenu(EncodingUtil.convert(Main.rsrcb, "menuBookmarks"));
        // The build is queued on the event thread, so bookmarkMenu is still empty when this
        // returns; the auto-connect task below depends on this order.
        rebuildBookmarkMenu();
        
        JMenu trackerMenu = new JMenu(EncodingUtil.convert(Main.rsrcb, "menuTracker"));

        JMenuItem manageTrackerMenuItem = trackerMenu.add(EncodingUtil.convert(Main.rsrcb, "menuManageTrackers") + " ...");
        manageTrackerMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
        manageTrackerMenuItem.setActionCommand("ManageTrackers");
        manageTrackerMenuItem.addActionListener(this);

        JMenu sharingMenu = new JMenu(EncodingUtil.convert(Main.rsrcb, "menuSharing"));

        JMenuItem sharingSetupMenuItem = sharingMenu.add(EncodingUtil.convert(Main.rsrcb, "menuSharingSetup") + " ...");
        sharingSetupMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        sharingSetupMenuItem.setActionCommand("SharingSetup");
        sharingSetupMenuItem.addActionListener(this);
        
        JMenu helpMenu = new JMenu(EncodingUtil.convert(Main.rsrcb, "help"));
        JMenuItem aboutMenuItem = helpMenu.add(EncodingUtil.convert(Main.rsrcb, "menuAbout") + " ...");
        JMenuItem manualMenuItem = helpMenu.add(EncodingUtil.convert(Main.rsrcb, "menuManual") + " ...");
        manualMenuItem.setActionCommand("ActivateManual");
        manualMenuItem.addActionListener(this);
        helpMenu.addSeparator();

        JMenuItem memoryMonitor = helpMenu.add(EncodingUtil.convert(Main.rsrcb, "menuMemoryMeter"));
        JMenuItem toggleDebuggingOutput = helpMenu.add(EncodingUtil.convert(Main.rsrcb, "menuToggleDebugOut"));
        toggleDebuggingOutput.setActionCommand("ToggleDebuggingOutput");
        toggleDebuggingOutput.addActionListener(this);        
        helpMenu.addSeparator();

        JMenuItem reloadSoundFiles = helpMenu.add(EncodingUtil.convert(Main.rsrcb, "menuReloadSounds"));
        JMenuItem collectGarbage = helpMenu.add(EncodingUtil.convert(Main.rsrcb, "menuCollectGarbage"));
        collectGarbage.setActionCommand("CollectGarbage");
        collectGarbage.addActionListener(this);
        // Unlike the other items, its label is fixed text and does not come from the resource
        // bundle.
        JMenuItem threadList=new JMenuItem("Thread list");
        threadList.setActionCommand("ThreadList");
        threadList.addActionListener(this);
        helpMenu.add(threadList);
        
        // These items get their commands only now; that is enough because nothing can be clicked
        // before the frame is shown.
        aboutMenuItem.setActionCommand("ActivateAbout");
        aboutMenuItem.addActionListener(this);

        reloadSoundFiles.setActionCommand("ReloadSounds");
        reloadSoundFiles.addActionListener(this);

        memoryMonitor.setActionCommand("ShowMemoryMonitor");
        memoryMonitor.addActionListener(this);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(velrerixMenu);
        menuBar.add(editMenu);
        menuBar.add(bookmarkMenu);
        menuBar.add(trackerMenu);
        menuBar.add(sharingMenu);
        menuBar.add(helpMenu);

        velrerixMenu.setMnemonic('P');
        editMenu.setMnemonic('E');
        bookmarkMenu.setMnemonic('B');
        trackerMenu.setMnemonic('T');
        sharingMenu.setMnemonic('S');
        helpMenu.setMnemonic('H');
        menuBar.setSelected(velrerixMenu);

        f.setJMenuBar(menuBar);

        // The close button does nothing by itself; the windowClosing handler below decides whether
        // to close and does the cleanup.
        f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Binds Ctrl+F1 to Ctrl+F10 to the first ten tabs of the current tabbed pane.
        setConnectionKeyboardShortcuts();

        f.addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                // Keeps Main's active shell in step with the frame the user is working in.
                Main.setActiveShell(self);
            }

            public void windowClosing(WindowEvent e) {
                boolean doClose = false;

                // While transfers run, the window closes only if the user answers Yes; No, or
                // dismissing the dialog, leaves it open.
                if (activeTransfers > 0) {
                    int r = JOptionPane.showConfirmDialog(f, TextUtils.wordWrap(EncodingUtil.convert(Main.rsrcb, "quitMessage"),
                                    40), EncodingUtil.convert(Main.rsrcb, "quitQuestion"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (r == JOptionPane.YES_OPTION)
                        doClose = true;
                } else
                    doClose = true;

                if (doClose) {
                    // The values are copied to an array first, so changes to the map while
                    // connections close do not disturb this loop.
                    Object[] cis = connections.values().toArray();
                    for (int c = 0; c < cis.length; c++) {
                        ((ConnectionInterface) cis[c]).close();
                    }
                    Main.setActiveShell(self);
                    f.setVisible(false);
                    f.dispose();
                    // Clearing f lets tasks already queued, such as the one from
                    // removeConnectionPane, see that the window has gone.
                    f = null;
                    contentPane = null;
                    Main.removeShell(self);
                }
            }
        });
        // The stored location and size from the options replace the size that pack chose.
        f.pack();
        f.setLocation((Point) Main.rlo.getProperty("WindowLocation.Main"));
        f.setSize((Dimension) Main.rlo.getProperty("WindowDimension.Main"));
        f.show();
        // The shell registers itself before the count check, so the first window sees a count of
        // one.
        Main.addShell(this);
        Main.setActiveShell(this);
        // Only the first shell runs admin auto-connect and bookmark auto-connect; windows opened
        // later with OpenNewWindow skip both.
        if (Main.shells.size() == 1) {
            // Queued after the bookmark-menu build that rebuildBookmarkMenu queued in this
            // constructor, so the event queue runs that build first.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (Main.sharingInterface != null) {
                        // Admin auto-connect needs both the option and a running sharing server;
                        // sharingInterface stays null until the sharing window is first created.
                        if (Main.rlo.getBooleanProperty("AdminAutoConnect") && Main.sharingInterface.serverRunning())
                            Main.sharingInterface.commandActiveAdmin();
                    }
                    
                    /* Auto-connect has to run after the bookmark menu has been rebuilt. */
                    while (!bookmarkMenuIsBuilt) {}            
                    // Starts at 3 to skip "add bookmark", "manage bookmarks" and the separator;
                    // with two bookmarks the item count is 5 and indexes 3 and 4 are checked.
                    for (int i = 3; i < bookmarkMenu.getItemCount(); i++) {
                        // Every entry after the separator must be a BookmarkMenuItem, as
                        // populateContainerWithBookmarks puts them there.
                        HLBookmarkFile bmf = ((BookmarkMenuItem) bookmarkMenu.getItem(i)).getBookmarkFile();
                        if (bmf.getBoolean("autoConnect")) {
                            // Same arguments as the ActivateBookmark command; the port is parsed
                            // from its stored string, so a non-numeric port throws
                            // NumberFormatException, and the bookmark's file name is passed as a
                            // name.
                            new ConnectionInterface(bmf.get("address"), new Integer(bmf.get("port")).intValue(),
                                    bmf.get("login"), bmf.get("password"), bmf.getFile().getName(), bmf.get("nick"),
                                    bmf.get("encoding"), bmf.getBoolean("autoConnect"),
                                    bmf.getBoolean("autoAcceptAgreement"), bmf.getBoolean("autoLoadFileList"));
                        }
                    }
                }
            });
        }
    }

    /**
     * Registered on connectionsPanel with WHEN_IN_FOCUSED_WINDOW, so they fire wherever focus is
     * in the frame. They belong to that pane and must be registered again whenever it is replaced.
     * Example: Ctrl+F3 sends "ActivateConnection3", which selects the third tab.
     */
    public void setConnectionKeyboardShortcuts() {
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection1", KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection2", KeyStroke.getKeyStroke(KeyEvent.VK_F2,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection3", KeyStroke.getKeyStroke(KeyEvent.VK_F3,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection4", KeyStroke.getKeyStroke(KeyEvent.VK_F4,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection5", KeyStroke.getKeyStroke(KeyEvent.VK_F5,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection6", KeyStroke.getKeyStroke(KeyEvent.VK_F6,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection7", KeyStroke.getKeyStroke(KeyEvent.VK_F7,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection8", KeyStroke.getKeyStroke(KeyEvent.VK_F8,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection9", KeyStroke.getKeyStroke(KeyEvent.VK_F9,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        connectionsPanel.registerKeyboardAction(this, "ActivateConnection10", KeyStroke.getKeyStroke(KeyEvent.VK_F10,
                ActionEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Records the connection in the map at once, then on the event thread adds and selects its tab
     * and enables the close and add-bookmark items.
     */
    public void addConnectionPane(String name, ConnectionInterface tci, Component pane) {
        connections.put(pane, tci);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                connectionsPanel.addTab(name, pane);
                connectionsPanel.setSelectedComponent(pane);
                closeConnectionMenuItem.setEnabled(true);
                // The queued bookmark-menu build has run before this task, so addBookmarkMenuItem
                // is already set.
                addBookmarkMenuItem.setEnabled(true);
                existsActiveConnection = true;
                // One listener per tabbed pane: it is added with the pane's first tab.
                if (connectionsPanel.getTabCount() == 1) connectionsPanel.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        if (!Main.rlo.getBooleanProperty("Toggle.MuteSounds")) Options.playAudioClip("fliptab2");
                    }
                });
            }
        });
    }

    /**
     * Drops the map entry at once and removes the tab later on the event thread; when no tabs
     * remain, the tabbed pane is rebuilt.
     */
    public void removeConnectionPane(Component pane) {
        connections.remove(pane);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A window closed meanwhile has nothing left to update.
                if (f == null) return;
                connectionsPanel.remove(pane);
                if (connectionsPanel.getTabCount() == 0) {
                    // The emptied pane is swapped for a new one, which drops its change listener
                    // and keyboard actions. The next first tab adds a listener again, and the
                    // shortcuts are registered again just below.
                    f.getContentPane().remove(connectionsPanel);
                    connectionsPanel = new JTabbedPane();
                    f.getContentPane().setLayout(new BorderLayout());
                    f.getContentPane().add(connectionsPanel, BorderLayout.CENTER);
                    setConnectionKeyboardShortcuts();
                    closeConnectionMenuItem.setEnabled(false);
                    addBookmarkMenuItem.setEnabled(false);
                    existsActiveConnection = false;
                }
            }
        });
    }

    /**
     * Despite its name, this iterates the ConnectionInterface values rather than the tab
     * components, over the map's live view.
     */
    public Iterator getConnectionPanes() {
        return connections.values().iterator();
    }
    
    /**
     * Renames the tab that holds pane; it returns at once if any argument is null or if pane is
     * not a tab of this window.
     */
    public void setServerNameToTab(final String name, final Component pane) {
        if (connectionsPanel != null && name != null && pane != null) {
            int index;
            if ((index = connectionsPanel.indexOfComponent(pane)) == -1) {
                return;
            }
            // The index is looked up again on the event thread, as tabs may be removed in between.
            Runnable setLater = new Runnable() {
                public void run() {
                    int index2 = connectionsPanel.indexOfComponent(pane);
                    if (index2 != -1)
                        connectionsPanel.setTitleAt(index2, name);
                }
            };
            SwingUtilities.invokeLater(setLater);
        }
    }
    
    /**
     * Callable from any thread: the rebuild is queued on the event thread and puts back the two
     * fixed items and a separator before one entry per bookmark.
     */
    public void rebuildBookmarkMenu()
    {
        final ActionListener listener=this;
        
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
        bookmarkMenu.removeAll();

        // The item is created anew on every rebuild, so the field always points at the one in the
        // current menu.
        addBookmarkMenuItem = bookmarkMenu.add(EncodingUtil.convert(Main.rsrcb, "menuAddBookmark"));
        addBookmarkMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
        addBookmarkMenuItem.setActionCommand("AddBookmark");
        addBookmarkMenuItem.addActionListener(self);
        // Keeps the new item's enabled state in line with whether a connection tab exists.
        addBookmarkMenuItem.setEnabled(existsActiveConnection);

        JMenuItem manageBookmarksMenuItem = bookmarkMenu.add(EncodingUtil.convert(Main.rsrcb, "menuManageBookmarks") + " "
                + "...");
        manageBookmarksMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
        manageBookmarksMenuItem.setActionCommand("ManageBookmarks");
        manageBookmarksMenuItem.addActionListener(self);
        bookmarkMenu.addSeparator();

        // Bookmarks are added after the separator at index 2, which the auto-connect loop relies
        // on. Their listener is this shell, so clicks arrive in actionPerformed.
        BookmarkInterface.populateContainerWithBookmarks(bookmarkMenu.getPopupMenu(), listener);
        
        bookmarkMenuIsBuilt=true;
        }});
    }

    /**
     * Entry point for all menu and shortcut commands.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            processMenuAction( e);
        } catch( Exception ex) {
            /* Any failure while handling a menu action quits the program,
             * so that resources are always released.
             */
            DebuggerOutput.stackTrace( ex);
            // Any exception from a command ends the program through the same quit path as the Quit
            // item.
            Main.systemEvents.handleQuit();
        }
    }

    /**
     * Dispatches menu and keyboard actions by their action command.
     *
     * @param           e
     * @throws          Exception
     */
    private void processMenuAction( ActionEvent e) throws Exception {
        // "ActivateHomeline" skips every branch and does nothing.
        if (!e.getActionCommand().equals("ActivateHomeline")) {
            if (e.getActionCommand().equals("ActivateOptions")) {
                // The options window is built once, by reflection on a background thread with the
                // wait cursor, and passed this shell and Main.rlo; later requests only show it.
                if (Main.rloInterface == null) {
                    try {
                        new Thread() {
                            public void run() {
                                try {
                                    f.setCursor(GraphicUtils.WAIT_CURSOR);
                                    Main.rloInterface = (OptionsInterface) Class.forName(
                                            "velrerix.client.OptionsInterface")
                                            .getConstructor(new Class[]{Parent.class, Options.class}).
                                            newInstance(new Object[]{Shell.this, Main.rlo});
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    return;
                                } finally {
                                    // The finally block resets the cursor on success and on
                                    // failure alike.
                                    f.setCursor(GraphicUtils.DEFAULT_CURSOR);
                                }
                            }
                        }.start();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    Main.rloInterface.show();
                }
            } else if (e.getActionCommand().equals("ActivateBookmark")) {
                // The source must be a BookmarkMenuItem, as produced by
                // populateContainerWithBookmarks.
                HLBookmarkFile bmf = ((BookmarkMenuItem) e.getSource()).getBookmarkFile();
                new ConnectionInterface(bmf.get("address"), new Integer(bmf.get("port"))
                        .intValue(), bmf.get("login"), bmf.get("password"), bmf.getFile()
                        .getName(), bmf.get("nick"), bmf.get("encoding"),
                        bmf.getBoolean("autoConnect"), bmf.getBoolean("autoAcceptAgreement"), bmf
                        .getBoolean("autoLoadFileList"));
            } else if (e.getActionCommand().equals("SharingSetup")) {
                // Unlike the options window, the sharing window is shown right after it is built.
                if (Main.sharingInterface == null) {
                    new Thread() {
                        public void run() {
                            try {
                                f.setCursor(GraphicUtils.WAIT_CURSOR);
                             Main.sharingInterface = (SharingInterface) Class.forName( 
                                     "velrerix.client.SharingInterface")
                                     .getConstructor( new Class[] { Options.class}).newInstance( new Object[]
                                     { Main.rlo});
                                Main.sharingInterface.show();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                return;
                            } finally {
                                f.setCursor(GraphicUtils.DEFAULT_CURSOR);
                            }
                        }

                    }.start();
                } else {
                    Main.sharingInterface.show();
                }
            } else if (e.getActionCommand().equals("ManageTrackers")) {
                // The tracker window is built the same way; the cursor is reset on both the
                // success path and the failure path.
                if (Main.tubeTracker == null) {
                    try {
                        new Thread() {
                            public void run() {
                                try {
                                    f.setCursor(GraphicUtils.WAIT_CURSOR);
                                    Main.tubeTracker = (TrackerInterface) Class.forName(
                                            "velrerix.client.TrackerInterface")
                                            .getConstructor( 
                                                    new Class[] { Parent.class, Options.class})
                                            .newInstance( new Object[]
                                                    { Shell.this, Main.rlo});
                                    f.setCursor(GraphicUtils.DEFAULT_CURSOR);
                                } catch (Exception exception) {
                                    f.setCursor(GraphicUtils.DEFAULT_CURSOR);
                                    exception.printStackTrace();
                                }
                            }

                        }.start();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    Main.tubeTracker.show();
                }
            } else if (e.getActionCommand().equals("ManageBookmarks")) {
                // The bookmarks window is built directly on the event thread; this branch shows it
                // only on later requests.
                if (Main.tubeBookmarks == null) {
                    Main.tubeBookmarks = new BookmarkInterface( this, Main.rlo);
                } else {
                    Main.tubeBookmarks.show();
                }
            } else if (e.getActionCommand().equals("NewConnection")) {
                // Each shell keeps its own connect dialog, built on a background thread and shown
                // again with show(true) afterwards.
                if (tripConnect == null) {
                    try {
                        new Thread() {
                            public void run() {
                                f.setCursor(GraphicUtils.WAIT_CURSOR);
                                tripConnect = new ConnectInterface(Shell.this);
                                f.setCursor(GraphicUtils.DEFAULT_CURSOR);
                            }
                        }.start();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    tripConnect.show(true);
                }
            } else if (e.getActionCommand().equals("CloseConnection")) {
                // Looks up the selected tab's connection; with no tab selected, or an unregistered
                // one, the lookup gives null and nothing is closed.
                ConnectionInterface tci = (ConnectionInterface) connections.get(connectionsPanel.getSelectedComponent());
                if (tci != null)
                    tci.close();
            } else if (e.getActionCommand().equals("OpenNewWindow")) {
                // The new window is not the first shell, so it skips auto-connect.
                new Shell();
            } else if (e.getActionCommand().equals("AddBookmark")) {
                if (connectionsPanel.getSelectedComponent() != null) {
                    ConnectionInterface activeConnection =
                            (ConnectionInterface) connections.get(connectionsPanel.getSelectedComponent());
                    if (activeConnection != null && activeConnection.rlm != null) {
                        try {
                            // The bookmark file is placed in the bookmarks directory, named after
                            // the server name as passed through FilenameUtils.qualify.
                            HLBookmarkFile bmf = new HLBookmarkFile(
                                    new File((File) Main.rlo.getProperty("Path.Bookmarks"), FilenameUtils
                                            .qualify(activeConnection.rlm.getServerName())));
                            // These keys are the ones read back by the ActivateBookmark branch and
                            // the startup auto-connect.
                            bmf.put("address", activeConnection.rlm.getServer());
                            bmf.put("port", Integer.toString(activeConnection.rlm.getPort()));
                            bmf.put("login", activeConnection.rlm.getLogin());
                            bmf.put("password", activeConnection.rlm.getPassword());
                            bmf.put("nick", activeConnection.rlm.getNick());
                            bmf.put("encoding", activeConnection.rlm.getEncoding());

                            // Boolean settings are stored as the strings "true" and "false".
                            if (activeConnection.rlm.isAutoConnect()) {
                                bmf.put("autoConnect", "true");
                            } else {
                                bmf.put("autoConnect", "false");
                            }
                            if (activeConnection.rlm.isAutoAcceptAgreement()) {
                                bmf.put("autoAcceptAgreement", "true");
                            } else {
                                bmf.put("autoAcceptAgreement", "false");
                            }
                            if (activeConnection.rlm.isAutoLoadFileList()) {
                                bmf.put("autoLoadFileList", "true");
                            } else {
                                bmf.put("autoLoadFileList", "false");
                            }
                            // File.mkdir creates only the last directory level, so a missing
                            // parent makes it fail and leads to the IOException.
                            if (!((File) Main.rlo.getProperty("Path.Bookmarks")).exists()) {
                                if (!((File) Main.rlo.getProperty("Path.Bookmarks")).mkdir()) {
                                    throw new IOException("cannot create " +
                                            ((File) Main.rlo.getProperty("Path.Bookmarks")).toString());
                                }
                            }
                            bmf.store();
                        } catch (IOException ex) {
                            // A failed save only shows an error dialog; the command then carries
                            // on.
                            new Error(f, EncodingUtil.convert(Main.rsrcb, "CouldNotSaveBookmark") + ": " + ex.getMessage());
                        }
                    }
                    // Runs whether or not the save succeeded, refreshing the bookmarks and tracker
                    // windows and the bookmark menu of every shell.
                    displayPropertyChanged("bookmarkentries", "");
                }
            } else if (e.getActionCommand().equals("Quit")) {
                Main.systemEvents.handleQuit();
            } else if (e.getActionCommand().startsWith("ActivateConnection")) {
                // Example: "ActivateConnection10" leaves "10", so n is 9 and the tenth tab is
                // selected.
                int n = Integer
                        .parseInt(e.getActionCommand().substring(new String("ActivateConnection").length())) - 1;
                activateConnection(n);
            } else if (e.getActionCommand().startsWith("ActivateAbout")) {
                if (Main.tubeAboutInterface == null) {
                    // The about window is built once with createInterface; later requests only
                    // show it.
                    Main.tubeAboutInterface = new AboutInterface(f, Main.rlo.getResourceBundle());
                    Main.tubeAboutInterface.createInterface();
                    Main.tubeAboutInterface.show();
                } else {
                    Main.tubeAboutInterface.show();
                }
            } else if (e.getActionCommand().startsWith("ActivateManual")) {
                if (Main.tubeManualInterface == null) {
                    try {
                        // The manual window is made with its no-argument constructor; show is
                        // called here only on later requests.
                        Main.tubeManualInterface = (ManualInterface) Class.forName(
                                "velrerix.client.ManualInterface").newInstance();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    Main.tubeManualInterface.show();
                }
            } else if (e.getActionCommand().startsWith("ToggleDebuggingOutput")) {
                DebuggerOutput.setEnabled(!DebuggerOutput.on);
            } else if (e.getActionCommand().startsWith("CollectGarbage")) {
                // System.gc only requests a collection; the JVM may ignore it.
                System.gc();
            } else if (e.getActionCommand().startsWith("ReloadSounds")) {
                Main.rlo.reloadSoundFiles();
            } else if (e.getActionCommand().startsWith("ShowMemoryMonitor")) {
                if (Main.mmf == null) {
                    try {
                        Main.mmf = new MemoryMeterFrame(f, "Memory meter");
                        Point mloc = f.getLocation();
                        Dimension mdim = f.getSize();
                        Dimension mmfdim = Main.mmf.getSize();
                        // Puts the meter's right edge in line with the main window's right edge
                        // and its bottom on the main window's top; with the main window at (100,
                        // 200), width 800, and a 300 by 150 meter, it goes to (600, 50).
                        Main.mmf.setLocation(mloc.x + mdim.width - mmfdim.width, mloc.y - mmfdim.height);
                        Main.mmf.setVisible(true);
                        // The size is read again after setVisible, as it may change once the frame
                        // is shown, and the meter is placed again with the new size.
                        mmfdim = Main.mmf.getSize();
                        Main.mmf.setLocation(mloc.x + mdim.width - mmfdim.width, mloc.y - mmfdim.height);
                        Main.mmf.processStart();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    Main.mmf.processStart();
                }
            } else if( e.getActionCommand().startsWith("ThreadList")) {
                if( tl != null) {
                    tl.setVisible( true);
                } else {
                    tl=new ThreadLister( f, "Thread list");
                    // listThreads runs only when the dialog is first created; later requests only
                    // make it visible again.
                    tl.listThreads();
                    GraphicUtils.setLocationToCenterOfScreen( tl);
                    tl.setVisible( true);
                }
            } else {
                // Unknown commands are only written to the debug output.
                DebuggerOutput.debug("''" + e.getActionCommand() + "'' not implemented");
            }
        }      
    }

    /**
     * n is zero-based; an index at or past the tab count is ignored.
     */
    public void activateConnection(int n) {
        if (n < connectionsPanel.getTabCount()) {
            connectionsPanel.setSelectedComponent(connectionsPanel.getComponentAt(n));
        }
    }

    /**
     * The constructor registers this object only for focus and state events, and closing is
     * handled by the adapter installed there, so these listener methods are empty.
     */
    public void windowClosing(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Sends the change to every machine's interface, the bookmarks window and the tracker window.
     * "bookmarkentries" also rebuilds the bookmark menu of every window.
     */
    public void displayPropertyChanged(String what, Object property) {
        // Machines whose interface is null are skipped.
        Iterator i = Main.getMachines();
        while (i.hasNext()) {
            Interface iface = ((Machine) i.next()).getInterface();
            if (iface != null)
                iface.displayPropertyChanged(what, property);
        }
        if (Main.tubeBookmarks != null)
            Main.tubeBookmarks.displayPropertyChanged(what, property);
        if (Main.tubeTracker != null) {
            Main.tubeTracker.displayPropertyChanged(what, property);
        }

        if (what.equals("bookmarkentries")) {
            Iterator s = Main.getShells();
            while (s.hasNext())
                ((Shell) s.next()).rebuildBookmarkMenu();
        }
    }

    public void showframe() {
        f.setVisible(true);
        // Makes the frame able to take focus again after it is shown.
        f.setFocusableWindowState(true);
    }

    public void error(Object o) {
        // Reports any object through its toString in an error dialog owned by this frame.
        new Error(f, o.toString());
    }

    public void windowGainedFocus(WindowEvent e) {
        // The flag is static and shared by all shells: it is set when any main window gains focus
        // and cleared when one loses it.
        SystemTrayIcon.mainfocus = true;
    }

    public void windowLostFocus(WindowEvent e) {
        SystemTrayIcon.mainfocus = false;
    }

    /**
     * Registered in the constructor, but state changes need no handling.
     */
    public void windowStateChanged(WindowEvent e) {
    }

}
