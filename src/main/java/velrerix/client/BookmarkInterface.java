package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import velrerix.hotline.HLBookmarkFile;
import velrerix.utils.EncodingUtil;

/**
 * The "Manage bookmarks" window: lists the bookmark files of Path.Bookmarks and connects to,
 * edits or deletes the selected ones. Also builds the entries of the Bookmarks menu.
 */
public class BookmarkInterface implements Child, ActionListener {
	Parent parent;
	JFrame frame;
	JTable table;
	BookmarkTableModel model;
	HLBookmarkFile[] bookmarks;

	/**
	 * Builds and shows the window with the bookmarks of Path.Bookmarks.
	 */
	public BookmarkInterface(Parent parent, Options options) {
		this.parent = parent;
		this.bookmarks = readBookmarks();
		this.frame = new JFrame(EncodingUtil.convert(Main.rsrcb, "bookmarks"));
		this.model = new BookmarkTableModel(this);
		this.table = new JTable(this.model);
		this.table.setDefaultRenderer(String.class, new BookmarkTableCellRenderer());
		this.table.setFont((Font) Main.rlo.getProperty("Font.list"));
		this.table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					actionPerformed(new ActionEvent(table, 0, "Connect"));
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(button("connect", "Connect"));
		buttons.add(button("menuEdit", "Edit"));
		buttons.add(button("remove", "Delete"));
		Container c = this.frame.getContentPane();
		c.setLayout(new BorderLayout());
		c.add(new JScrollPane(this.table), BorderLayout.CENTER);
		c.add(buttons, BorderLayout.SOUTH);
		this.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				saveGUIStatus();
			}
		});
		this.frame.pack();
		this.frame.setLocation((Point) Main.rlo.getProperty("WindowLocation.Bookmarks"));
		this.frame.setSize((Dimension) Main.rlo.getProperty("WindowDimension.Bookmarks"));
		this.frame.show();
	}

	/**
	 * A button labelled with the bundle text of key, sending command to this window.
	 */
	private JButton button(String key, String command) {
		JButton b = new JButton(EncodingUtil.convert(Main.rsrcb, key));
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	/**
	 * The bookmark files of Path.Bookmarks, sorted by name and read; files that are not bookmarks
	 * are left out.
	 */
	static HLBookmarkFile[] readBookmarks() {
		Vector v = new Vector();
		File[] files = ((File) Main.rlo.getProperty("Path.Bookmarks")).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				HLBookmarkFile bmf = BookmarkReader.read(new HLBookmarkFile(files[i]));
				if (bmf.isFile() && bmf.isBookmarkFile())
					v.addElement(bmf);
			}
		}
		HLBookmarkFile[] result = new HLBookmarkFile[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Adds a BookmarkMenuItem with the command "ActivateBookmark" for each bookmark.
	 */
	public static void populateContainerWithBookmarks(Container c, ActionListener l) {
		HLBookmarkFile[] b = readBookmarks();
		for (int i = 0; i < b.length; i++) {
			BookmarkMenuItem item = new BookmarkMenuItem(b[i]);
			item.setActionCommand("ActivateBookmark");
			item.addActionListener(l);
			c.add(item);
		}
	}

	/**
	 * One row per bookmark.
	 */
	public int getRowCount() {
		return this.bookmarks.length;
	}

	/**
	 * The bookmark's name, i.e. its file name.
	 */
	public Object getValueAt(int row, int col) {
		return this.bookmarks[row].getFile().getName();
	}

	/**
	 * Shows the window again.
	 */
	public void show() {
		this.frame.show();
	}

	/**
	 * Connect, Edit or Delete, for each selected bookmark.
	 */
	public void actionPerformed(ActionEvent e) {
		int[] rows = this.table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			HLBookmarkFile bmf = this.bookmarks[rows[i]];
			if (e.getActionCommand().equals("Connect")) {
				new ConnectionInterface(bmf.get("address"), Integer.parseInt(bmf.get("port")), bmf.get("login"), bmf.get("password"),
						bmf.getFile().getName(), bmf.get("nick"), bmf.get("encoding"), bmf.getBoolean("autoConnect"),
						bmf.getBoolean("autoAcceptAgreement"), bmf.getBoolean("autoLoadFileList"));
			} else if (e.getActionCommand().equals("Edit")) {
				new ConnectInterface(this.parent, bmf.get("address"), bmf.get("port"), bmf.get("login"), bmf.get("password"),
						bmf.getFile().getName(), bmf.get("nick"), bmf.get("encoding"), bmf.getBoolean("autoConnect"),
						bmf.getBoolean("autoAcceptAgreement"), bmf.getBoolean("autoLoadFileList"), true);
			} else if (e.getActionCommand().equals("Delete")) {
				bmf.getFile().delete();
			}
		}
		if (e.getActionCommand().equals("Delete"))
			this.parent.displayPropertyChanged("bookmarkentries", "");
	}

	/**
	 * Reloads the list when the bookmarks changed; follows the list font.
	 */
	public void displayPropertyChanged(String what, Object property) {
		if (what.equals("bookmarkentries")) {
			final HLBookmarkFile[] b = readBookmarks();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					bookmarks = b;
					model.fireTableDataChanged();
				}
			});
		} else if (what.equals("listfont")) {
			this.table.setFont((Font) Main.rlo.getProperty("Font.list"));
		}
	}

	/**
	 * Keeps the window's place and size in the options.
	 */
	void saveGUIStatus() {
		Main.rlo.setProperty("WindowLocation.Bookmarks", this.frame.getLocation());
		Main.rlo.setProperty("WindowDimension.Bookmarks", this.frame.getSize());
	}

	/**
	 * Keeps the window's place and size and disposes of it.
	 */
	public void close() {
		saveGUIStatus();
		this.frame.dispose();
	}
}
