/*
 * Shows an error message as a system tray popup or a warning dialog, chosen by the
 * Toggle.UseSystemTrayIcon setting, with the text word-wrapped at 40 columns.
 */
package velrerix.client;

import java.awt.Component;

import javax.swing.JOptionPane;

import velrerix.utils.EncodingUtil;
import velrerix.utils.TextUtils;

public final class Error implements Runnable {
  static final int WRAP_AT_COLS = 40;
  static final char QUOTE_CHAR = '\u00D2';
  static final char UNQUOTE_CHAR = '\u00D3';

  static final Object[] options = { EncodingUtil.convert(Main.rsrcb, "ok") };
  private String message;
  private Component parent;

  public Error(String err) {
    this(null, err);
  }

  public Error(Component parent, String err) {
    this.parent = parent;
    // The two quote characters are swapped for a backtick and an apostrophe before display.
    this.message = err.replace(QUOTE_CHAR, '`');
    this.message = message.replace(UNQUOTE_CHAR, '\'');
    // Showing the message on its own thread lets the constructor return without waiting for the
    // user to dismiss the modal dialog.
    new Thread(this).start();
  }

  public void run() {
    if(Main.rlo.getBooleanProperty("Toggle.UseSystemTrayIcon")) {
      SystemTrayIcon.popup(EncodingUtil.convert(Main.rsrcb, "error"), TextUtils.wordWrap(message, WRAP_AT_COLS), 3);
    } else {
      JOptionPane.showOptionDialog(parent, TextUtils.wordWrap(message, WRAP_AT_COLS), EncodingUtil.convert(Main.rsrcb, "error"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }
  }
}
