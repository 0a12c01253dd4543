package velrerix.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.TextUtils;

/**
 * Window to write a threaded-news article, new or in reply to another. TreeNewsInterface keeps
 * it and shows it again for the next article; closing only hides it.
 */
public class TreeNewsPostInterface extends JFrame implements ActionListener {
	TreeNewsInterface parent;
	/** 0 for a new thread, else the index of the article replied to. */
	int type;
	JTextField title;
	JTextArea article;
	JButton post;
	JButton cancel;

	/**
	 * Builds the window without showing it.
	 *
	 * @param parent the threaded news window that posts the article
	 * @param bounds the bounds of the previous post window, or null
	 * @param type 0 for a new thread, else the index of the article replied to
	 */
	public TreeNewsPostInterface(TreeNewsInterface parent, Rectangle bounds, int type) {
		super(EncodingUtil.convert(Main.rsrcb, "News_WriteNewArticle") + ": " + parent.getMachine().getServerName());
		this.parent = parent;

		title = new JTextField(40);
		title.setFont((Font)Main.rlo.getProperty("Font.text"));
		article = new JTextArea(14, 60);
		article.setLineWrap(true);
		article.setWrapStyleWord(true);
		article.setMargin(new Insets(4, 4, 4, 4));
		article.setFont((Font)Main.rlo.getProperty("Font.text"));

		post = new JButton(EncodingUtil.convert(Main.rsrcb, "menuPost"));
		cancel = new JButton(EncodingUtil.convert(Main.rsrcb, "menuCancel"));
		post.setActionCommand("Post");
		cancel.setActionCommand("Cancel");
		post.addActionListener(this);
		cancel.addActionListener(this);
		cancel.registerKeyboardAction(this, "Cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		JPanel top = new JPanel(new BorderLayout(4, 0));
		top.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "title") + ": "), BorderLayout.WEST);
		top.add(title, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(post);

		JPanel content = new JPanel(new BorderLayout(0, 4));
		content.setBorder(new EmptyBorder((Insets)Main.rlo.getProperty("BorderInsets")));
		content.add(top, BorderLayout.NORTH);
		content.add(new JScrollPane(article), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		setType(type);
		cleanupInputFields();

		if (bounds != null) {
			setBounds(bounds);
		} else {
			pack();
			GraphicUtils.setLocationToCenterOfScreen(this);
		}
	}

	/**
	 * Sets whether the next article is a new thread (0) or a reply to that article index.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Empties the fields; for a reply they start with "Re: " and the quoted article.
	 */
	public void cleanupInputFields() {
		if (type != 0 && parent.getLastTitle() != null) {
			String t = parent.getLastTitle();
			title.setText(t.startsWith("Re: ") ? t : "Re: " + t);
			StringBuffer quote = new StringBuffer();
			if (parent.getLastArticle() != null) {
				StringTokenizer st = new StringTokenizer(parent.getLastArticle(), "\n");
				while (st.hasMoreTokens())
					quote.append(TextUtils.quoteString).append(st.nextToken()).append("\n");
			}
			article.setText(quote.toString());
		} else {
			title.setText("");
			article.setText("");
		}
		article.setCaretPosition(article.getText().length());
	}

	/**
	 * Posts the article through the threaded news window, or discards it. Without a title or
	 * text nothing is posted.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Post")) {
			if (title.getText().trim().equals("") || article.getText().trim().equals(""))
				return;
			parent.postNewsArticle(title.getText(), TextUtils.findAndReplace(article.getText(), "\n", "\r"), type);
		}
		setVisible(false);
	}
}
