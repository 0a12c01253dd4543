/*
 * Shows server log lines in a scrolling text area above a LoggerUIPanel that holds the log-file
 * options. Those options are loaded from Main.rlo when the panel is built and written back by
 * close. writeln can be called from any thread because it queues the append on the Swing event
 * thread.
 */
package velrerix.client;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import velrerix.utils.EncodingUtil;
import velrerix.utils.LoggerUIPanel;

public class ServerLogPanel extends BorderedPanel {
	
	static ResourceBundle rbundle;
	JTextArea textArea;
	private LoggerUIPanel loggerUIPanel;
	
	ServerLogPanel() {
		// Static, so every construction overwrites the bundle shared by all instances.
		rbundle = Main.rsrcb;
		setTitle(EncodingUtil.convert(rbundle, "serverLog"));
		
		textArea = new JTextArea(8, 60);
		textArea.setMargin(new Insets(4, 4, 4, 4));
		textArea.setFont((Font) Main.rlo.getProperty ("Font.log"));
		
        loggerUIPanel = new LoggerUIPanel (Main.rlo);
        loggerUIPanel.loadSettings(Main.rlo);
		
		setLayout (new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        // The text area gets all extra height; the logger panel below has weighty 0.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        JScrollPane scrollPane = new JScrollPane(textArea);
        add(scrollPane, gbc);
        
        gbc.weighty = 0;
        gbc.gridy += gbc.gridheight;
        add(loggerUIPanel, gbc);
	}

    public boolean isLogFilingEnabled () {
        return loggerUIPanel.isLogFilingEnabled ();
    }
    
    public String getLogFolderPath () {
        return loggerUIPanel.getFullLogFilePath ();
    }
    
    /**
     * Delegates file creation, so it can throw IOException.
     */
    public File getCurrentLogFile () throws IOException {
        return loggerUIPanel.createLogFile ();
    }
	
	/**
	 * Settings changed in the logger panel are kept only if this is called.
	 */
	public void close() {
		loggerUIPanel.saveSettings(Main.rlo);
	}

	public void writeln(final String message) {
		EventQueue.invokeLater(new Runnable() {
            public void run () {
                textArea.append(message+"\n");
				// Moving the caret to the end makes the scroll pane follow the newest line.
				textArea.setCaretPosition(textArea.getText().length());
            }
        });
	}

}
