/*
 * Shows a server's admin message in a scrollable, read-only dialog on a thread of its own. The
 * constructor starts that thread at once, so the caller does not wait for the modal dialog to be
 * dismissed. Carriage returns in the message become newlines before display.
 */
package velrerix.client;

import java.awt.Font;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import velrerix.utils.EncodingUtil;

public class AdminMessageInterface implements Runnable {
    Machine machine; String message;
    public AdminMessageInterface(Machine machine, String message) {
        this.machine = machine; this.message = message;
        new Thread(this).start();
    }

    public void run() {
        JTextArea text = new JTextArea(message.replace('\r','\n'),14,48);
        text.setLineWrap(true);
        text.setEditable(false);
        text.setFont( (Font) Main.rlo.getProperty("Font.text"));
        // The title joins the localized adminMessage label with the machine's server name.
        JOptionPane.showMessageDialog(machine.rli.getShell().f,
                                      new JScrollPane(text),
                                      ""+EncodingUtil.convert(Main.rsrcb, "adminMessage")+": "+machine.getServerName(),
                                      JOptionPane.PLAIN_MESSAGE);

        return;
    }
}
