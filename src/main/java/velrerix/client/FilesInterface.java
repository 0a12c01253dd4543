package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import velrerix.graphics.Spinner;
import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLTaskErrorException;
import velrerix.utils.BytesFormat;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.DroppedLocationEvent;
import velrerix.utils.DroppedLocationListener;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.TimeFormat;
import velrerix.utils.vam.AliasDepositedEvent;
import velrerix.utils.vam.AliasDepositedListener;
import velrerix.utils.vam.AliasDepository;

/**
 * The file browser of a connection: shows one server folder, opens folders and goes back, and
 * starts downloads, uploads, folder downloads and image views. It also offers file info, rename,
 * comment, new folder, delete, move and search, and uploads files dropped on it. Server paths
 * are ':'-separated and end with ':' ("" is the root), e.g. "Stuff:Music:". The server's refusals
 * of its requests are shown by the Machine.
 */
public class FilesInterface implements ActionListener, DroppedLocationListener, AliasDepository {

	Machine rlm;
	JPanel panel;
	JToolBar toolbar;
	JButton back, up, reload, download, upload, newFolder, delete, info, findButton;
	JTextField find;
	JLabel pathLabel;
	JList list;
	DefaultListModel model;
	JPopupMenu popup;
	Spinner spinner;

	/**
	 * The folder shown; "" is the root.
	 */
	String currentPath = "";
	/**
	 * Folders shown before, for going back.
	 */
	Vector history = new Vector();
	/**
	 * True while the list shows search results instead of a folder.
	 */
	boolean searchMode = false;
	DepthFirstFileSearch search;
	/**
	 * Counts listings and searches; a result is shown only if no newer one was started.
	 */
	int listSerial = 0;
	/**
	 * Alias listeners by alias file extension.
	 */
	Hashtable aliasListeners = new Hashtable();

	/**
	 * Builds the browser; nothing is asked of the server until reload().
	 *
	 * @param rlm the connection
	 */
	public FilesInterface(Machine rlm) {
		this.rlm = rlm;

		back = makeButton(new ImageIcon(Main.class.getResource("img/Back16.gif")), "Back", "tooltipBack");
		up = makeButton(new ImageIcon(Main.class.getResource("img/Up16.gif")), "Up", "tooltipUp");
		reload = makeButton(functionIcon(Options.REFRESH_ICON), "Reload", "tooltipReloadFiles");
		download = makeButton(functionIcon(Options.DOWNLOAD_ICON), "Download", "tooltipDownload");
		upload = makeButton(functionIcon(Options.UPLOAD_ICON), "Upload", "tooltipUpload");
		newFolder = makeButton(functionIcon(Options.FOLDER_ICON), "NewFolder", "tooltipNewFolder");
		delete = makeButton(functionIcon(Options.TRASH_ICON), "Delete", "tooltipDelete");
		info = makeButton(functionIcon(Options.INFO_ICON), "Info", "tooltipFileInfo");
		findButton = makeButton(functionIcon(Options.FIND_ICON), "Find", "tooltipFindFiles");
		find = new JTextField("", 10);
		find.setFont((Font) Main.rlo.getProperty("Font.gui"));
		find.setActionCommand("Find");
		find.addActionListener(this);
		pathLabel = new JLabel(":");
		pathLabel.setFont((Font) Main.rlo.getProperty("Font.gui"));
		spinner = new Spinner(Main.rlo.getImageSet("Spinner"), 100, 16, 16);

		toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(back);
		toolbar.add(up);
		toolbar.add(reload);
		toolbar.addSeparator();
		toolbar.add(download);
		toolbar.add(upload);
		toolbar.addSeparator();
		toolbar.add(newFolder);
		toolbar.add(info);
		toolbar.add(delete);
		toolbar.addSeparator();
		toolbar.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "find") + ": "));
		toolbar.add(find);
		toolbar.add(findButton);
		toolbar.addSeparator();
		toolbar.add(spinner);

		model = new DefaultListModel();
		list = new JList(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setFont((Font) Main.rlo.getProperty("Font.list"));
		list.setCellRenderer(new EntryRenderer());
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && !SwingUtilities.isRightMouseButton(e)) {
					activate(getSelectedEntry());
				}
			}
			public void mousePressed(MouseEvent e) {
				maybePopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				maybePopup(e);
			}
		});
		list.registerKeyboardAction(this, "Open",
			javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

		popup = new JPopupMenu();
		popup.add(makeMenuItem("menuDownload", "Download"));
		popup.add(makeMenuItem("menuViewFile", "View"));
		popup.add(makeMenuItem("menuFileInfo", "Info"));
		popup.add(makeMenuItem("menuMoveFile", "Move"));
		popup.add(makeMenuItem("menuDeleteFile", "Delete"));

		// Files dropped from the operating system are uploaded into the folder shown.
		new DropTarget(list, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
			public void drop(DropTargetDropEvent dtde) {
				try {
					if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						dtde.rejectDrop();
						return;
					}
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					List files = (List) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					for (Iterator i = files.iterator(); i.hasNext();) {
						dropped(new DroppedLocationEvent(FilesInterface.this, (File) i.next()));
					}
					dtde.dropComplete(true);
				} catch (Exception ex) {
					DebuggerOutput.stackTrace(ex);
					dtde.dropComplete(false);
				}
			}
		});

		JPanel north = new JPanel(new BorderLayout());
		north.add(toolbar, BorderLayout.CENTER);
		north.add(pathLabel, BorderLayout.SOUTH);
		panel = new JPanel(new BorderLayout());
		panel.add(north, BorderLayout.NORTH);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/**
	 * The browser panel for the connection's tab.
	 */
	public JComponent getComponent() {
		return panel;
	}

	/**
	 * Where virtual alias files dropped on this browser are announced.
	 */
	public AliasDepository getAliasDepository() {
		return this;
	}

	/**
	 * Registers l for dropped alias files whose name ends with the given extension.
	 */
	public void addAliasDepositedListener(AliasDepositedListener l, String supportedAliasActionName) {
		synchronized (aliasListeners) {
			Vector v = (Vector) aliasListeners.get(supportedAliasActionName);
			if (v == null) {
				v = new Vector();
				aliasListeners.put(supportedAliasActionName, v);
			}
			if (!v.contains(l))
				v.addElement(l);
		}
	}

	/**
	 * Lists the folder shown again (the root at first).
	 */
	public void reload() {
		list(currentPath);
	}

	/**
	 * Shows the folder path, remembering the one shown now for going back.
	 */
	void openFolder(String path) {
		if (searchMode || !path.equals(currentPath))
			history.addElement(currentPath);
		rlm.playAudio("filesclic");
		list(path);
	}

	/**
	 * Shows the folder shown before.
	 */
	void goBack() {
		if (history.size() > 0) {
			String path = (String) history.lastElement();
			history.removeElementAt(history.size() - 1);
			list(path);
		}
	}

	/**
	 * Shows the enclosing folder.
	 */
	void goUp() {
		if (currentPath.length() > 0)
			openFolder(parentOf(currentPath));
	}

	/**
	 * "A:B:" gives "A:", "A:" gives "".
	 */
	static String parentOf(String path) {
		String p = path.substring(0, path.length() - 1);
		return p.substring(0, p.lastIndexOf(':') + 1);
	}

	/**
	 * Fetches the listing of path on a thread and shows it.
	 */
	void list(final String path) {
		final int serial = nextSerial();
		stopSearch();
		spinner.start();
		new Thread(new Runnable() {
			public void run() {
				try {
					HLProtocol.FileListComponent[] files = rlm.getHLC().getFileList(path);
					final Vector entries = new Vector();
					for (int i = 0; i < files.length; i++)
						entries.addElement(new Entry(path, files[i]));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (serial != listSerial)
								return;
							currentPath = path;
							searchMode = false;
							pathLabel.setText(":" + path);
							showEntries(entries);
						}
					});
				} catch (InterruptedException e) {
				} catch (Exception e) {
					reportError(e);
				} finally {
					stopSpinner(serial);
				}
			}
		}, "FileList " + path).start();
	}

	/**
	 * Looks through the folder shown and all its subfolders for names containing pattern (case
	 * ignored) and shows what is found.
	 */
	void search(final String pattern) {
		final int serial = nextSerial();
		stopSearch();
		final String base = currentPath;
		final String lower = pattern.toLowerCase();
		final DepthFirstFileSearch s = new DepthFirstFileSearch();
		search = s;
		spinner.start();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!searchMode)
					history.addElement(currentPath);
				searchMode = true;
				model.clear();
				pathLabel.setText(EncodingUtil.convert(Main.rsrcb, "find") + ": " + pattern + " (:" + base + ")");
			}
		});
		new Thread(new Runnable() {
			public void run() {
				try {
					s.descend(rlm.getHLC(), base, 0, 0, new FileSearchAction() {
						public void fileFound(String path, HLProtocol.FileListComponent file) {
							if (file.fileName.toLowerCase().indexOf(lower) == -1)
								return;
							final Entry e = new Entry(path, file);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (serial == listSerial)
										model.addElement(e);
								}
							});
						}
					});
				} catch (InterruptedException e) {
				} catch (Exception e) {
					reportError(e);
				} finally {
					stopSpinner(serial);
				}
			}
		}, "FileSearch " + pattern).start();
	}

	/**
	 * Stops a running search.
	 */
	void stopSearch() {
		if (search != null) {
			search.interrupt();
			search = null;
		}
	}

	/**
	 * Starts a new listing or search; older results are then dropped.
	 */
	synchronized int nextSerial() {
		return ++listSerial;
	}

	/**
	 * Stops the spinner unless a newer listing or search runs.
	 */
	void stopSpinner(final int serial) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (serial == listSerial)
					spinner.stop();
			}
		});
	}

	/**
	 * Replaces the list with entries.
	 */
	void showEntries(Vector entries) {
		model.clear();
		for (Enumeration en = entries.elements(); en.hasMoreElements();)
			model.addElement(en.nextElement());
	}

	/**
	 * The selected entry, or null.
	 */
	Entry getSelectedEntry() {
		return (Entry) list.getSelectedValue();
	}

	/**
	 * Double click or Enter: a folder is opened, a file downloaded.
	 */
	void activate(Entry e) {
		if (e == null)
			return;
		if (e.isFolder())
			openFolder(e.getRemotePath() + ':');
		else
			download(e);
	}

	/**
	 * Downloads a file, or a folder with all its subfolders.
	 */
	void download(Entry e) {
		if (e.isFolder())
			new FolderDownloadInterface(rlm, e.getRemotePath(), e.file);
		else
			new DownloadInterface(rlm, e.getRemotePath(), e.file, Main.rlo.getBooleanProperty("Toggle.AutoResume"));
	}

	/**
	 * Uploads a local file into the folder shown.
	 */
	void upload(File f) {
		if (f.isFile())
			new UploadInterface(rlm, currentPath, f, Main.rlo.getBooleanProperty("Toggle.AutoResume"));
	}

	/**
	 * Asks for a local file to upload, starting in the upload folder of the options.
	 */
	void chooseUpload() {
		File dir;
		if (Main.rlo.getProperty("Path.Uploads.Behaviour").equals("LastUsedFolder"))
			dir = (File) Main.rlo.getProperty("Path.Uploads.Last");
		else
			dir = (File) Main.rlo.getProperty("Path.Uploads.Default");
		PRFileChooser fc = new PRFileChooser(dir);
		if (fc.showOpenDialog(getParentComponent()) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
			File f = fc.getSelectedFile();
			Main.rlo.setProperty("Path.Uploads.Last", f.getParentFile());
			upload(f);
		}
	}

	/**
	 * Shows a server image in a window while it arrives, without saving it.
	 */
	void view(final Entry e) {
		final PipedInputStream pipe = new PipedInputStream();
		final String remote = e.getRemotePath();
		TransferInterface ti = new TransferInterface(rlm, e.file.fileName) {
			public void granted() {
				try {
					setTransferTask(rlm.getHLC().requestFilePreview(remote, pipe, meter));
					info.setText(filename + WAITING_SERVER_RESPONSE);
					repaintStatus();
				} catch (IOException ex) {
					rlm.getInterface().error(filename + ": " + ex.getMessage());
					close();
				}
			}
		};
		if (Main.iconFile != null)
			ti.info.setIcon(Main.iconFile.getIconForFile(e.file));
		new ViewImageInterface(rlm, ti, null, e.file.fileName, e.file.fileSize, pipe);
		ti.doRequest();
	}

	/**
	 * Shows the server's information on an entry; the name and comment can be changed there.
	 */
	void showInfo(final Entry e) {
		new Thread(new Runnable() {
			public void run() {
				try {
					final HLProtocol.FileInfo fi = rlm.getHLC().getFileInfo(e.getRemotePath());
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							showInfoDialog(e, fi);
						}
					});
				} catch (InterruptedException ex) {
				} catch (Exception ex) {
					reportError(ex);
				}
			}
		}, "FileInfo " + e.file.fileName).start();
	}

	/**
	 * Shows the info; a changed name or comment is sent on OK.
	 */
	void showInfoDialog(Entry e, HLProtocol.FileInfo fi) {
		JTextField name = new JTextField(fi.name, 24);
		JTextArea comment = new JTextArea(fi.comment, 4, 24);
		comment.setLineWrap(true);
		JPanel labels = new JPanel(new GridLayout(0, 1));
		labels.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "fileType") + ": " + fi.type + " / " + fi.creator));
		labels.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "fileSize") + ": " + BytesFormat.format(fi.size)));
		labels.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "fileCreated") + ": "
			+ TimeFormat.formatDateAndTime(fi.created.getTime().getTime())));
		labels.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "fileModified") + ": "
			+ TimeFormat.formatDateAndTime(fi.modified.getTime().getTime())));
		JPanel p = new JPanel(new BorderLayout(4, 4));
		p.add(name, BorderLayout.NORTH);
		p.add(labels, BorderLayout.CENTER);
		p.add(new JScrollPane(comment), BorderLayout.SOUTH);
		int answer = JOptionPane.showConfirmDialog(getParentComponent(), p,
			EncodingUtil.convert(Main.rsrcb, "fileInfo") + ": " + fi.name,
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer == JOptionPane.OK_OPTION) {
			String newName = name.getText().equals(fi.name) || name.getText().length() == 0 ? null : name.getText();
			String newComment = comment.getText().equals(fi.comment) ? null : comment.getText();
			if (newName != null || newComment != null)
				setFileInfo(e, newName, newComment);
		}
	}

	/**
	 * Renames an entry and/or sets its comment; null leaves a value as it is.
	 */
	void setFileInfo(Entry e, String newName, String newComment) {
		try {
			rlm.getHLC().requestFileInfoSet(e.getRemotePath(), newName, newComment);
		} catch (IOException ex) {
			reportError(ex);
		}
		refresh();
	}

	/**
	 * Creates a folder in the folder shown.
	 */
	void createFolder(String name) {
		try {
			rlm.getHLC().requestFolderCreate(currentPath + name);
		} catch (IOException ex) {
			reportError(ex);
		}
		refresh();
	}

	/**
	 * Deletes an entry on the server.
	 */
	void deleteFile(Entry e) {
		try {
			rlm.getHLC().requestFileDelete(e.getRemotePath());
		} catch (IOException ex) {
			reportError(ex);
		}
		refresh();
	}

	/**
	 * Moves an entry into another server folder ("A:B:"; "" is the root).
	 */
	void moveFile(Entry e, String folder) {
		try {
			rlm.getHLC().requestFileMove(e.getRemotePath(), folder);
		} catch (IOException ex) {
			reportError(ex);
		}
		refresh();
	}

	/**
	 * Shows the folder again after a change; search results are left as they are.
	 */
	void refresh() {
		if (!searchMode)
			reload();
	}

	/**
	 * A file dropped from the operating system: virtual alias files are announced to the alias
	 * listeners with the server folder shown (the admin connection's server is on this machine),
	 * and every file is uploaded into the folder shown.
	 */
	public void dropped(DroppedLocationEvent droppedLocationEvent) {
		File f = droppedLocationEvent.getDroppedLocation();
		String name = f.getName();
		synchronized (aliasListeners) {
			for (Enumeration en = aliasListeners.keys(); en.hasMoreElements();) {
				String ext = (String) en.nextElement();
				if (!name.endsWith(ext))
					continue;
				try {
					AliasDepositedEvent ade = new AliasDepositedEvent(this, f, getServerFolder());
					Vector v = (Vector) aliasListeners.get(ext);
					for (Enumeration l = v.elements(); l.hasMoreElements();)
						((AliasDepositedListener) l.nextElement()).aliasDeposited(ade);
				} catch (IOException e) {
					DebuggerOutput.debug("FilesInterface.dropped: " + e.getMessage());
				}
			}
		}
		upload(f);
	}

	/**
	 * The local folder of the built-in server that matches the folder shown.
	 */
	File getServerFolder() {
		File dir = (File) Main.rlo.getProperty("Path.ServerHome");
		StringTokenizer st = new StringTokenizer(currentPath, ":");
		while (dir != null && st.hasMoreTokens())
			dir = new File(dir, st.nextToken());
		return dir == null ? new File("") : dir;
	}

	/**
	 * Toolbar buttons, popup menu items, Enter in the list and in the find field.
	 */
	public void actionPerformed(ActionEvent ev) {
		String cmd = ev.getActionCommand();
		Entry e = getSelectedEntry();
		if (cmd.equals("Back")) {
			goBack();
		} else if (cmd.equals("Up")) {
			goUp();
		} else if (cmd.equals("Reload")) {
			reload();
		} else if (cmd.equals("Open")) {
			activate(e);
		} else if (cmd.equals("Download")) {
			if (e != null)
				download(e);
		} else if (cmd.equals("Upload")) {
			chooseUpload();
		} else if (cmd.equals("View")) {
			if (e != null && !e.isFolder())
				view(e);
		} else if (cmd.equals("Info")) {
			if (e != null)
				showInfo(e);
		} else if (cmd.equals("NewFolder")) {
			String name = JOptionPane.showInputDialog(getParentComponent(),
				EncodingUtil.convert(Main.rsrcb, "newFolderName"));
			if (name != null && name.length() > 0)
				createFolder(name);
		} else if (cmd.equals("Delete")) {
			if (e != null && JOptionPane.showConfirmDialog(getParentComponent(),
					java.text.MessageFormat.format(EncodingUtil.convert(Main.rsrcb, "confirmDeleteFile"),
					new Object[] { e.file.fileName }), EncodingUtil.convert(Main.rsrcb, "tooltipDelete"),
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				deleteFile(e);
		} else if (cmd.equals("Move")) {
			if (e != null) {
				String folder = JOptionPane.showInputDialog(getParentComponent(),
					EncodingUtil.convert(Main.rsrcb, "moveFileTo"), ":" + currentPath);
				if (folder != null)
					moveFile(e, folder);
			}
		} else if (cmd.equals("Find")) {
			if (find.getText().length() > 0)
				search(find.getText());
		}
	}

	/**
	 * Shows the popup menu on the entry under the mouse.
	 */
	void maybePopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			int i = list.locationToIndex(e.getPoint());
			if (i >= 0)
				list.setSelectedIndex(i);
			popup.show(list, e.getX(), e.getY());
		}
	}

	/**
	 * The main window, as parent of the dialogs.
	 */
	Component getParentComponent() {
		Interface ri = rlm.getInterface();
		return (ri != null && ri.getShell() != null) ? ri.getShell().f : null;
	}

	/**
	 * Shows an error; the server's refusals (HLTaskErrorException) are shown by the Machine.
	 */
	void reportError(Exception e) {
		if (e instanceof HLTaskErrorException)
			return;
		String msg = e.getMessage() == null ? e.toString() : e.getMessage();
		rlm.getInterface().error(msg);
	}

	/**
	 * Follows the list font and the colours of the options.
	 */
	public void displayPropertyChanged(String what, Object property) {
		if (what.equals("listfont")) {
			final Font f = (Font) property;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					list.setFont(f);
					list.repaint();
				}
			});
		} else if (!what.equals("textfont") && !what.equals("Command_ToolBarGap")
			&& !what.equals("ChangeUserFontAntiAlias") && !what.equals("ChangeUserListSeparator")) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					list.setBackground(Options.commonBG);
					list.setForeground(Options.commonFG);
					list.repaint();
				}
			});
		}
	}

	/**
	 * Stops listing and searching.
	 */
	public void close() {
		nextSerial();
		stopSearch();
	}

	/**
	 * An icon of the "FunctionIcons" set.
	 */
	private ImageIcon functionIcon(int n) {
		return new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[n]);
	}

	/**
	 * A toolbar button sending command to this.
	 */
	private JButton makeButton(ImageIcon icon, String command, String tooltipKey) {
		JButton b = new JButton("", icon);
		GraphicUtils.removeButtonMargin(b);
		b.setActionCommand(command);
		b.setToolTipText(EncodingUtil.convert(Main.rsrcb, tooltipKey));
		b.addActionListener(this);
		return b;
	}

	/**
	 * A popup menu item sending command to this.
	 */
	private JMenuItem makeMenuItem(String key, String command) {
		JMenuItem m = new JMenuItem(EncodingUtil.convert(Main.rsrcb, key));
		m.setActionCommand(command);
		m.addActionListener(this);
		return m;
	}

	/**
	 * A listed entry and the server folder it is in.
	 */
	static class Entry {
		String path;
		HLProtocol.FileListComponent file;

		Entry(String path, HLProtocol.FileListComponent file) {
			this.path = path;
			this.file = file;
		}

		boolean isFolder() {
			return file.fileType.equals("fldr");
		}

		/**
		 * The entry's full server path, without a trailing ':'.
		 */
		String getRemotePath() {
			return path + file.fileName;
		}

		public String toString() {
			return file.fileName;
		}
	}

	/**
	 * Icon, name and size of an entry; in search results the folder is shown before the name.
	 */
	class EntryRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList l, Object value, int index,
													  boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
			Entry e = (Entry) value;
			String size = e.isFolder() ? "(" + e.file.fileSize + ")" : BytesFormat.format(e.file.fileSize);
			setText((searchMode ? ":" + e.path : "") + e.file.fileName + "   " + size);
			if (Main.iconFile != null)
				setIcon(Main.iconFile.getIconForFile(e.file));
			return this;
		}
	}
}
