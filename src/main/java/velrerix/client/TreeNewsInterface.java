/*
 * Provides a Swing window for browsing and editing a server's news hierarchy: a left tree-table of
 * bundles and categories, a right tree-table of the threads in the selected category, and a text
 * area below it showing the selected article. The tree listeners and toolbar actions queue their
 * work on the event queue, call the connection returned by machine.getHLC() to fetch or change
 * data, then rebuild nodes and reload the affected subtree. Selecting a category stores its path
 * in lastCategoryPath, and fetching an article or starting a new post depends on that path having
 * been set first. While a thread list is being built, newsArticleTable maps article indexes to
 * nodes so that replies can be attached to their parents. Window, divider, column and post-window
 * geometry are saved to Main.rlo when the window closes and restored when it is constructed.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import velrerix.client.treetable.CompoundDataNode;
import velrerix.client.treetable.TreeTable;
import velrerix.client.treetable.TreeTableCellModifier;
import velrerix.hotline.HLException;
import velrerix.hotline.HLProtocol;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.TimeFormat;

/**
 * Also acts as the listener for its own buttons, both trees, the frame's window events and the
 * post window's move and resize events, so each handler first checks which source raised the
 * event.
 */
public class TreeNewsInterface extends JFrame implements ActionListener, TreeWillExpandListener,
		TreeSelectionListener, WindowListener, ComponentListener, Child {

	/**
	 * Thread tree; for its nodes, NewsComponent.componentType holds the server's article index
	 * rather than a container type.
	 */
	protected TreeTable newsTree;
	protected TreeTable bundleTree;
	protected JTextArea textArea;
	
	private JSplitPane verticalSplit;
	private JSplitPane horizontalSplit;
	
	/**
	 * The post window most recently opened; it is reused while hidden, and its bounds are saved on
	 * close.
	 */
	private TreeNewsPostInterface lastPostInterface;
	/**
	 * Last known bounds of the post window; it stays null until it is restored from the options or
	 * the window reports a move or resize, and it is passed to each new post window.
	 */
	private Rectangle postInterfaceRect;
	
	/**
	 * Body and title of the article shown last, cached for the getters.
	 */
	private String lastArticle;
	private String lastTitle;
	
	private JPanel leftPanel;
	private JPanel rightPanel;
	private JToolBar leftToolBar;
	private JToolBar rightToolBar;
	
	/**
	 * Source of the parent interface (for child registration) and of the server connection used
	 * for every request.
	 */
	private Machine machine;
	
	protected static final String COMMAND_CREATE_BUNDLE = "CreateBundle";
	protected static final String COMMAND_TREE_RELOAD = "TreeReload";
	protected static final String COMMAND_CREATE_CATEGORY = "CreateCategory";
	protected static final String COMMAND_REPLY_ARTICLE = "ReplyArticle";
	protected static final String COMMAND_POST_NEWS_ARTICLE = "PostNews";
	protected static final String COMMAND_DELETE_NEWS_ITEM = "DeleteNewsItem";
	
	/**
	 * Indexes into ARTICLE_DELETE_OPTIONS, which match the value showOptionDialog returns for the
	 * chosen button; index 0 (cancel) sends nothing.
	 */
	protected static final int DELETE_OPTION_CANCEL = 0;
	protected static final int DELETE_OPTION_WITH_REPLIES = 1;
	protected static final int DELETE_OPTION_ONLY_ONE = 2;
	/**
	 * Index into NEWS_CONTAINER_DELETE_OPTIONS of the only button that triggers a container
	 * delete; it is also the default button.
	 */
	protected static final int DELETE_NEWS_CONTAINER = 1;
	
	protected static final String CREATE_CATEGORY_DIALOG_TITLE = EncodingUtil.convert(
			Main.rsrcb, "News_CreateNewCategory");
	protected static final String CREATE_CATEGORY_DIALOG_MESSAGE = EncodingUtil.convert(
			Main.rsrcb, "News_Message_CreateNewCategory");
	protected static final String CREATE_BUNDLE_DIALOG_TITLE = EncodingUtil.convert(
			Main.rsrcb, "News_CreateNewBundle");
	protected static final String CREATE_BUNDLE_DIALOG_MESSAGE = EncodingUtil.convert(
			Main.rsrcb, "News_Message_CreateNewBundle");
	
	/**
	 * Button labels for the article delete dialog, in the order the DELETE_OPTION_ indexes expect.
	 */
	protected static final Object[] ARTICLE_DELETE_OPTIONS = {
		EncodingUtil.convert(Main.rsrcb, "News_ArticleDeleteOptions_0"),
		EncodingUtil.convert(Main.rsrcb, "News_ArticleDeleteOptions_1"),
		EncodingUtil.convert(Main.rsrcb, "News_ArticleDeleteOptions_2")
	};
	protected static final String ARTICLE_DELETE_TITLE = EncodingUtil.convert(
			Main.rsrcb, "News_DeleteArticle");
	protected static final String ARTICLE_DELETE_HEADER = EncodingUtil.convert(
			Main.rsrcb, "News_Header_DeleteArticle");
	protected static final String ARTICLE_DELETE_MESSAGE = EncodingUtil.convert(
			Main.rsrcb, "News_Message_DeleteArticle");
	
	protected static final String NEWS_CONTAINER_DELETE_TITLE = EncodingUtil.convert(
			Main.rsrcb, "News_DeleteNewsContainer");
	protected static final String NEWS_CONTAINER_DELETE_HEADER = EncodingUtil.convert(
			Main.rsrcb, "News_Header_DeleteNewsContainer");
	protected static final Object[] NEWS_CONTAINER_DELETE_OPTIONS = {
		EncodingUtil.convert(Main.rsrcb, "News_DeleteNewsContainerOptions_0"),
		EncodingUtil.convert(Main.rsrcb, "News_DeleteNewsContainerOptions_1")
	};
	
	/**
	 * Header labels, one per column; they must match the lengths of BUNDLE_TREE_CLASSES and
	 * NEWS_TREE_CLASSES.
	 */
	protected static Object[] BUNDLE_HEADERS = {
		EncodingUtil.convert(Main.rsrcb, "News_BundleHeaders_0"),
		EncodingUtil.convert(Main.rsrcb, "News_BundleHeaders_1")
	};
	protected static Object[] NEWS_HEADERS = {
		EncodingUtil.convert(Main.rsrcb, "News_NewsHeaders_0"),
		EncodingUtil.convert(Main.rsrcb, "News_NewsHeaders_1"),
		EncodingUtil.convert(Main.rsrcb, "News_NewsHeaders_2"),
		EncodingUtil.convert(Main.rsrcb, "News_NewsHeaders_3"),
		EncodingUtil.convert(Main.rsrcb, "News_NewsHeaders_4")
	};
	
	/**
	 * Column types for the thread tree: column 0 is the tree column, then size, poster, day and
	 * time, matching the value order built in processGetNewsThreads.
	 */
	protected static final Class[] NEWS_TREE_CLASSES = {
		TreeTableCellModifier.class, Integer.class, String.class, String.class, String.class
	};
	protected static final Class[] BUNDLE_TREE_CLASSES = {
		TreeTableCellModifier.class, Integer.class
	};
	
	/**
	 * Both formatters use the default time zone, which processGetNewsThreads offsets for when it
	 * builds each Date.
	 */
	protected static final SimpleDateFormat DATE_FORMAT_DAY = 
		new SimpleDateFormat("yyyy.MM.dd");
	protected static final SimpleDateFormat DATE_FORMAT_TIME = 
		new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Pixel inset on each side of the article text area.
	 */
	static final int TREENEWS_BORDER_MARGIN = 4;
	
	private NewsComponent[] newsComponents;
	/**
	 * Maps each article index (as an Integer) to its node, so a reply can find its parent; it is
	 * cleared before each thread list is loaded.
	 */
	private Map newsArticleTable;
	/**
	 * Path of the selected category without the root; it is required before articles can be
	 * fetched or a new post started.
	 */
	private NewsComponent[] lastCategoryPath;
	private NewsComponent[] lastBundlePath;
	
	private String encoding;
	
	
	/**
	 * The order matters: the components must exist before readGUIConfigurations sets bounds,
	 * dividers and column widths on them.
	 */
	public TreeNewsInterface(Machine machine, String encoding)
	{
		this.machine = machine;
		this.encoding = encoding;
		
		// Preparation
		registerSelfAsChild();
		
		// Build GUI
		initializeComponents();
		
		// Read GUI configurations from Options object
		readGUIConfigurations();
	}
	
	protected void registerSelfAsChild()
	{
		machine.getInterface().registerChild(this);
	}
	
	protected void unregisterSelfAsChild()
	{
		machine.getInterface().unregisterChild(this);
	}
	
	void initializeComponents()
	{
		// Read but not applied in this method; the trees and text area take their own fonts from
		// Main.rlo further down.
		final Font guiFont = (Font)Main.rlo.getProperty("Font.gui");
		
		// Initialize news article table
		newsArticleTable = new HashMap();
		
		// Saves the layout when the user closes the frame.
		addWindowListener(this);
		
		newsTree = new TreeTable(NEWS_TREE_CLASSES);
		// Tooltips are enabled on thread columns 0 and 2 (title and poster) and on bundle column
		// 0; the components are then registered with the shared ToolTipManager, without which
		// Swing shows no tooltips for them.
		newsTree.getCellModifier().setToolTipEnabled(0, true);
		newsTree.getCellModifier().setToolTipEnabled(2, true);
		
		textArea = new JTextArea();
		textArea.setMargin(new Insets(TREENEWS_BORDER_MARGIN, TREENEWS_BORDER_MARGIN, 
									TREENEWS_BORDER_MARGIN, TREENEWS_BORDER_MARGIN));
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		
		bundleTree = new TreeTable(BUNDLE_TREE_CLASSES);
		bundleTree.getCellModifier().setToolTipEnabled(0, true);

		final ToolTipManager sharedTTM = ToolTipManager.sharedInstance();
		sharedTTM.registerComponent(newsTree);
		sharedTTM.registerComponent(newsTree.getCellModifier());
		sharedTTM.registerComponent(bundleTree);
		sharedTTM.registerComponent(bundleTree.getCellModifier());
		bundleTree.setFont((Font)Main.rlo.getProperty("Font.list"));
		newsTree.setFont((Font)Main.rlo.getProperty("Font.list"));
		textArea.setFont((Font)Main.rlo.getProperty("Font.text"));
		bundleTree.setHeaderValues(BUNDLE_HEADERS);
		newsTree.setHeaderValues(NEWS_HEADERS);
		
		// Setup render
		TreeTableCellModifier tmod = newsTree.getCellModifier();
		// The thread tree gets a renderer without open or closed folder icons, so threads with
		// replies render like single articles.
		DefaultTreeCellRenderer dtcr = new DefaultTreeCellRenderer();
		// No folder icons in the thread tree
		dtcr.setOpenIcon(null);
		dtcr.setClosedIcon(null);
		tmod.setCellRenderer(dtcr);
		
		leftToolBar = new JToolBar();
		rightToolBar = new JToolBar();
		
		leftToolBar.setFloatable(false);
		rightToolBar.setFloatable(false);
		
		JButton createBundle = new JButton(EncodingUtil.convert(Main.rsrcb, "News_CreateNewBundle"));
		JButton createCategory = new JButton(EncodingUtil.convert(Main.rsrcb, "News_CreateNewCategory"));
		JButton reloadButton = new JButton(EncodingUtil.convert(Main.rsrcb, "News_Reload"));
		createBundle.addActionListener(this);
		reloadButton.addActionListener(this);
		createCategory.addActionListener(this);
		createBundle.setActionCommand(COMMAND_CREATE_BUNDLE);
		reloadButton.setActionCommand(COMMAND_TREE_RELOAD);
		createCategory.setActionCommand(COMMAND_CREATE_CATEGORY);
		
		JButton writeArticle = new JButton(EncodingUtil.convert(Main.rsrcb, "News_WriteNewArticle"));
		JButton replyToButton = new JButton(EncodingUtil.convert(Main.rsrcb, "News_Reply"));
		JButton deleteButton = new JButton(EncodingUtil.convert(Main.rsrcb, "News_Delete"));
		writeArticle.addActionListener(this);
		replyToButton.addActionListener(this);
		deleteButton.addActionListener(this);
		writeArticle.setActionCommand(COMMAND_POST_NEWS_ARTICLE);
		replyToButton.setActionCommand(COMMAND_REPLY_ARTICLE);
		deleteButton.setActionCommand(COMMAND_DELETE_NEWS_ITEM);
		
		leftToolBar.add(createBundle);
		leftToolBar.add(createCategory);
		// An 8-pixel gap separates the create buttons from reload.
		leftToolBar.addSeparator(new Dimension(8,8));
		leftToolBar.add(reloadButton);
		
		rightToolBar.add(writeArticle);
		rightToolBar.add(replyToButton);
		rightToolBar.add(Box.createHorizontalGlue());
		rightToolBar.add(deleteButton);
		
		leftPanel = new JPanel(new BorderLayout());
		rightPanel = new JPanel(new BorderLayout());
		
		JScrollPane newsScrollPane = new JScrollPane(newsTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
											JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane textScrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
											JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane bundleScrollPane = new JScrollPane(bundleTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
											JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		rightPanel.add(rightToolBar, BorderLayout.NORTH);
		rightPanel.add(newsScrollPane, BorderLayout.CENTER);
		leftPanel.add(leftToolBar, BorderLayout.NORTH);
		leftPanel.add(bundleScrollPane, BorderLayout.CENTER);
		
		// The thread list sits above the article text, and that pair sits to the right of the
		// bundle panel.
		verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, rightPanel, textScrollPane);
		horizontalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, verticalSplit);

		// The same listener methods serve both trees; treeWillExpand and valueChanged tell them
		// apart through the cell modifier's table field.
		newsTree.addTreeWillExpandListener(this);
		bundleTree.addTreeWillExpandListener(this);
		newsTree.addTreeSelectionListener(this);
		bundleTree.addTreeSelectionListener(this);
		
		Container contentPane = getContentPane();
		contentPane.add(horizontalSplit);
		
		// With AUTO_RESIZE_NEXT_COLUMN, dragging a column edge resizes only the neighbouring
		// column, so the total width stays within the scroll pane, which has no horizontal
		// scrollbar.
		setTreeTableDefaultAutoResizeMode();
	}
	
	protected void setupDefaultView()
	{
		// Set default column size
		bundleTree.setPreferredHeaderWidthByLetterCount(0, 16);
		// Column widths are given as character counts, e.g. 16 letters for the title column and 3
		// for the size column.
		bundleTree.setPreferredHeaderWidthByLetterCount(1, 3);
		newsTree.setPreferredHeaderWidthByLetterCount(0, 16);
		newsTree.setPreferredHeaderWidthByLetterCount(1, 3);
		newsTree.setPreferredHeaderWidthByLetterCount(2, 6);
		newsTree.setPreferredHeaderWidthByLetterCount(3, 4);
		newsTree.setPreferredHeaderWidthByLetterCount(4, 4);
		
		// Set default size of the frame
		pack();
		
		// Set divider locations
		verticalSplit.setDividerLocation(newsTree.getRowHeight() * 16);
		// pack() runs first so that the row height and the left panel's preferred width are real
		// values when the dividers are placed: the vertical divider leaves room for 16 thread
		// rows, and the horizontal divider matches the bundle panel's width.
		horizontalSplit.setDividerLocation(leftPanel.getPreferredSize().width);
		
		// Set location
		GraphicUtils.setLocationToCenterOfScreen(this);
	}
	
	protected TreeNode getBundleTreeRoot()
	{
		return bundleTree.getRoot();
	}
	
	protected TreeNode getNewsTreeRoot()
	{
		return newsTree.getRoot();
	}
	
	protected int getBundleTreeRowCount()
	{
		return bundleTree.getTreeRowCount();
	}
	
	protected int getBundleTreeVisibleRowCount()
	{
		return bundleTree.getTreeVisibleRowCount();
	}
	
	public void addBundleAt(Object value, int row)
	{
		// Bundles and categories both go into column 0 of the bundle tree at the given row.
		bundleTree.setValueAt(value, row, 0);
	}
	
	public void addCategoryAt(Object value, int row)
	{
		bundleTree.setValueAt(value, row, 0);
	}
	
	public void addNewsAt(Object value, int row)
	{
		newsTree.setValueAt(value, row, 0);
	}
	
	private void reloadBundleTreeAt(TreeNode node)
	{
		bundleTree.reloadTree(node);
	}
	
	/**
	 * A null node reloads the whole thread tree; any other node reloads only its subtree.
	 */
	private void reloadNewsThreadTreeAt(TreeNode node)
	{
		if ( node == null )
			newsTree.reloadTree();
		else
			newsTree.reloadTree(node);
	}
	
	/**
	 * Rebuilds the top level of the bundle tree on the event queue. Each entry becomes a node at
	 * row i, and nothing is added when the request fails, because the exception is only logged.
	 */
	public void getNewsBundleList()
	{
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				try {
					// Old nodes are cleared before the request, so a failed request leaves the
					// tree empty.
					bundleTree.clearAllNodes();
					HLProtocol.NewsBundleListComponent[] list = machine.getHLC().getNewsBundleList();
					for ( int i = 0; i < list.length; i++ ) {
						NewsComponent nc = new NewsComponent(
							new Object[] { list[i].bundleTitle, new Integer(list[i].bundleSize) },
							list[i].componentType);
						addBundleAt(nc, i);
						// A type 2 node gets bundleSize empty children so that it shows an expand
						// handle; expanding it calls treeWillExpand, and processGetCategoryList
						// then replaces these placeholders with real children.
						if ( list[i].componentType == 2 ) {
							for ( int bsize = list[i].bundleSize, n = 0; n < bsize; n++ )
								nc.add(new DefaultMutableTreeNode()); // For tree indicator
						}
					}
				} catch ( IOException ioe ) {
					DebuggerOutput.debug("TreeNewsInterface.getNewsBundleList() IOException: " + ioe.getMessage());
				} catch ( HLException hle ) {
					DebuggerOutput.debug("TreeNewsInterface.getNewsBundleList() HLException: " + hle.getMessage());
				} catch ( Exception e ) {
					DebuggerOutput.debug("TreeNewsInterface.getNewsBundleList() Unknown Exception occurred [" +
											e.getMessage() + "].");
					DebuggerOutput.stackTrace(e);
				}
			}
		});
	}
	
	/**
	 * A null or empty title or type sends nothing; showInputDialog returns null when the dialog is
	 * cancelled.
	 */
	protected void createBundleOrCategory(String title, String type)
	{
		if ( title == null || type == null )
			return;
		if ( title.equals("") || type.equals("") )
			return;
		
		// Encoding
		byte[] tbytesTemp = null;
		// The title is sent as bytes in the window's encoding. If that encoding is unsupported,
		// only the stack trace is printed and tbytes stays null.
		try {
			tbytesTemp = title.getBytes(encoding);
		} catch ( UnsupportedEncodingException uee ) {
			uee.printStackTrace();
		}
		final byte[] tbytes = tbytesTemp;
		
		final String ftype = type;
		
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				try {
					// The parent is chosen from the current selection: a selected type 2 node is
					// the parent itself, while for a selected type 3 node its parent path is used.
					// Example: with path [root, B, C] and C of type 3, ncs becomes [B].
					TreePath path = bundleTree.getTree().getSelectionPath();
					Object[] ncsObjs = null;
					NewsComponent[] beforeNCs = null;
					if ( path != null ) {
						int ctype = ((NewsComponent)path.getLastPathComponent()).
							getComponentType();
						if ( ctype == 2 )
							ncsObjs = path.getPath();
						else if ( ctype == 3 )
							ncsObjs = path.getParentPath().getPath();
					}
					// With no usable selection, or a path that holds only the root, ncs stays null
					// and is passed to the request as is.
					if ( ncsObjs != null && ncsObjs.length >= 2 ) {
						beforeNCs = convertArrayToNewsComponents(ncsObjs);
					}
					final NewsComponent[] ncs = beforeNCs;
					// type carries the button's action command, which decides between creating a
					// bundle and creating a category.
					if ( ftype.equals(COMMAND_CREATE_BUNDLE) )
						machine.getHLC().requestNewsBundleCreate(tbytes, ncs);
					else if ( ftype.equals(COMMAND_CREATE_CATEGORY) )
						machine.getHLC().requestNewsCategoryCreate(tbytes, ncs);
				} catch ( IOException ioe ) {
					DebuggerOutput.debug("TreeNewsInterface: IOException [" +
											ioe.getMessage() + "]");
				} catch ( Exception e ) {
					DebuggerOutput.stackTrace(e);
				}
			}
		});
	}
	
	/**
	 * targetID comes from inspectAndSetupPostInterface: 0 for a new article, or the article index
	 * of the selected thread node for a reply.
	 */
	protected void postNewsArticle(String title, String article, int targetID)
	{
		TreePath path = bundleTree.getTree().getSelectionPath();
		if ( path == null )
			return;
		NewsComponent nc = (NewsComponent) path.getLastPathComponent();
		// Posting is only possible while a type 2 or type 3 node is selected in the bundle tree
		// and its type is 3; any other selection returns silently.
		if ( nc.getComponentType() != 3 )
			return;
		
		// The path and the encoded bytes are captured now, on the calling thread, so a later
		// change of selection cannot change the request's target.
		final NewsComponent[] ncs = convertArrayToNewsComponents(path.getPath());
		
		byte[] tbytesTemp = null;
		try {
			tbytesTemp = title.getBytes(encoding);
		} catch ( UnsupportedEncodingException uee ) {
			uee.printStackTrace();
		}
		final byte[] tbytes = tbytesTemp;
		byte[] abytesTemp = null;
		try {
			abytesTemp = article.getBytes(encoding);
		} catch ( UnsupportedEncodingException uee ) {
			uee.printStackTrace();
		}
		final byte[] abytes = abytesTemp;
		final int tid = targetID;
		
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				try {
					// The content type is always sent as the bytes of "text/plain", encoded with
					// the platform's default charset.
					machine.getHLC().requestNewsArticlePost(ncs, tid,
							tbytes, abytes, "text/plain".getBytes());
				} catch ( IOException ioe ) {
					DebuggerOutput.debug("TreeNewsInterface: IOException [" +
											ioe.getMessage() + "]");
				} catch ( Exception e ) {
					DebuggerOutput.stackTrace(e);
				}
			}
		});
	}
	
	/**
	 * Reload acts on the bundle tree's selection as it stands when the queued task runs, and does
	 * nothing when there is no selection.
	 */
	protected void reloadSelectionNode()
	{
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				TreePath path = bundleTree.getTree().getSelectionPath();
				if ( path != null ) {
					processReloadRequest(path);
				}
			}
		});
	}
	
	/**
	 * Reuses the listener code to refresh: type 2 refetches children as an expansion would, type 3
	 * refetches threads as a selection would, and any other type does nothing.
	 */
	private void processReloadRequest(TreePath path)
	{
		final int ctype = ((NewsComponent)path.getLastPathComponent()).
			getComponentType();
		switch ( ctype ) {
		case 2:
			// The event source must be the cell modifier because the listeners cast getSource() to
			// TreeTableCellModifier and compare its table field with bundleTree.
			treeWillExpand(new TreeExpansionEvent(
				bundleTree.getCellModifier(), path));
			break;
		case 3:
			// isNew is true so that valueChanged does not drop the event as a deselection.
			valueChanged(new TreeSelectionEvent(
				bundleTree.getCellModifier(), path, true, null, null));
			break;
		}
	}
	
	/**
	 * Drops element 0 (the root) from a TreePath array. Example: [root, A, B] becomes [A, B], and
	 * [root] becomes an empty array.
	 */
	private NewsComponent[] convertArrayToNewsComponents(Object[] objs)
	{
		// An empty input array gives a negative array size and throws here.
		NewsComponent[] ncs = new NewsComponent[objs.length - 1];
		for ( int c = 0; c < ncs.length; c++ ) {
			ncs[c] = (NewsComponent)objs[c + 1];
		}
		return ncs;
	}
	
	public void displayPropertyChanged(String what, Object property)
	{
	}
	
	/**
	 * Saves the layout and disposes the frame, then unregisters from the machine's interface,
	 * which the window-closing handler does not do.
	 */
	public void close()
	{
		recordGUIConfigurations();
		
		setVisible(false);
		dispose();
		
		unregisterSelfAsChild();
	}
	
	public void treeWillCollapse(TreeExpansionEvent e) {}
	
	/**
	 * The fetch runs later on the event queue; only the bundle tree reacts, and only to type 2
	 * nodes, whose placeholder children are replaced by the server's category list.
	 */
	public void treeWillExpand(TreeExpansionEvent e)
	{
		final TreePath path = e.getPath();
		// The source table is read now, because the queued task only captures final locals.
		final Object source =
			((TreeTableCellModifier)e.getSource()).table;
		
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				try {
					Object[] objs = path.getPath();
					// An expansion of the root alone carries no NewsComponent, so the task stops
					// there.
					if ( objs.length < 2 )
						return;
					
					NewsComponent[] ncs = new NewsComponent[objs.length - 1];
					for ( int c = 0; c < ncs.length; c++ ) {
						ncs[c] = (NewsComponent)objs[c + 1];
					}
					
					// Expansions in the thread tree are ignored, because all replies are already
					// present as children.
					if ( source == bundleTree ) {
						switch ( ncs[ncs.length - 1].getComponentType() ) {
						case 2: // Bundle list
							// The wait cursor is set and reset on the event thread around a
							// blocking server call; if the call throws, the cursor is not restored
							// to the default.
							setCursor(GraphicUtils.WAIT_CURSOR);
							processGetCategoryList(ncs);
							setCursor(GraphicUtils.DEFAULT_CURSOR);
							break;
						case 3: // Category list (set thread tree)
							break;
						default:
							System.out.println("valueChanged: Faild to get a NewsComponent type.");
						}						
					}
				} catch ( IOException ioe ) {
					DebuggerOutput.debug("TreeNewsInterface.treeWillExpanded IOException: " +
											ioe.getMessage());
				} catch ( HLException hle ) {
					DebuggerOutput.debug("TreeNewsInterface.treeWillExpanded HLException: " +
											hle.getMessage());
				} catch ( Exception e ) {
					DebuggerOutput.debug("TreeNewsInterface.treeWillExpanded: Unknown Exception occurred [" +
											e.getMessage() + "].");
					DebuggerOutput.stackTrace(e);
				}
			}
		});
	}

	/**
	 * Handles a new selection in either tree: in the bundle tree it records the path and, for a
	 * category, loads its threads; in the thread tree it loads the selected article's body.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		// Deselection events carry isAddedPath false and are ignored, so clearing a selection
		// keeps the current content.
		if ( !e.isAddedPath() )
			return;
		
		final TreeSelectionEvent tse = e;
		
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				try {
					Object source = ((TreeTableCellModifier)tse.getSource()).table;
					Object[] objs = tse.getPath().getPath();
					NewsComponent[] ncs = new NewsComponent[objs.length - 1];
					for ( int c = 0; c < ncs.length; c++ ) {
						ncs[c] = (NewsComponent)objs[c + 1];
					}
					
					// The path holds NewsComponents only after index 0, so a path of only the root
					// would make ncs empty and ncs[ncs.length - 1] would throw, which the generic
					// catch logs.
					if ( source == bundleTree ) {
						switch ( ncs[ncs.length - 1].getComponentType() ) {
						case 2: // Bundle list
							// Selecting a bundle only records its path; loading its children
							// happens on expansion instead.
							lastBundlePath = ncs;
							break;
						case 3: // Category list (set thread tree)
							// lastCategoryPath is set before the fetch, so posting and article
							// fetches use this category even if the thread request fails.
							lastCategoryPath = ncs;
							setCursor(GraphicUtils.WAIT_CURSOR);
							processGetNewsThreads(ncs);
							setCursor(GraphicUtils.DEFAULT_CURSOR);
							break;
						default:
							System.out.println("valueChanged: Faild to get a NewsComponent type.");
						}
					}
					else if ( source == newsTree ) {
						// An article cannot be requested until a category has been selected,
						// because the request needs the category path.
						if ( lastCategoryPath == null )
							return;
						// lastTitle is the text of the selected node's user object.
						lastTitle = ncs[ncs.length - 1].getUserObject().toString();
						setCursor(GraphicUtils.WAIT_CURSOR);
						// For thread nodes, getComponentType returns the article index that
						// processGetNewsThreads stored there.
						processGetNewsArticle(lastCategoryPath, ncs[ncs.length - 1].getComponentType());
						setCursor(GraphicUtils.DEFAULT_CURSOR);
					}
					
				} catch ( IOException ioe ) {
					DebuggerOutput.debug("TreeNewsInterface.valueChanged IOException: " + ioe.getMessage());
				} catch ( HLException hle ) {
					DebuggerOutput.debug("TreeNewsInterface.valueChanged HLException: " + hle.getMessage());
				} catch ( Exception e ) {
					DebuggerOutput.debug("TreeNewsInterface: Exception occurred [" + e.getMessage() + "].");
					DebuggerOutput.stackTrace(e);
				}
			}
		});
	}
	
	/**
	 * The children of the last node in ncs are replaced with the server's list for that path, and
	 * only that subtree is reloaded.
	 */
	private void processGetCategoryList(NewsComponent[] ncs) throws Exception
	{
		if ( ncs == null || ncs.length == 0 )
			return;
		
		HLProtocol.NewsBundleListComponent[] list = machine.getHLC().getNewsCategoryList(ncs);
		// Old children, including "Loading..." placeholders, are removed first, so repeated
		// expansion or reload does not duplicate entries.
		ncs[ncs.length - 1].removeAllChildren();
		NewsComponent nc = null;
		for ( int i = 0; i < list.length; i++ ) {
			nc = new NewsComponent(
				new Object[] { list[i].bundleTitle, new Integer(list[i].bundleSize) },
				list[i].componentType);
			ncs[ncs.length - 1].add(nc);
			// Type 2 children get bundleSize placeholders so they can be expanded in turn; for
			// example, a bundleSize of 3 gives three "Loading..." rows until that child is
			// expanded.
			if ( nc.getComponentType() == 2 ) {
				for ( int bsize = list[i].bundleSize, b = 0; b < bsize; b++ )
					nc.add(new DefaultMutableTreeNode("Loading..."));
			}
		}
		
		// Without this reload the tree model would not notify the view of the new children.
		reloadBundleTreeAt(ncs[ncs.length - 1]);
	}
	
	/**
	 * Clears the thread tree and the index map, then adds each article from the server's thread
	 * list in order, as a top-level thread or as a child of the article it replies to.
	 */
	private void processGetNewsThreads(NewsComponent[] ncs) throws Exception
	{
		// Both are cleared before the request, so a failed request leaves an empty thread list.
		newsTree.clearAllNodes();
		newsArticleTable.clear();
		
		// Get news threads from server
		HLProtocol.NewsThreadListComponent newsThreads = machine.getHLC().getNewsThreadList(ncs);
		// A null result leaves the tree empty and returns without reloading.
		if ( newsThreads == null ) {
			System.out.println("processGetNewsThreads: newsThreads is null. Here is a program issue.");
			return;
		}
		NewsComponent nc = null;
		
		// Apply threads info to news tree
		Calendar calendar = Calendar.getInstance();
		int tempYear = 0;
		int resultYear = 0;
		int leapYearCount = 0;
		// Each timestamp combines a base year (yearfour) with a seconds count. Whole 365-day years
		// are split off the seconds and added to the base year, and the day difference caused by
		// leap years is removed from the seconds before the year is forced onto the result.
		for ( int i = 0; i < newsThreads.numberOfArticles; i++ ) {
			// Number of years from 1970
			tempYear = (int)(newsThreads.secondsOfDays[i] / (365 * 24 * 60 * 60));
			
			// Number of typical years added to four-year-based date
			resultYear = newsThreads.yearfour[i] + tempYear;
			
			// Number of leap years between [yearfour] and [yearfour+tempYear]
			if ( tempYear != 0 ) {
				// The difference between the leap years counted by TimeFormat from 1970 and from
				// yearfour over the same span corrects for the seconds having been split with
				// 365-day years. Example: secondsOfDays = 40,000,000 gives tempYear = 40,000,000 /
				// 31,536,000 = 1, so resultYear = yearfour + 1.
				leapYearCount = TimeFormat.getCountOfLeapYears(1970, 1970 + tempYear) -
					TimeFormat.getCountOfLeapYears(newsThreads.yearfour[i], newsThreads.yearfour[i] + tempYear);
			}
			else {
				leapYearCount = 0;
			}

			// clear() resets every field so that no value from the previous article carries over.
			calendar.clear();
			// Subtracting the raw offset cancels the offset the default-zone calendar and
			// formatters add back, so the shown clock time is the stored seconds read as UTC; the
			// raw offset does not include daylight saving.
			calendar.setTime(new Date(
				(newsThreads.secondsOfDays[i] - (24 * 60 * 60 * leapYearCount)) * 1000L - 
				TimeZone.getDefault().getRawOffset())); // Adjust to default time zones
			// The year is then overwritten with resultYear; month, day and time come from the
			// adjusted seconds.
			calendar.set(Calendar.YEAR, resultYear);
			
			// The article index is passed as the node's type, which is later used to fetch, reply
			// to or delete that article.
			nc = new NewsComponent(new Object[] { newsThreads.titles[i],
				new Integer(newsThreads.sizeOfBytes[i]), newsThreads.posters[i],
				DATE_FORMAT_DAY.format(calendar.getTime()), DATE_FORMAT_TIME.format(calendar.getTime()),
			}, newsThreads.articleIndexes[i]);
			
			// A repliesFor value of 0 marks a top-level thread, which is placed at row i, its
			// position in the server's list.
			if ( newsThreads.repliesFor[i] == 0 ) {
				newsArticleTable.put(new Integer(newsThreads.articleIndexes[i]), nc);
				addNewsAt(nc, i);
			} else {
				// Put self-reference for referring to [nc] for processing replies tree
				newsArticleTable.put(new Integer(newsThreads.articleIndexes[i]), nc);
				// A reply can only find its parent if the parent appeared earlier in the list,
				// because the map is filled in list order.
				NewsComponent addingFor = (NewsComponent)newsArticleTable.get(
														new Integer(newsThreads.repliesFor[i]));
				// A missing parent throws and aborts the build, leaving the articles added so far;
				// the caller's catch logs the exception.
				if (addingFor == null)
					throw new Exception("processGetNewsThreads: Incorrect reply index [" +
											newsThreads.repliesFor[i] + "].");
				addingFor.add(nc);
			}
		}
		
		// A full reload is needed because articles were added directly to nodes, without going
		// through the model.
		reloadNewsThreadTreeAt(null);
	}
	
	private void processGetNewsArticle(NewsComponent[] ncs, int index) throws Exception
	{
		// Carriage returns become newlines so that JTextArea breaks lines, e.g. "a\rb" shows as
		// two lines.
		lastArticle = machine.getHLC().getNewsArticle(ncs, index).replace('\r', '\n');
		textArea.setText(lastArticle);
		// The caret goes back to the start so the view scrolls to the top of the new article.
		textArea.setCaretPosition(0);
	}
	
	public String getLastArticle()
	{
		return lastArticle;
	}
	
	public String getLastTitle()
	{
		return lastTitle;
	}
	
	public Machine getMachine()
	{
		return machine;
	}
	
	/**
	 * Dispatches toolbar buttons by action command; creating and deleting defer their server calls
	 * to the event queue.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String command = ae.getActionCommand();
		
		if ( command.equals(COMMAND_CREATE_BUNDLE) ) {
			// showInputDialog returns null on cancel, which createBundleOrCategory ignores.
			createBundleOrCategory(JOptionPane.showInputDialog(
				this, CREATE_BUNDLE_DIALOG_MESSAGE, CREATE_BUNDLE_DIALOG_TITLE,
				JOptionPane.PLAIN_MESSAGE), command);
		} else if ( command.equals(COMMAND_TREE_RELOAD) ) {
			reloadSelectionNode();
		} else if ( command.equals(COMMAND_CREATE_CATEGORY) ) {
			createBundleOrCategory(JOptionPane.showInputDialog(
					this, CREATE_CATEGORY_DIALOG_MESSAGE, CREATE_CATEGORY_DIALOG_TITLE,
					JOptionPane.PLAIN_MESSAGE), command);
		} else if ( command.equals(COMMAND_POST_NEWS_ARTICLE) ) {
			// A new post needs a selected category; type 0 tells the post window this is not a
			// reply.
			if ( lastCategoryPath == null )
				return;
			inspectAndSetupPostInterface(0);
		} else if ( command.equals(COMMAND_REPLY_ARTICLE) ) {
			TreePath path = newsTree.getTree().getSelectionPath();
			if ( path == null )
				return;
			NewsComponent nc = (NewsComponent) path.getLastPathComponent();
			// The selected thread node's article index becomes the reply target.
			inspectAndSetupPostInterface(nc.getComponentType());
		} else if ( command.equals(COMMAND_DELETE_NEWS_ITEM) ) {
			// Deferring the delete lets the button's action finish before the confirmation dialog
			// opens.
			EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					processNewsItemDelete();
				}
			});
		}
	}
	
	/**
	 * A hidden post window is reused after its type is reset and its fields cleared; if that
	 * window is still visible, a new one is created and replaces the reference, and if none exists
	 * one is created.
	 */
	private void inspectAndSetupPostInterface(int type)
	{
		if ( lastPostInterface != null ) {
			// Reusing the hidden window keeps its current bounds.
			if ( !lastPostInterface.isVisible() ) {
				lastPostInterface.setType(type);
				lastPostInterface.cleanupInputFields();
				lastPostInterface.setVisible(true);
			} else {
				setupPostInterface(type);
			}
		} else {
			setupPostInterface(type);
		}
	}
	
	/**
	 * The new window opens at postInterfaceRect, which is null when no bounds were saved or
	 * reported.
	 */
	private void setupPostInterface(int type)
	{
		lastPostInterface = new TreeNewsPostInterface(this, postInterfaceRect, type);
		// Registering this frame lets componentMoved and componentResized keep postInterfaceRect
		// up to date.
		lastPostInterface.addComponentListener(this);
		lastPostInterface.setVisible(true);
	}
	
	/**
	 * The delete target depends on both selections: a selected type 2 node deletes that container;
	 * a selected type 3 node deletes the selected article if there is one, otherwise the category
	 * itself.
	 */
	private void processNewsItemDelete()
	{
		try {
			TreePath containerPath = bundleTree.getTree().getSelectionPath();
			if ( containerPath == null )
				return;
			
			int containerType = ((NewsComponent)containerPath.getLastPathComponent()).
				getComponentType();
			// The paths are converted without the root, as the server requests expect.
			if ( containerType == 2 )
				processNewsContainerDelete(convertArrayToNewsComponents(containerPath.getPath()));
			else if ( containerType == 3 ) {
				// The article selection only counts when the selected bundle-tree node has type 3.
				TreePath articlePath = newsTree.getTree().getSelectionPath();
				if ( articlePath != null )
					processNewsArticleDelete(convertArrayToNewsComponents(containerPath.getPath()),
						(NewsComponent)articlePath.getLastPathComponent());
				else
					processNewsContainerDelete(convertArrayToNewsComponents(containerPath.getPath()));
			} else {
				System.out.println("TreeNewsInterface.processNewsItemDelete: Unknown containerType = "
									+ containerType);
			}
		} catch ( IOException ioe ) {
			DebuggerOutput.debug("TreeNewsInterface.actionPerformed[News delete] IOException: " +
									ioe.getMessage());
		} catch ( HLException hle ) {
			DebuggerOutput.debug("TreeNewsInterface.actionPerformed[News delete] HLException: " +
									hle.getMessage());
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	private void processNewsContainerDelete(NewsComponent[] ncs)
		throws IOException, HLException, InterruptedException
	{
		// Only the button at index DELETE_NEWS_CONTAINER sends a delete request; the other button
		// or closing the dialog (CLOSED_OPTION, -1) sends nothing.
		int id = JOptionPane.showOptionDialog(
			this,
			NEWS_CONTAINER_DELETE_HEADER + ncs[ncs.length - 1].getUserObject().toString() + "\n"
			+ ARTICLE_DELETE_MESSAGE,
			NEWS_CONTAINER_DELETE_TITLE, JOptionPane.DEFAULT_OPTION,
			JOptionPane.WARNING_MESSAGE, null,
			NEWS_CONTAINER_DELETE_OPTIONS,
			NEWS_CONTAINER_DELETE_OPTIONS[DELETE_NEWS_CONTAINER]);
		
		// The dialog blocks until the user answers, so the request goes out only after
		// confirmation.
		switch (id) {
		case DELETE_NEWS_CONTAINER: // delete this container
			machine.getHLC().requestNewsContainerDelete(ncs);
			break;
		}
	}
	
	private void processNewsArticleDelete(NewsComponent[] ncs, NewsComponent ac)
		throws IOException, HLException, InterruptedException
	{
		// The dialog pre-selects deleting the single article.
		int id = JOptionPane.showOptionDialog(
			this,
			ARTICLE_DELETE_HEADER + ac.getUserObject().toString() + "\n"
			+ ARTICLE_DELETE_MESSAGE,
			ARTICLE_DELETE_TITLE, JOptionPane.DEFAULT_OPTION,
			JOptionPane.WARNING_MESSAGE, null,
			ARTICLE_DELETE_OPTIONS,
			ARTICLE_DELETE_OPTIONS[DELETE_OPTION_ONLY_ONE]);
		
		// The final argument is 1 to delete replies as well and 0 for the article alone; cancel
		// and closing the dialog match no case.
		switch (id) {
		case DELETE_OPTION_WITH_REPLIES: // delete with replies
			machine.getHLC().requestNewsArticleDelete(ncs, (short)ac.getComponentType(),
				(short)1);
			break;
		case DELETE_OPTION_ONLY_ONE: // delete this article
			machine.getHLC().requestNewsArticleDelete(ncs, (short)ac.getComponentType(),
				(short)0);
			break;
		}
	}

	/**
	 * Writes the frame bounds, the divider positions, every column width and the post window's
	 * bounds into Main.rlo; it throws if there is no options object.
	 */
	protected void recordGUIConfigurations()
	{
		Options opt = Main.rlo;
		// Failing loudly here stops the frame from closing silently without saving its layout.
		if ( opt == null )
			throw new NullPointerException("There is no Option object.");
		
		// Frame size and location
		opt.setProperty("TreeNews.frameRectangle", getBounds());
		// Split bar location
		opt.setIntegerProperty("TreeNews.vDividerLocation",
			verticalSplit.getDividerLocation());
		// The loop bounds come from the column class arrays, which must have the same lengths as
		// the header arrays.
		opt.setIntegerProperty("TreeNews.hDividerLocation",
			horizontalSplit.getDividerLocation());	
		
		// Trees size info
		for ( int c = 0; c < BUNDLE_TREE_CLASSES.length; c++ )
			opt.setIntegerProperty("TreeNews.bundleColumn_" + c,
					bundleTree.getHeaderWidth(c));
		// The key names must match those read back in loadNewsThreadTreeColumnSizes.
		for ( int c = 0; c < NEWS_TREE_CLASSES.length; c++ )
			opt.setIntegerProperty("TreeNews.newsThreadColumn_" + c, 
					newsTree.getHeaderWidth(c));
		
		// Post Interface size and location
		if ( lastPostInterface != null )
			opt.setProperty("TreeNews.newsPostRectangle", lastPostInterface.getBounds());
	}
	
	/**
	 * Restores the layout saved by recordGUIConfigurations; if no frame bounds are stored, it
	 * falls back to setupDefaultView.
	 */
	protected void readGUIConfigurations()
	{
		Options opt = Main.rlo;
		if ( opt == null )
			throw new NullPointerException("There is no Option object.");
		
		// Configure frame size and location
		Object subFrameRect = opt.getProperty("TreeNews.frameRectangle");
		// The early return means that dividers, column widths and post window bounds are restored
		// only when frame bounds were saved.
		if ( subFrameRect != null ) {
			setBounds((Rectangle)subFrameRect);
		} else {
			DebuggerOutput.debug("TreeNewsInterface: There is no GUI configuration record, so sets defaults.");
			setupDefaultView();
			return;
		}
			
		// Recovery split bar location
		verticalSplit.setDividerLocation(opt.getIntegerProperty("TreeNews.vDividerLocation"));
		// Divider values are applied as read, without a range check.
		horizontalSplit.setDividerLocation(opt.getIntegerProperty("TreeNews.hDividerLocation"));
		
		// Each stored width is applied only when it is greater than zero, so a missing width keeps
		// its default.
		loadNewsContainerTreeColumnSizes();
		loadNewsThreadTreeColumnSizes();
		
		// Post interface rectangle
		Object subPostRect = opt.getProperty("TreeNews.newsPostRectangle");
		if ( subPostRect != null )
			postInterfaceRect = (Rectangle) subPostRect;
	}
	
	/**
	 * Applies a stored Dimension only when its area is positive; for example, 0x300 is skipped and
	 * 400x300 is applied.
	 */
	private void loadDimensionProperty(Options opt, JComponent component, String property)
	{
		Dimension tempDim = (Dimension)opt.getProperty(property);
		// A null property or a zero or negative side leaves the component's preferred size
		// unchanged.
		if ( tempDim != null && (tempDim.width * tempDim.height) > 0 ) {
			component.setPreferredSize(tempDim);
		}
	}
	
	/**
	 * Sets both the preferred and the current size, so the change shows before the next layout
	 * pass; a null size changes nothing.
	 */
	private void readPropertyAndSetSize(Object size, JComponent comp)
	{
		if ( size != null ) {
			comp.setPreferredSize((Dimension)size);
			comp.setSize((Dimension)size);
		}
	}
	
	/**
	 * The loop uses the column model's count, so it covers only columns present in the table.
	 */
	protected void loadNewsContainerTreeColumnSizes()
	{
		Options opt = Main.rlo;
		if ( opt == null )
			throw new NullPointerException("There is no Option object.");
		
		// Recovery table column size
		int bcols = bundleTree.getColumnModel().getColumnCount();
		int bcwidth = 0;
		for ( int b = 0; b < bcols; b++ ) {
			bcwidth = opt.getIntegerProperty("TreeNews.bundleColumn_" + b);
			// Zero or negative widths are skipped, so an absent entry keeps the default width.
			if ( bcwidth > 0 )
				bundleTree.setPreferredHeaderWidth(b, bcwidth);
		}
	}
	
	protected void loadNewsThreadTreeColumnSizes()
	{
		Options opt = Main.rlo;
		if ( opt == null )
			throw new NullPointerException("There is no Option object.");
		
		// Recovery table column size
		int ntcols = newsTree.getColumnModel().getColumnCount();
		int ntcwidth = 0;
		for ( int n = 0; n < ntcols; n++ ) {
			ntcwidth = opt.getIntegerProperty("TreeNews.newsThreadColumn_" + n);
			if ( ntcwidth > 0 )
				newsTree.setPreferredHeaderWidth(n, ntcwidth);
		}
	}
	
	/**
	 * Applied at build time, before any saved widths are restored.
	 */
	private void setTreeTableDefaultAutoResizeMode()
	{
		newsTree.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		bundleTree.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
	}
	
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	/**
	 * Saves the layout and disposes the frame; unlike close(), it does not unregister this frame
	 * from the machine's interface.
	 */
	public void windowClosing(WindowEvent e)
	{
		recordGUIConfigurations();
		dispose();
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	
	public void componentHidden(ComponentEvent e) {}
	/**
	 * Events from anything other than a post window are ignored; tracking moves and resizes keeps
	 * the saved bounds current even if the window is later disposed.
	 */
	public void componentMoved(ComponentEvent e) {
		if ( e.getSource() instanceof TreeNewsPostInterface ) {
			recordPostInterfaceRectangle((TreeNewsPostInterface)e.getSource());
		}
	}
	public void componentResized(ComponentEvent e) {
		if ( e.getSource() instanceof TreeNewsPostInterface ) {
			recordPostInterfaceRectangle((TreeNewsPostInterface)e.getSource());
		}
	}
	
	public void componentShown(ComponentEvent e) {}
	
	/**
	 * Stores a copy of the bounds, since getBounds returns a new Rectangle.
	 */
	private void recordPostInterfaceRectangle(TreeNewsPostInterface target)
	{
		postInterfaceRect = target.getBounds();
	}

	
	/**
	 * Tree node with column values for both trees; the same int field means a container type in
	 * the bundle tree and an article index in the thread tree.
	 */
	public class NewsComponent extends CompoundDataNode {
		
		/**
		 * Fixed at construction; the code uses 2 for bundles and 3 for categories, and the
		 * server's article index for thread nodes.
		 */
		private int componentType;
		
		NewsComponent(Object[] objects, int type)
		{
			super(objects);
			componentType = type;
		}
		
		public int getComponentType()
		{
			return componentType;
		}

	}

}
