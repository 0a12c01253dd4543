/*
 * Shows fixed help text in a wrapped, transparent, read-only text area.
 */
package velrerix.client;

import javax.swing.JTextArea;

public class HelpTextArea extends JTextArea {
    
    public HelpTextArea(String helpText) {
       super(helpText);
       setLineWrap(true);
       setOpaque(false);
       setEditable(false);
    }
   
    }
