/*
 * Drives the client's news windows end to end through button clicks and Swing dialogs. flatNews
 * runs against an HLServer started in a temporary folder, with two logged-in connections. The
 * threaded tests connect one client to a NewsServer on a loopback socket and seed or create
 * bundles, categories and articles there. Helpers find tree children by title, wait for them to
 * appear, select them on the event thread and answer option dialogs. Connections sit in the
 * connections array, so tearDown can close any threaded news window, then each connection and
 * whichever server the test started.
 */
package velrerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.hotline.HLServer;
import velrerix.stubs.NewsServer;

/**
 * Issue 8 in the running client: the flat news against the project's server, the threaded news
 * against the threaded-news stand-in, both on loopback.
 */
public class NewsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HLServer hls;
	NewsServer newsServer;
	/**
	 * flatNews fills both slots (Alice and Bob), the threaded tests only slot 0; a slot left null
	 * is skipped by tearDown.
	 */
	ConnectionInterface[] connections = new ConnectionInterface[2];

	@BeforeClass
	public static void client() throws Exception {
		// The client is started once for the class; each test adds its own server and connections.
		ClientTestSupport.startClient();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after failures too; the servers are null-checked because each test starts only one
		// of the two.
		for (int i = 0; i < connections.length; i++) {
			final ConnectionInterface ci = connections[i];
			if (ci != null)
				ClientTestSupport.onEdt(new Runnable() {
					public void run() {
						// On the event thread, the threaded news window is closed before the
						// connection that feeds it.
						if (ci.news.treeNews != null)
							ci.news.treeNews.close();
						ci.close();
					}
				});
		}
		UserActionsTest.disposeWindows();
		if (hls != null)
			hls.shutdown(null);
		if (newsServer != null)
			newsServer.close();
	}

	/**
	 * C16: flat news is read, searched and posted; the post reaches the other client and an empty
	 * one is not sent.
	 */
	@Test(timeout = 60000)
	public void flatNews() throws Exception {
		hls = ClientTestSupport.startServer(tmp.newFolder("server"), null);
		// Posted before anyone connects, so Bob can only see this item by reading the news, never
		// as a live post.
		hls.postFlatnews("Older news");
		final ConnectionInterface alice = connections[0] = ClientTestSupport.connect(hls.getPort(), "admin", "pw", "Alice");
		final ConnectionInterface bob = connections[1] = ClientTestSupport.connect(hls.getPort(), "guest", "", "Bob");

		UserActionsTest.click(alice.news.post);
		Window post = UserActionsTest.window(ClientTestSupport.text("news"), "Post");
		// The first Post is pressed with the text area still empty.
		UserActionsTest.click(post, "Post");
		// A refused send produces no event to wait for, so a fixed pause gives a wrongly sent post
		// time to reach Bob before the two negative checks.
		Thread.sleep(500);
		assertTrue("an empty post keeps its window", post.isShowing());
		assertEquals("an empty post is not sent", "", bob.news.news.getText());
		// The embedded newline checks that multi-line text arrives intact; the capital in
		// "Meeting" is what the case-blind search below must find.
		UserActionsTest.setText((JTextComponent)ClientTestSupport.find(post, JTextArea.class, null), "First post\nabout the Meeting");
		UserActionsTest.click(post, "Post");
		UserActionsTest.waitGone(post);
		ClientTestSupport.waitFor("post at Bob", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return bob.news.news.getText().indexOf("First post\nabout the Meeting") >= 0;
			}
		});

		// Clearing Bob's area first means any text checked later must come from the read, not from
		// the live post.
		UserActionsTest.setText(bob.news.news, "");
		UserActionsTest.click(bob.news.flatnews);
		ClientTestSupport.waitFor("news read", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// getter is the thread doing the read; the read is over once it exists and is no
				// longer alive.
				return bob.news.getter != null && !bob.news.getter.isAlive();
			}
		});
		// An empty task on the event thread runs only after text updates queued before it, so
		// getText below sees everything the reader produced.
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
			}
		});
		String read = bob.news.news.getText();
		assertTrue(read, read.indexOf("Older news") >= 0 && read.indexOf("First post\nabout the Meeting") >= 0);

		// Reload reads the flat news again, in this window
		UserActionsTest.setText(bob.news.news, "");
		UserActionsTest.click(bob.news.reload);
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
			}
		});
		ClientTestSupport.waitFor("news read again", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !bob.news.getter.isAlive() && bob.news.news.getText().indexOf("Older news") >= 0;
			}
		});
		// Reload stays in flat news: no threaded news window was created.
		assertTrue(bob.news.treeNews == null);

		UserActionsTest.setText(bob.news.find, "meeting");
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				// Searching "meeting" must select "Meeting", showing the find is case-insensitive
				// and selects the text as written.
				bob.news.find.postActionEvent();
			}
		});
		assertEquals("Meeting", bob.news.news.getSelectedText());
	}

	/**
	 * Connects to a threaded-news stand-in and opens the threaded news window.
	 */
	TreeNewsInterface openTreeNews() throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback only.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		newsServer = new NewsServer(socket, "NewsStandIn");
		newsServer.start();
		// Kept in slot 0 so tearDown also closes this connection's threaded news window.
		final ConnectionInterface ci = connections[0] = ClientTestSupport.connect(
				socket.getLocalPort(), "guest", "", "Ann");
		UserActionsTest.click(ci.news.threadednews);
		ClientTestSupport.waitFor("threaded news window", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return ci.news.treeNews != null && ci.news.treeNews.isShowing();
			}
		});
		return ci.news.treeNews;
	}

	/**
	 * The child of the node with that title, or null.
	 */
	static DefaultMutableTreeNode child(TreeNode parent, String title) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)parent.getChildAt(i);
			// String.valueOf turns a null user object into "null", so such a node is compared
			// without a NullPointerException.
			if (title.equals(String.valueOf(n.getUserObject())))
				return n;
		}
		return null;
	}

	static DefaultMutableTreeNode waitChild(final TreeNode parent, final String title) throws Exception {
		// Polls for up to ten seconds; the node is then looked up again and returned.
		ClientTestSupport.waitFor(title, 10000, new Callable<Boolean>() {
			public Boolean call() {
				return child(parent, title) != null;
			}
		});
		return child(parent, title);
	}

	static void select(final javax.swing.JTree tree, final DefaultMutableTreeNode node) throws Exception {
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				// The TreePath is built from the node's full path from the root, on the event
				// thread as Swing requires.
				tree.setSelectionPath(new TreePath(node.getPath()));
			}
		});
	}

	static AbstractButton button(TreeNewsInterface t, String command) {
		// Buttons are found by action command inside the window's content pane, not by label.
		return UserActionsTest.command(t.getContentPane(), command);
	}

	/**
	 * C17: bundles and categories are browsed, an article read, a new one posted and replied to.
	 */
	@Test(timeout = 60000)
	public void threadedNews() throws Exception {
		final TreeNewsInterface t = openTreeNewsSeeded();
		final DefaultMutableTreeNode general = waitChild(t.getBundleTreeRoot(), "General");
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				// Expanding General makes the client read its categories, so Talk can appear under
				// it.
				t.bundleTree.getTree().expandPath(new TreePath(general.getPath()));
			}
		});
		select(t.bundleTree.getTree(), waitChild(general, "Talk"));
		// Selecting Talk lists its articles in the news tree.
		final DefaultMutableTreeNode welcome = waitChild(t.getNewsTreeRoot(), "Welcome");
		select(t.newsTree.getTree(), welcome);
		ClientTestSupport.waitFor("article text", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// The article was posted with "\r" as line end (see openTreeNewsSeeded) and must
				// show with "\n".
				return t.textArea.getText().equals("Hello all\nsee you");
			}
		});

		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_POST_NEWS_ARTICLE));
		Window w = UserActionsTest.window(ClientTestSupport.text("News_WriteNewArticle"), "Post");
		// The first text field of the post window is the title, the first text area the body.
		UserActionsTest.setText((JTextField)ClientTestSupport.find(w, JTextField.class, null), "Second");
		UserActionsTest.setText((JTextArea)ClientTestSupport.find(w, JTextArea.class, null), "More news");
		UserActionsTest.click(w, "Post");
		UserActionsTest.waitGone(w);
		// The article list is read again before the new article is looked for.
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_TREE_RELOAD));
		select(t.newsTree.getTree(), waitChild(t.getNewsTreeRoot(), "Second"));
		ClientTestSupport.waitFor("new article text", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return t.textArea.getText().equals("More news");
			}
		});

		select(t.newsTree.getTree(), child(t.getNewsTreeRoot(), "Welcome"));
		ClientTestSupport.waitFor("article text", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// The reply quotes the last article read, so its text must have arrived before
				// Reply is pressed.
				return t.getLastArticle() != null && t.getLastArticle().startsWith("Hello");
			}
		});
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_REPLY_ARTICLE));
		w = UserActionsTest.window(ClientTestSupport.text("News_WriteNewArticle"), "Post");
		JTextArea text = (JTextArea)ClientTestSupport.find(w, JTextArea.class, null);
		assertEquals("Re: Welcome", ((JTextField)ClientTestSupport.find(w, JTextField.class, null)).getText());
		// Each quoted line gets "> " and a trailing newline, and the title gets "Re: ".
		assertEquals("> Hello all\n> see you\n", text.getText());
		UserActionsTest.setText(text, text.getText() + "Thanks");
		UserActionsTest.click(w, "Post");
		UserActionsTest.waitGone(w);
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_TREE_RELOAD));
		ClientTestSupport.waitFor("reply under its article", 10000, new Callable<Boolean>() {
			public Boolean call() {
				TreeNode w = child(t.getNewsTreeRoot(), "Welcome");
				// The reply must sit as a child of the article it answers, not at the top level.
				return w != null && child(w, "Re: Welcome") != null;
			}
		});
	}

	TreeNewsInterface openTreeNewsSeeded() throws Exception {
		TreeNewsInterface t = openTreeNews();
		// General is made with the flag false and Talk inside it with the flag true.
		newsServer.createContainer(new String[0], "General", false);
		newsServer.createContainer(new String[] { "General" }, "Talk", true);
		newsServer.postArticle(new String[] { "General", "Talk" }, 0, "Welcome", "Admin", "text/plain",
				"Hello all\rsee you".getBytes("ISO-8859-1"));
		// The containers were made after the window opened, so the bundle list is requested again.
		t.getNewsBundleList();
		return t;
	}

	/**
	 * C18: a bundle and a category in it are created, then an article and the category deleted.
	 */
	@Test(timeout = 60000)
	public void threadedNewsAdmin() throws Exception {
		final TreeNewsInterface t = openTreeNews();
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_CREATE_BUNDLE));
		answer(TreeNewsInterface.CREATE_BUNDLE_DIALOG_TITLE, "Projects");
		// Projects is looked for only after the threaded news button is pressed again with the
		// window open.
		UserActionsTest.click(connections[0].news.threadednews);
		final DefaultMutableTreeNode bundle = waitChild(t.getBundleTreeRoot(), "Projects");

		select(t.bundleTree.getTree(), bundle);
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_CREATE_CATEGORY));
		answer(TreeNewsInterface.CREATE_CATEGORY_DIALOG_TITLE, "Ideas");
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_TREE_RELOAD));
		waitChild(bundle, "Ideas");
		// Opening the bundle reads its categories again.
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				t.bundleTree.getTree().expandPath(new TreePath(bundle.getPath()));
			}
		});
		// An empty task on the event thread lets the work queued by the expansion run first.
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
			}
		});
		// Because the expansion reads the categories again, the node is fetched afresh rather than
		// reused from before.
		DefaultMutableTreeNode ideas = waitChild(bundle, "Ideas");

		// The article is placed directly on the server, not through the client.
		newsServer.postArticle(new String[] { "Projects", "Ideas" }, 0, "Old idea", "Admin", "text/plain",
				"x".getBytes());
		select(t.bundleTree.getTree(), ideas);
		select(t.newsTree.getTree(), waitChild(t.getNewsTreeRoot(), "Old idea"));
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_DELETE_NEWS_ITEM));
		choose(TreeNewsInterface.ARTICLE_DELETE_TITLE,
				TreeNewsInterface.ARTICLE_DELETE_OPTIONS[TreeNewsInterface.DELETE_OPTION_ONLY_ONE]);
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_TREE_RELOAD));
		ClientTestSupport.waitFor("article deleted", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Once reloaded, an empty article tree shows the delete went through.
				return t.getNewsTreeRoot().getChildCount() == 0;
			}
		});

		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				// With no article selected, Delete acts on the selected category, so the container
				// delete dialog opens.
				t.newsTree.getTree().clearSelection();
			}
		});
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_DELETE_NEWS_ITEM));
		choose(TreeNewsInterface.NEWS_CONTAINER_DELETE_TITLE,
				TreeNewsInterface.NEWS_CONTAINER_DELETE_OPTIONS[TreeNewsInterface.DELETE_NEWS_CONTAINER]);
		Thread.sleep(300);
		select(t.bundleTree.getTree(), bundle);
		UserActionsTest.click(button(t, TreeNewsInterface.COMMAND_TREE_RELOAD));
		ClientTestSupport.waitFor("category deleted", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return bundle.getChildCount() == 0;
			}
		});
	}

	/**
	 * Types the answer into the input dialog with that title and confirms it.
	 */
	static void answer(String title, String text) throws Exception {
		// The OK label comes from UIManager so it matches the text the option pane actually shows.
		String ok = UIManager.getString("OptionPane.okButtonText");
		Window w = UserActionsTest.window(title, ok);
		UserActionsTest.setText((JTextField)ClientTestSupport.find(w, JTextField.class, null), text);
		UserActionsTest.click(w, ok);
		UserActionsTest.waitGone(w);
	}

	/**
	 * Clicks the option of the option dialog with that title.
	 */
	static void choose(String title, Object option) throws Exception {
		// The dialog and its button are matched by the option's toString.
		Window w = UserActionsTest.window(title, option.toString());
		UserActionsTest.click(w, option.toString());
		UserActionsTest.waitGone(w);
	}
}
