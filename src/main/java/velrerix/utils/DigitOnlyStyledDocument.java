package velrerix.utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * A document for number fields: text that is not all digits is refused.
 */
public class DigitOnlyStyledDocument extends DefaultStyledDocument {

	/**
	 * Inserts str only when every character of it is a digit; otherwise nothing is inserted.
	 */
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return;
			}
		}
		super.insertString(offs, str, a);
	}
}
