/*
 * Holds the chat transcript pane and appends incoming text to it on the Swing event thread. After
 * each append it swaps two-character text smileys for characters that carry an icon attribute. It
 * handles ":)", ":(", ":s", ":p", ":D", ":@", ":o", ":$" and ";)".
 */
package velrerix.client;

import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import velrerix.hotline.HLClientAdapter;

public abstract class ChatWindow extends HLClientAdapter {
	/**
	 * Subclasses may replace this pane; chat() reads the field when its task runs, not when it is
	 * queued.
	 */
	JTextPane chat;

	public ChatWindow() {
		chat = new JTextPane();
	}

	public void chat(final String msg) {
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				// The whole transcript is rewritten as plain text plus msg, so earlier icons turn
				// back into text and each call scans the entire transcript again.
				chat.setText(chat.getText() + msg);

				try {
					// replace text smileys with icons
					StyledDocument doc = chat.getStyledDocument();
					// Snapshot taken once. Each replacement removes two characters and inserts the
					// same two with an icon, so offsets in text stay aligned with doc throughout
					// both passes.
					String text = doc.getText(0, doc.getLength());
					int index = text.indexOf(':');
					int start = 0;
					Element element;
					SimpleAttributeSet smi;

					while( index > -1 ) {
						synchronized( this ) {
							element = doc.getCharacterElement(index);
	
							// Positions that already carry an icon are stepped over by one.
							if( StyleConstants.getIcon(element.getAttributes()) == null ) {
								// A colon as the final character ends the colon pass.
								if( index + 1 >= text.length() ) {
									break;
								}

								char c = text.charAt(index+1);

								switch( c ) {
									case ')':
										// For "hi :) ok", index 3 is followed by ')', so
										// characters 3 and 4 are replaced with the icon version,
										// start becomes 5, and no further colon is found.
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_regular.gif"))));
										doc.insertString(index, ":)", smi);
										start = index+2;
										break;
									case '(':
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_sad.gif"))));
										doc.insertString(index, ":(", smi);
										start = index+2;
										break;
									case 's':
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_confused.gif"))));
										doc.insertString(index, ":s", smi);
										start = index+2;
										break;
									case 'p':
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_tongue.gif"))));
										doc.insertString(index, ":p", smi);
										start = index+2;
										break;
									case 'D':
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_teeth.gif"))));
										doc.insertString(index, ":D", smi);
										start = index+2;
										break;
									case '@':
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_angry.gif"))));
										doc.insertString(index, ":@", smi);
										start = index+2;
										break;
									case 'o':
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_omg.gif"))));
										doc.insertString(index, ":o", smi);
										start = index+2;
										break;
									case '$':
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_embaressed.gif"))));
										doc.insertString(index, ":$", smi);
										start = index+2;
										break;
		
									// An unknown follower advances by only one, so in "::)" the
									// second colon still matches.
									default:
										start = index+1;
								}
							} else {
								start = index+1;
							}
						
							index = text.indexOf(':', start);
						}
					}

					// The second pass works the same way over semicolons, and only ";)" maps to an
					// icon.
					index = text.indexOf(';');

					while( index > -1 ) {
						synchronized( this ) {
							element = doc.getCharacterElement(index);
							if( StyleConstants.getIcon(element.getAttributes()) == null ) {
								if( index + 1 >= text.length() ) {
									break;
								}

								char c = text.charAt(index+1);
								switch( c ) {
									case ')':
										doc.remove(index, 2);
										smi = new SimpleAttributeSet();
										StyleConstants.setIcon(smi, new ImageIcon(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("img/smile_wink.gif"))));
										doc.insertString(index, ";)", smi);
										start = index+2;
										break;
									default:
										start = index+1;
								}
							} else {
								start = index+1;
							}
												
							index = text.indexOf(';', start);
						}
					}

					chat.setStyledDocument(doc);
				} catch( BadLocationException exc ) {
					System.out.println("Bad Location");
					exc.printStackTrace();
				}
	
				// Jumps the caret to the end so the view follows new text, except while the
				// transcript pane has focus.
				if( !chat.hasFocus() ) {
					chat.setCaretPosition(chat.getText().length());
				}
			}
		});
	}

	public String toString() {
		return "ChatWindow[chat = " + chat + "]";
	}
}
