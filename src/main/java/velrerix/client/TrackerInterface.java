/*
 * Shows the server lists that HLTracker fetches from trackers in a window, and serves as the model
 * of that window's own table. Each tracker address in the options gets one TrackerGetter, stored
 * by address. Selecting an address in the editable combo makes its getter current, and the first
 * selection starts a fetch on a background thread. Getter threads report back through
 * notifyThreadStarting and notifyThreadFinished, which ignore any getter that is no longer current
 * and pass table and label updates to the Swing event thread. The filter narrows serverList into
 * filteredServerList, and every row index from the popup menu, a double-click or the space key
 * refers to filteredServerList.
 */
package velrerix.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;

import velrerix.graphics.Spinner;
import velrerix.hotline.HLBookmarkFile;
import velrerix.hotline.HLProtocol.ServerInfo;
import velrerix.hotline.HLTracker;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.FilenameUtils;
import velrerix.utils.GraphicUtils;

/**
 * Tracker client GUI.
 */
public class TrackerInterface extends AbstractTableModel implements Child, ActionListener, MouseListener, WindowListener {

	JMenuItem addToBookmarks;
	JMenuItem editServers;
	JMenuItem connectToServers;
	Container contentPane;
	/**
	 * Getter of the tracker chosen in trackerChoice. The table, spinner, status label and reload
	 * button all follow this one getter.
	 */
	TrackerGetter currentTrackerGetter;
	JFrame frame;
	JTextField filter;
	JComboBox encodingChoice;
	/**
	 * Rows the table shows: the entries of serverList that match every filter word. Stays null
	 * until the first filterServerList call, and getRowCount treats null as zero rows.
	 */
	ServerInfo[] filteredServerList;
	String filtertext = "";
	JLabel info;
	JTable list;
	Parent parent;
	JPopupMenu popupMenu;
	JButton reload;
	JButton removeTracker;
	Options rlo;
	JScrollPane scrollPane;
	/**
	 * List of the current getter, copied from it on tracker selection and when its fetch finishes.
	 */
	ServerInfo[] serverList;
	Spinner spinner;
	JComboBox trackerChoice;
	/**
	 * One TrackerGetter per tracker address, keyed by the address string, so each tracker keeps
	 * its last fetched list while another tracker is shown.
	 */
	Hashtable trackerGetters;

	public TrackerInterface(Parent parentWindow, Options options) {
		this.parent = parentWindow;
		this.rlo = options;
		Font guiFont = (Font) Main.rlo.getProperty("Font.gui");
		this.frame = new JFrame(EncodingUtil.convert(Main.rsrcb, "trackers"));
		this.contentPane = this.frame.getContentPane();
		this.popupMenu = new JPopupMenu();
		this.reload = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.REFRESH_ICON]));
		GraphicUtils.removeButtonMargin(this.reload);
		this.filter = new JTextField(10);
		this.filter.setToolTipText(EncodingUtil.convert(Main.rsrcb, "ToolTip.ServerFilter"));
		this.filter.setFont(guiFont);
		this.encodingChoice = new JComboBox(EncodingUtil.getAvailableEncodingList());
		this.encodingChoice.setToolTipText(EncodingUtil.convert(Main.rsrcb, "toolTip.TrackerEncoding"));
		// This runs before the action listener is added further down, so setting the default
		// encoding fires no ChangeEncoding while currentTrackerGetter is still null.
		this.encodingChoice.setSelectedItem(Main.rlo.getStringProperty("defaultEncoding"));
		this.encodingChoice.setActionCommand("ChangeEncoding");
		JPanel spinnerPanel = new JPanel();
		this.spinner = new Spinner(Main.rlo.getImageSet("Spinner"), 100, 16, 16);
		this.list = new JTable(this);
		ToolTipManager sharedTTM = ToolTipManager.sharedInstance();
		sharedTTM.registerComponent(this.list);
		this.scrollPane = new JScrollPane(list);
		this.info = new JLabel("");
		this.info.setFont(guiFont);
		this.connectToServers = new JMenuItem(EncodingUtil.convert(Main.rsrcb, "menuConnectToServers"));
		this.addToBookmarks = new JMenuItem(EncodingUtil.convert(Main.rsrcb, "menuAddToBookmarks"));
		this.editServers = new JMenuItem(EncodingUtil.convert(Main.rsrcb, "menuEditServers") + " ...");
		this.trackerChoice = new JComboBox(Main.rlo.getTrackers());
		this.removeTracker = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.TRASH_ICON]));
		GraphicUtils.removeButtonMargin(this.removeTracker);
		JLabel displayServerLabel = new JLabel(EncodingUtil.convert(Main.rsrcb, "displayServer") + ": ");
		displayServerLabel.setFont(guiFont);
		JLabel encodingLabel = new JLabel(EncodingUtil.convert(Main.rsrcb, "encoding") + ": ");
		encodingLabel.setFont(guiFont);
		spinnerPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		this.addToBookmarks.setFont(guiFont);
		this.editServers.setFont(guiFont);
		this.connectToServers.setFont(guiFont);
		this.removeTracker.setFont(guiFont);
		this.removeTracker.setActionCommand("Remove");
		this.reload.setFont(guiFont);
		this.reload.setActionCommand("Reload");
		this.reload.setMnemonic('R');
		this.reload.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipReload"));
		// Restores each column's saved width, or uses these defaults when none is stored.
		this.loadAndSetColumnWidth(0, 132);
		this.loadAndSetColumnWidth(1, 16);
		this.loadAndSetColumnWidth(2, 512);
		this.list.setShowVerticalLines(true);
		TrackerTableCellRenderer ttCellRenderer = new TrackerTableCellRenderer();
		this.list.setDefaultRenderer(Number.class, ttCellRenderer);
		this.list.setDefaultRenderer(String.class, ttCellRenderer);
		this.list.setFont((Font) Main.rlo.getProperty("Font.list"));
		// Space activates the selected row while the list has the focus, so a space typed in a
		// text field stays in that field.
		this.list.registerKeyboardAction(this, "Activate", KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);
		this.trackerChoice.setEditable(true);
		this.trackerChoice.addActionListener(this);
		this.trackerChoice.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipTrackerChoice"));
		// The remove button is only enabled with two or more trackers, so this button can never
		// remove the last tracker.
		this.removeTracker.setEnabled(Main.rlo.getTrackers().length > 1);
		this.reload.addActionListener(this);
		this.filter.addActionListener(this);
		this.encodingChoice.addActionListener(this);
		this.connectToServers.addActionListener(this);
		this.addToBookmarks.addActionListener(this);
		this.editServers.addActionListener(this);
		this.list.addMouseListener(this);
		this.removeTracker.addActionListener(this);
		this.frame.addWindowListener(this);
		this.popupMenu.add(this.connectToServers);
		this.popupMenu.add(this.addToBookmarks);
		this.popupMenu.add(this.editServers);
		spinnerPanel.add(this.spinner);
		// Capping these widgets at their preferred size stops the horizontal BoxLayout from
		// stretching them. The glue added below takes the spare width and pushes the spinner to
		// the right edge.
		displayServerLabel.setMaximumSize(displayServerLabel.getPreferredSize());
		this.filter.setMaximumSize(this.filter.getPreferredSize());
		encodingLabel.setMaximumSize(encodingLabel.getPreferredSize());
		this.encodingChoice.setMaximumSize(this.encodingChoice.getPreferredSize());
		this.trackerChoice.setMaximumSize(this.trackerChoice.getPreferredSize());
		spinnerPanel.setMaximumSize(spinnerPanel.getPreferredSize());
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.add(this.removeTracker);
		topPanel.add(Box.createHorizontalStrut(8));
		JLabel address = new JLabel(EncodingUtil.convert(Main.rsrcb, "address") + ": ");
		address.setMaximumSize(address.getPreferredSize());
		topPanel.add(address);
		topPanel.add(this.trackerChoice);
		topPanel.add(Box.createHorizontalStrut(8));
		topPanel.add(this.reload);
		topPanel.add(Box.createHorizontalStrut(16));
		topPanel.add(displayServerLabel);
		topPanel.add(this.filter);
		topPanel.add(Box.createHorizontalStrut(16));
		topPanel.add(encodingLabel);
		topPanel.add(this.encodingChoice);
		topPanel.add(Box.createHorizontalGlue());
		topPanel.add(spinnerPanel);
		// Caps the top bar at its preferred height, so the vertical BoxLayout gives all extra
		// height to the scroll pane.
		topPanel.setMaximumSize(new Dimension(topPanel.getMaximumSize().width, topPanel.getPreferredSize().height));
		this.contentPane.setLayout(new BoxLayout(this.contentPane, BoxLayout.Y_AXIS));
		this.contentPane.add(topPanel);
		this.contentPane.add(this.scrollPane);
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		infoPanel.add(this.info);
		infoPanel.add(Box.createHorizontalGlue());
		this.contentPane.add(infoPanel);
		// pack lays out the components, then the saved location and size replace the packed
		// geometry.
		this.frame.pack();
		this.frame.setLocation((Point) Main.rlo.getProperty("WindowLocation.Tracker"));
		this.frame.setSize((Dimension) Main.rlo.getProperty("WindowDimension.Tracker"));
		this.frame.show();
		// A getter is created for every configured tracker, but none is started here.
		// trackerGetters must exist before the selection below, because the combo's listener reads
		// it.
		this.trackerGetters = new Hashtable();
		for (int i = 0; i < Main.rlo.getTrackers().length; i++) {
			this.trackerGetters.put(Main.rlo.getTrackers()[i], new TrackerGetter(Main.rlo.getTrackers()[i], this));
		}
		// setSelectedIndex fires the combo's action event, so actionPerformed makes the default
		// tracker current and starts its first fetch. An unknown default falls back to index 0.
		this.trackerChoice.setSelectedIndex(this.getTrackerIndex(Main.rlo.getStringProperty("Tracker.Default")));
	}

	/**
	 * A stored width of 0 counts as unset. For example, no saved key "Tracker.columnSize_1" gives
	 * 0, so column 1 gets the default of 16.
	 */
	protected void loadAndSetColumnWidth(int index, int defaultSize) {
		int csize = Main.rlo.getIntegerProperty("Tracker.columnSize_" + index);
		if (csize == 0) {
			this.list.getColumnModel().getColumn(index).setPreferredWidth(defaultSize);
		} else {
			this.list.getColumnModel().getColumn(index).setPreferredWidth(csize);
		}
	}

	/**
	 * Called on window closing and from close(), so the next window opens with the same geometry
	 * and column widths.
	 */
	protected void saveGUIStatus() {
		Main.rlo.setProperty("WindowLocation.Tracker", this.frame.getLocation());
		Main.rlo.setProperty("WindowDimension.Tracker", this.frame.getSize());
		this.saveColumnWidth(0);
		this.saveColumnWidth(1);
		this.saveColumnWidth(2);
	}

	private void saveColumnWidth(int index) {
		// Saves the width the column has on screen, which loadAndSetColumnWidth later sets as the
		// preferred width.
		Main.rlo.setIntegerProperty("Tracker.columnSize_" + index, this.list.getColumnModel().getColumn(index).getWidth());
	}

	/**
	 * Branches are tested in this order. The first match handles the event, and the combo and menu
	 * items are told apart by event source.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Reload")) {
			// Reload runs the current getter on a new low-priority thread without going through
			// start(), so the previous list stays visible until the fetch returns. The success flag
			// and status that start() would reset are reset here, so an earlier error does not stay.
			this.currentTrackerGetter.wasSuccess = true;
			this.currentTrackerGetter.status = MessageFormat.format(EncodingUtil.convert(Main.rsrcb, "retrieveServerInfoFrom"), new Object[] { this.currentTrackerGetter.trackerName });
			Thread getterThread = new Thread(this.currentTrackerGetter);
			getterThread.setPriority(Thread.MIN_PRIORITY);
			getterThread.start();
		} else if (e.getSource() == this.trackerChoice) {
			// In the editable combo, typed text becomes the selected item, so an address that has
			// no getter yet is treated as a new tracker.
			String entry = this.trackerChoice.getSelectedItem().toString();
			Main.rlo.setStringProperty("Tracker.Default", entry);
			if (!this.trackerGetters.containsKey(entry)) {
				DebuggerOutput.debug("TrackerInterface.trackerGetters: new tracker entry: " + entry);
				Main.rlo.addTracker(entry);
				this.trackerChoice.addItem(entry);
				// Tracker.Default was set to entry just above, so the new getter is built for the
				// typed address.
				this.currentTrackerGetter = new TrackerGetter(Main.rlo.getStringProperty("Tracker.Default"), this);
				this.trackerGetters.put(entry, this.currentTrackerGetter);
			} else {
				DebuggerOutput.debug("TrackerInterface.trackerGetters: get entered tracker: " + entry);
				this.currentTrackerGetter = (TrackerGetter) this.trackerGetters.get(entry);
			}
			// Fetches only for a getter that has never run and has nothing in progress. A finished
			// getter shows its earlier list until Reload is pressed.
			if (!this.currentTrackerGetter.hasFinished && !this.currentTrackerGetter.isRunning && !this.currentTrackerGetter.isStarting) {
				this.currentTrackerGetter.start();
			}
			// While a fetch is still running this is the empty list set by start(), so the table
			// clears until notifyThreadFinished delivers the result.
			this.serverList = this.currentTrackerGetter.serverList;
			this.filterServerList();
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					TrackerInterface.this.fireTableDataChanged();
					if (TrackerInterface.this.currentTrackerGetter.isRunning) {
						TrackerInterface.this.spinner.start();
					} else {
						TrackerInterface.this.spinner.stop();
					}
					// Shows counts when the getter is idle and has either never run or succeeded.
					// A running fetch shows its "retrieving" status, and a failed one shows its
					// error text.
					if (!TrackerInterface.this.currentTrackerGetter.isRunning
							&& (!TrackerInterface.this.currentTrackerGetter.hasFinished || TrackerInterface.this.currentTrackerGetter.wasSuccess)) {
						TrackerInterface.this.displayServerCountStatus(TrackerInterface.this.filteredServerList.length,
								TrackerInterface.this.serverList.length);
					} else {
						TrackerInterface.this.info.setText(TrackerInterface.this.currentTrackerGetter.status);
					}
					TrackerInterface.this.reload.setEnabled(!TrackerInterface.this.currentTrackerGetter.isRunning);
					// Selecting a typed address can add a tracker, so the remove button's state is
					// checked again.
					TrackerInterface.this.removeTracker.setEnabled(Main.rlo.getTrackers().length > 1);
				}
			});
		} else if (e.getActionCommand().equals("Remove")) {
			// Reads the editor text rather than the selected item, so the address shown in the
			// field is the one removed.
			String entry = this.trackerChoice.getEditor().getItem().toString();
			if (this.trackerGetters.containsKey(entry)) {
				this.trackerGetters.remove(entry);
				Main.rlo.removeTracker(entry);
				this.trackerChoice.removeItem(entry);
				// After removal the first remaining tracker becomes the default. Selecting it
				// fires the combo's action event, which shows that tracker's list.
				Main.rlo.setStringProperty("Tracker.Default", Main.rlo.getTrackers()[0]);
				this.trackerChoice.setSelectedItem(Main.rlo.getStringProperty("Tracker.Default"));
			}
			this.removeTracker.setEnabled(Main.rlo.getTrackers().length > 1);
		} else if (e.getSource() == this.filter) {
			// Pressing Enter in the filter re-filters the current list. The label is updated here,
			// on the event thread, with the same counts-or-status rule used after selection.
			this.filtertext = this.filter.getText();
			this.filterServerList();
			if (!this.currentTrackerGetter.isRunning && (!this.currentTrackerGetter.hasFinished || this.currentTrackerGetter.wasSuccess)) {
				this.displayServerCountStatus(this.filteredServerList.length, this.serverList.length);
			} else {
				this.info.setText(this.currentTrackerGetter.status);
			}
			this.fireTableDataChanged();
		} else if (e.getSource() == this.addToBookmarks) {
			int[] indices = this.list.getSelectedRows();
			for (int i = 0; i < indices.length; i++) {
				// Table rows index filteredServerList, not serverList, because the table shows
				// only filtered entries.
				ServerInfo server = this.filteredServerList[indices[i]];
				String address = server.getAddress();
				// The address saved in the bookmark carries the server's port, for example
				// "host:5501".
				address = address + ":" + String.valueOf(server.port);
				try {
					// Each bookmark file sits in the bookmarks directory and is named from the
					// server name after FilenameUtils.qualify.
					HLBookmarkFile bmf = new HLBookmarkFile(new File((File) Main.rlo.getProperty("Path.Bookmarks"), FilenameUtils.qualify(server.name)));
					bmf.put("address", address);
					bmf.put("login", "guest");
					bmf.put("password", "");
					bmf.put("port", "5500");
					bmf.put("nick", Main.rlo.getStringProperty("User.Nick"));
					bmf.put("encoding", Main.rlo.getStringProperty("defaultEncoding"));
					if (Main.rlo.getBooleanProperty("Toggle.AutoConnectDefault")) {
						bmf.put("autoConnect", "true");
					} else {
						bmf.put("autoConnect", "false");
					}
					if (Main.rlo.getBooleanProperty("Toggle.AutoAcceptAgreementDefault")) {
						bmf.put("autoAcceptAgreement", "true");
					} else {
						bmf.put("autoAcceptAgreement", "false");
					}
					if (Main.rlo.getBooleanProperty("Toggle.AutoLoadFileListDefault")) {
						bmf.put("autoLoadFileList", "true");
					} else {
						bmf.put("autoLoadFileList", "false");
					}
					// The directory is created only when missing, just before store. If that
					// fails, the IOException takes the same error path as a failed store.
					if (!((File) Main.rlo.getProperty("Path.Bookmarks")).exists()) {
						if (!((File) Main.rlo.getProperty("Path.Bookmarks")).mkdir()) {
							throw new IOException("cannot create " + ((File) Main.rlo.getProperty("Path.Bookmarks")).toString());
						}
					}
					bmf.store();
				} catch (IOException ex) {
					// A failure is reported for this server only; the loop goes on with the next
					// selected row.
					new Error(this.frame, EncodingUtil.convert(Main.rsrcb, "CouldNotSaveBookmark") + ": " + ex.getMessage());
				}
			}
			// Sent once after all selected rows, so the parent can refresh whatever shows the
			// bookmark entries.
			this.parent.displayPropertyChanged("bookmarkentries", "");
		} else if (e.getSource() == this.editServers) {
			int[] indices = this.list.getSelectedRows();
			for (int i = 0; i < indices.length; i++) {
				itemEdit(indices[i]);
			}
		} else if (e.getSource() == this.connectToServers) {
			int[] indices = this.list.getSelectedRows();
			for (int i = 0; i < indices.length; i++) {
				itemActivated(indices[i]);
			}
		} else if (e.getActionCommand().equals("Activate")) {
			if (this.list.getSelectedRow() != -1) {
				itemActivated(this.list.getSelectedRow());
			}
		} else if (e.getActionCommand().equals("ChangeEncoding")) {
			// Changes the encoding of the current getter's tracker only; other getters keep the
			// encoding they were created with.
			this.currentTrackerGetter.tracker.setEncoding(this.encodingChoice.getSelectedItem().toString());
		}
	}

	/**
	 * Saves geometry before disposing. The frame field is null afterwards, so this object must not
	 * be shown again.
	 */
	public void close() {
		this.saveGUIStatus();
		this.frame.setVisible(false);
		this.frame.dispose();
		this.frame = null;
	}

	/**
	 * "listfont" only swaps the table font. Any other key re-applies the look and feel to the
	 * whole window and the shared background and foreground colours.
	 */
	public void displayPropertyChanged(String what, Object property) {
		if (what.equals("listfont")) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					TrackerInterface.this.list.setFont((Font) Main.rlo.getProperty("Font.list"));
					TrackerInterface.this.list.repaint();
				}
			});
		} else {
			EventQueue.invokeLater(new Runnable() {

				public void run() {
					SwingUtilities.updateComponentTreeUI(TrackerInterface.this.contentPane);
					TrackerInterface.this.filter.setBackground(Options.commonBG);
					TrackerInterface.this.filter.setForeground(Options.commonFG);
					TrackerInterface.this.list.setBackground(Options.commonBG);
					TrackerInterface.this.list.setForeground(Options.commonFG);
					TrackerInterface.this.scrollPane.getViewport().setBackground(Options.commonBG);
					TrackerInterface.this.filter.repaint();
					TrackerInterface.this.scrollPane.getViewport().repaint();
					TrackerInterface.this.list.repaint();
				}
			});
		}
	}

	/**
	 * Column 1 holds user counts as Number and the rest are String. The constructor registers the
	 * same renderer for both classes.
	 */
	public Class getColumnClass(int col) {
		if (col == 1) {
			return Number.class;
		} else {
			return String.class;
		}
	}

	public int getColumnCount() {
		return 3;
	}

	public String getColumnName(int col) {
		if (col == 0) {
			return EncodingUtil.convert(Main.rsrcb, "name");
		} else if (col == 1) {
			return EncodingUtil.convert(Main.rsrcb, "users");
		} else if (col == 2) {
			return EncodingUtil.convert(Main.rsrcb, "description");
		} else {
			return "error: col = " + col;
		}
	}

	public int getRowCount() {
		if (this.filteredServerList == null) {
			return 0;
		} else {
			return this.filteredServerList.length;
		}
	}

	public Object getValueAt(int row, int col) {
		if (this.filteredServerList != null) {
			ServerInfo server = this.filteredServerList[row];
			if (col == 0) {
				return server.name;
			} else if (col == 1) {
				// Wrapped in a Short so it matches the Number class that getColumnClass reports
				// for this column.
				return new Short(server.nusers);
			} else if (col == 2) {
				return server.desc;
			}
		}
		// Reached for a column outside 0 to 2, or when no list has been filtered yet.
		return new String("error: col = " + col);
	}

	public void mouseClicked(MouseEvent e) {
		// Only a left-button double-click connects; it uses the row that the first click selected.
		if ((e.getClickCount() == 2) && ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK)) {
			this.itemActivated(this.list.getSelectedRow());
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Popup menus are triggered on press on some platforms and on release on others, so both
	 * events run the same check.
	 */
	public void mousePressed(MouseEvent e) {
		this.mouseReleased(e);
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// Bookmarking needs at least one selected row. The other items run over the selected
			// rows and do nothing when none are selected.
			this.addToBookmarks.setEnabled(this.list.getSelectedRows().length != 0);
			this.popupMenu.show(this.list, e.getX(), e.getY());
		}
	}

	public void show() {
		this.frame.toFront();
		this.frame.setVisible(true);
		this.frame.setState(JFrame.NORMAL);
		// Selects the first row if nothing is selected, and focuses the list so the space key,
		// bound only while the list has focus, can connect right away.
		if (this.list.getSelectionModel().isSelectionEmpty() && this.list.getRowCount() > 0) {
			this.list.getSelectionModel().setSelectionInterval(0, 0);
		}
		this.list.requestFocus();
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		this.saveGUIStatus();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Creates array with all the same entries as serverList, but filtered.
	 */
	void filterServerList() {
		// Reads the field directly, so the text is used whether or not Enter has been pressed.
		// Comparison ignores case by uppercasing both sides.
		String filtertext = this.filter.getText().toUpperCase();
		Vector filteredList = new Vector();
		StringTokenizer st = new StringTokenizer(filtertext);
		int tokens = st.countTokens();
		int j;
		String[] stComp = new String[tokens];
		j = 0;
		while (st.hasMoreTokens()) {
			stComp[j] = st.nextToken();
			j++;
		}
		for (int i = 0; i < this.serverList.length; i++) {
			boolean found = true;
			if (tokens == 0) {
				filteredList.addElement(this.serverList[i]);
			} else {
				for (j = 0; j < stComp.length; j++) {
					// A server is kept only if every filter word occurs in its name or its
					// description. For example, "chat mac" keeps a server named "Mac Chat" but
					// drops one named "Chat Room" unless its description contains "MAC". No words
					// keeps every server.
					if (this.serverList[i].name.toUpperCase().indexOf(stComp[j]) == -1 && this.serverList[i].desc.toUpperCase().indexOf(stComp[j]) == -1) {
						found = false;
					}
				}
				if (found) {
					filteredList.addElement(this.serverList[i]);
				}
			}
		}
		// Always builds a new array, even when it matches serverList, so the table never shares
		// serverList's storage.
		this.filteredServerList = new ServerInfo[filteredList.size()];
		for (int i = 0; i < filteredList.size(); i++) {
			this.filteredServerList[i] = (ServerInfo) filteredList.elementAt(i);
		}
	}

	private void displayServerCountStatus(int numerator, int denominator) {
		// The message format takes the total first and the shown count second. For example, 3 of
		// 40 servers shown gives {0}=40 and {1}=3.
		Object[] args = { new Integer(denominator), new Integer(numerator) };
		this.info.setText(MessageFormat.format(EncodingUtil.convert(Main.rsrcb, "trackerServerLength"), args));
	}

	/**
	 * Index of s among the configured trackers, or 0 when s is not found, which makes the first
	 * tracker the fallback.
	 */
	int getTrackerIndex(String s) {
		String[] trackers = Main.rlo.getTrackers();
		for (int i = 0; i < trackers.length; i++) {
			if (s.equals(trackers[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Opens a connection window for the filtered row i, logging in as guest with an empty password
	 * and the default nick, encoding and toggles.
	 */
	void itemActivated(int i) {
		new ConnectionInterface(this.filteredServerList[i].getAddress(), this.filteredServerList[i].port, "guest", "", this.filteredServerList[i].name,
				Main.rlo.getStringProperty("User.Nick"), Main.rlo.getStringProperty("defaultEncoding"), Main.rlo.getBooleanProperty("Toggle.AutoConnectDefault"),
				Main.rlo.getBooleanProperty("Toggle.AutoAcceptAgreementDefault"), Main.rlo.getBooleanProperty("Toggle.AutoLoadFileListDefault"));
	}

	/**
	 * Opens the connection dialog filled with the same values as itemActivated, passing the port
	 * as text, so the user can change them before connecting.
	 */
	void itemEdit(int i) {
		new ConnectInterface(this.parent, this.filteredServerList[i].getAddress(), new Integer(this.filteredServerList[i].port).toString(), "guest", "",
				this.filteredServerList[i].name, Main.rlo.getStringProperty("User.Nick"), Main.rlo.getStringProperty("defaultEncoding"),
				Main.rlo.getBooleanProperty("Toggle.AutoConnectDefault"), Main.rlo.getBooleanProperty("Toggle.AutoAcceptAgreementDefault"),
				Main.rlo.getBooleanProperty("Toggle.AutoLoadFileListDefault"), true);
	}

	/**
	 * Called from getter threads, so several can arrive at once. A getter for a tracker that is no
	 * longer selected keeps its result in its own serverList, which is shown once that tracker is
	 * selected again.
	 */
	synchronized void notifyThreadFinished(TrackerGetter finishedThread) {
		if (finishedThread == this.currentTrackerGetter) {
			this.spinner.stop();
			this.serverList = finishedThread.serverList;
			this.filterServerList();
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					// The wait cursor covers the table refresh, which can take a moment for a long
					// list.
					TrackerInterface.this.frame.setCursor(GraphicUtils.WAIT_CURSOR);
					TrackerInterface.this.fireTableDataChanged();
					TrackerInterface.this.frame.setCursor(GraphicUtils.DEFAULT_CURSOR);
					if (!TrackerInterface.this.currentTrackerGetter.isRunning
							&& (!TrackerInterface.this.currentTrackerGetter.hasFinished || TrackerInterface.this.currentTrackerGetter.wasSuccess)) {
						TrackerInterface.this.displayServerCountStatus(TrackerInterface.this.filteredServerList.length,
								TrackerInterface.this.serverList.length);
					} else {
						// hasFinished is true by now, so this branch means the fetch failed and
						// shows that getter's error text.
						TrackerInterface.this.info.setText(finishedThread.status);
					}
					TrackerInterface.this.reload.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Shows the getter's "retrieving" status, starts the spinner and disables Reload until
	 * notifyThreadFinished enables it again.
	 */
	synchronized void notifyThreadStarting(final TrackerGetter startingThread) {
		if (startingThread == this.currentTrackerGetter) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					TrackerInterface.this.info.setText(startingThread.status);
					TrackerInterface.this.spinner.start();
					TrackerInterface.this.reload.setEnabled(false);
				}
			});
		}
	}

	/**
	 * Concurrent HLTracker retrieving class.
	 */
	class TrackerGetter implements Runnable {
		/**
		 * isRunning covers the time run() executes, and isStarting the gap between start() and the
		 * thread entering run(). hasFinished is set once a run ends, and wasSuccess is cleared
		 * only by a failed fetch.
		 */
		boolean isRunning;
		boolean wasSuccess;
		boolean hasFinished;
		boolean isStarting;
		/**
		 * Starts empty, not null, so filterServerList can run on a getter that has not fetched
		 * yet.
		 */
		ServerInfo[] serverList = new ServerInfo[0];
		String status;
		String trackerName;
		Thread thread;
		/**
		 * Created on the first run and reused by later reloads, so the encoding chosen then stays
		 * until ChangeEncoding sets another.
		 */
		HLTracker tracker;
		TrackerInterface trackerInterface;

		TrackerGetter(String trackerName, TrackerInterface trackerInterface) {
			this.trackerInterface = trackerInterface;
			this.trackerName = trackerName;
			this.thread = null;
		}

		public void run() {
			this.isRunning = true;
			this.isStarting = false;
			this.trackerInterface.notifyThreadStarting(this);
			try {
				if (this.tracker == null) {
					this.tracker = new HLTracker(this.trackerName);
					// Takes the encoding shown in the combo when this getter first fetches.
					this.tracker.setEncoding(TrackerInterface.this.encodingChoice.getSelectedItem().toString());
				}
				this.serverList = this.tracker.getServerList();
			} catch (UnknownHostException e) {
				this.wasSuccess = false;
				Object[] theArgs = { this.trackerName };
				this.status = MessageFormat.format(EncodingUtil.convert(Main.rsrcb, "notLocaleTracker"), theArgs);
			} catch (IOException e) {
				DebuggerOutput.debug("TrackerInterface: Exception [" + e.getMessage() + "].");
				this.wasSuccess = false;
				this.status = EncodingUtil.convert(Main.rsrcb, "error") + ": " + this.trackerName + ": " + e.getMessage();
			} finally {
				// Runs on success and failure alike, so the flags are always cleared and the
				// window is always notified.
				this.thread = null;
				this.isRunning = false;
				this.hasFinished = true;
				this.trackerInterface.notifyThreadFinished(this);
			}
		}

		public String toString() {
			return "TrackerGetter[trackerName = " + this.trackerName + "]";
		}

		/**
		 * Resets the status and the server list and starts retrieving in a new thread.
		 */
		void start() {
			// Marks the getter as starting before the thread exists, so a second selection of the
			// same tracker does not launch another fetch.
			this.isStarting = true;
			Object[] theArgs = { this.trackerName };
			this.status = MessageFormat.format(EncodingUtil.convert(Main.rsrcb, "retrieveServerInfoFrom"), theArgs);
			// Clears the previous result so the table empties while the new fetch runs.
			this.serverList = new ServerInfo[0];
			this.isRunning = false;
			this.wasSuccess = true;
			this.hasFinished = false;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}
}
