/*
 * Builds and runs the chat view for one Machine connection: a read-only transcript pane, a
 * one-line input field and a log checkbox, placed either in its own JFrame or, in swallow mode, in
 * a container handed over by the script broker. The constructor registers this object as a script
 * target and then with the machine through registerChat. close() undoes both by disposing the
 * frame or sending the container back, then removing the target. Typed lines go out through
 * rlm.getHLC() as chat or as an action. Logging is kept in step both ways, through setState and
 * incoming state-change messages.
 */
package velrerix.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import velrerix.script.ScriptBroker;
import velrerix.script.ScriptObject;
import velrerix.script.ScriptResult;
import velrerix.script.Scriptable;
import velrerix.script.UnknownMessageException;
import velrerix.utils.EncodingUtil;

public class ChatInterface extends ChatWindow implements ActionListener, WindowListener, Scriptable {
	static final int CHAT_BORDER_MARGIN = 4;
	/**
	 * Shared by every instance and set only while x is still 0, so the first own-frame chat
	 * computes the position and later frames open at the same point.
	 */
	static int x = 0;
	static int y = 0;

	Machine rlm;

	Container contentPane;

	JTextField input;

	JCheckBox logEnabled;

	JFrame chatFrame;

	/**
	 * When true, chatFrame stays null and the widgets live in contentPane from the broker, so
	 * every frame call below is guarded by !swallow.
	 */
	boolean swallow;

	/**
	 * Set for the duration of input handling so that a nested action event from the field is
	 * ignored rather than sending twice.
	 */
	boolean isChatHandling;

	int commitedCharacterCount;

	/**
	 * Defaults to an own window rather than an embedded pane.
	 */
	public ChatInterface(Machine machine) {
		this(machine, false);
	}

	public ChatInterface(Machine machine, boolean swallowMode) {
		rlm = machine;
		swallow = swallowMode;

		// Registered before the swallow request goes out; close() removes it again.
		rlm.getScriptBroker().addTarget(this);

		Font guiFont = (Font)(Main.rlo.getProperty("Font.gui"));

		if( !swallow ) {
			chatFrame = new JFrame(EncodingUtil.convert(Main.rsrcb, "chat") + " (" + rlm.getServerName() + ")");
			contentPane = chatFrame.getContentPane();
		} else {
			try {
				// message 1: request a content pane to embed the chat into
				ScriptResult[] sr = rlm.getScriptBroker().executeScript(new ScriptObject(Scripting.SWALLOW_REQUEST, this));

				// Only the first result of the broadcast is used as the container.
				contentPane = (Container)sr[0].getUserObject();
			} catch( UnknownMessageException ume ) {
				ume.printStackTrace();
			}
		}

		// Replaces the pane made by ChatWindow's constructor; ChatWindow.chat() writes to whatever
		// pane this field holds when its task runs.
		chat = new JTextPane();
		chat.setMargin(new Insets(ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN));
		input = new JTextField("", 1);
		input.setMargin(new Insets(ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN));
		logEnabled = new JCheckBox(EncodingUtil.convert(Main.rsrcb, "Chat_Log_Save"), rlm.isLogEnabled());
		logEnabled.setFont(guiFont);

		chat.setFont((Font)(Main.rlo.getProperty("Font.text")));
		chat.setEditable(false);

		input.setFont((Font)(Main.rlo.getProperty("Font.text")));
		input.requestFocus();

		logEnabled.addActionListener(this);
		input.addActionListener(this);
		// Binds Shift+Enter to the field's notify action, so it fires actionPerformed with
		// SHIFT_MASK set; that flag is what selects an action message there.
		input.getInputMap().put(KeyStroke.getKeyStroke("shift ENTER"), JTextField.notifyAction);

		// Row 0 holds the transcript across the full width and takes nearly all extra height
		// (weighty 100 against 1). Row 1 holds the input field, stretched horizontally with
		// weightx 10, and the checkbox at its natural size.
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		contentPane.setLayout(gbl);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weighty = 100;
		gbc.weightx = 100;
		gbc.gridheight = GridBagConstraints.RELATIVE;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN);
		contentPane.add(new JScrollPane(chat), gbc);
		gbc.gridy++;
		gbc.weighty = 1;
		gbc.weightx = 10;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0,ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN, 0);
		contentPane.add(input, gbc);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weighty = 1;
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(0,0, ChatInterface.CHAT_BORDER_MARGIN, ChatInterface.CHAT_BORDER_MARGIN);
		contentPane.add(logEnabled, gbc);

		if( !swallow ) {
			chatFrame.pack();

			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			chatFrame.getSize();
			if( x == 0 ) {
				// Integer division runs first: on a 1920x1080 screen, 1920/100 = 19, times 2 gives
				// x = 38, and 1080/100 = 10, times 2 gives y = 20.
				x = d.width/100*2;
				y = d.height/100*2;
			}

			chatFrame.setLocation(x, y);

			chatFrame.addWindowListener(this);

			chatFrame.requestFocus();
		}

		// Called last, once every widget exists.
		rlm.registerChat(this);
	}

	public void show() {
		input.requestFocus();

		if( !swallow ) {
			chatFrame.setVisible(true);
			chatFrame.requestFocus();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if( e.getSource() == input && !isChatHandling ) {
			isChatHandling = true;

			// The committed length equals the full text length only when no input-method
			// composition is pending, so nothing is sent mid-composition. Blank or whitespace-only
			// lines are also skipped and stay in the field.
			int commited = input.getInputMethodRequests().getCommittedTextLength();
			if( commited > 0 && commited == input.getText().length() && !input.getText().trim().equals("") ) {
				try {
					// Shift+Enter or a "/me " prefix sends an action. The "/me " prefix is cut off,
					// so "/me waves" sends "waves"; Shift+Enter sends the text as typed. "/me " on
					// its own is sent as plain chat.
					boolean me = input.getText().length() > 4 && input.getText().substring(0, 4).equals("/me ");
					if( (e.getModifiers()&ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK || me ) {
						rlm.getHLC().sendChatAction(me ? input.getText().substring(4) : input.getText());
					} else {
						rlm.getHLC().sendChat(input.getText());
					}
				
					// The field is cleared only after a send succeeds; on IOException the text
					// stays and the error is shown through the machine's interface.
					input.setText("");
					input.setCaretPosition(0);
				} catch( IOException ioe ) {
					ioe.printStackTrace();
					rlm.getInterface().error(ioe);
				}
			}

			isChatHandling = false;
		} else if( e.getSource() == logEnabled ) {
			// state 1: chat logging enabled
			rlm.setState(StateObject.LOG, new Boolean(logEnabled.isSelected()));
		}
	}

	public void windowActivated(WindowEvent e) {
		chat.requestFocus();
		input.requestFocus();
	}
	
	public void windowDeactivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Closing the window only hides it; the frame is disposed only in close(), so show() can bring
	 * it back.
	 */
	public void windowClosing(WindowEvent e) {
		e.getWindow().setVisible(false);
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void close() {
		if( !swallow ) {
			chatFrame.setVisible(false);
			chatFrame.dispose();
		} else {
			try {
				// message 2: hand the embedded content pane back
				rlm.getScriptBroker().executeScript(new ScriptObject(Scripting.UNSWALLOW_REQUEST, contentPane));
			} catch( UnknownMessageException ume ) {
			}
		}

		rlm.getScriptBroker().removeTarget(this);
	}

	public void displayPropertyChanged(String what, Object property) {
		// "textfont" carries a Font to apply to both widgets. Any other key re-reads the shared
		// Options colors and ignores property.
		if( what.equals("textfont") ) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					chat.setEnabled(false);

					chat.setFont((Font)property);
					input.setFont((Font)property);

					// Re-setting the text makes the pane lay it out again with the new font; the
					// text goes back in as plain characters.
					chat.setText(chat.getText());

					chat.repaint();
					input.repaint();

					chat.setEnabled(true);
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					chat.setForeground(Options.commonFG);
					chat.setBackground(Options.commonBG);
					input.setForeground(Options.commonFG);
					input.setBackground(Options.commonBG);

					chat.repaint();
					input.repaint();
				}
			});
		}

		// This repaint runs at once on the caller's thread, before the queued runnables above.
		if( !swallow ) {
			chatFrame.repaint();
		}
	}

	public void gotTarget(ScriptBroker sb) {
	}

	public void lostTarget(ScriptBroker sb) {
	}

	public long getKnownMessages() {
		// messages 8 (content pane release) and 16 (state change)
		return 24L;
	}

	public ScriptResult executeScript(ScriptObject s) throws UnknownMessageException {
		switch( (int)s.getType() ) {
			case 8:
				// The result is returned only when the released container is this instance's own;
				// any other container falls through to UnknownMessageException.
				if( (Container)s.getUserObject() == contentPane ) {
					return new ScriptResult(this, null);
				}
				break;
			case Scripting.STATE_CHANGED:
				return processStateChange((StateObject)s.getUserObject());
			default:
		}

		throw new UnknownMessageException();
	}

	/**
	 * Only a public LOG change acts, by re-reading the machine's log flag into the checkbox. Every
	 * state change, acted on or not, gets an empty ScriptResult.
	 */
	ScriptResult processStateChange(StateObject state) {
		if( state.isPublicState() ) {
			switch( state.what ) {
				case StateObject.LOG:
					logEnabled.setSelected(rlm.isLogEnabled());
					break;
			}
		}

		return new ScriptResult(this, null);
	}
}
