/*
 * Dialog that lists each live thread of the calling thread's group in a read-only text area,
 * refreshed when its update button is pressed. The button text comes from an optional resource
 * bundle through EncodingUtil, falling back to built-in English defaults. The list stays empty
 * until listThreads runs, either from the button or from a direct call.
 */
package velrerix.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ThreadLister 
extends JDialog implements ActionListener {
        
    private static final long serialVersionUID  = -7830409682933976641L;


    public static String rbKey_Title = "threadListerTitle";
    public static final String DEFAULT_TITLE = "Thread list";
        
    public static String rbKey_Update = "updateButton";
    public static final String DEFAULT_UPDATE = "Update";

    public static String rbKey_AutoUpdate = "autoUpdateCheck";
    public static final String DEFAULT_AUTO_UPDATE = "Auto update";


    /**
     * These are read only when a dialog is built, so changing them affects only dialogs created
     * afterwards.
     */
    public static int textAreaRows = 8;
    public static int textAreaColumns = 20;


    private ResourceBundle rb;

    private JTextArea textArea;
    private JButton updateButton;

        
    public ThreadLister(Frame owner, String title){
        this(owner, title, null);
    }

    public ThreadLister(Frame owner, String title, ResourceBundle rb){
        super(owner, title);
        this.rb = rb;
        createComponents();
    }

    /**
     * The components stack vertically and pack sizes the dialog to their preferred sizes, so
     * textAreaRows and textAreaColumns set its initial size.
     */
    private void createComponents(){
        Container contentPane = getContentPane();
        
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        textArea = new JTextArea(textAreaRows, textAreaColumns);
        textArea.setEditable(false);
		
        JScrollPane scrollPane = new JScrollPane(textArea);
            
        updateButton = new JButton(getResourceString(rbKey_Update, DEFAULT_UPDATE));
            updateButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            updateButton.setActionCommand("update");
            updateButton.addActionListener(this);
                
        contentPane.add(scrollPane);
        contentPane.add(updateButton);
		
        pack();
    }
        
        
    /**
     * The array is sized from activeCount, which is only an estimate. Threads started in between
     * may not fit and are left out, while unused slots stay null and are skipped. Threads in
     * subgroups are included, because enumerate recurses by default.
     */
    public void listThreads(){
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        Thread[] threads = new Thread[tg.activeCount()];
                
        tg.enumerate(threads);
        StringBuffer sb = new StringBuffer();
                
        for(int t = 0; t < threads.length; t++){
            if(threads[t] != null) sb.append(threads[t].toString() + "\n");
        }
                        
        textArea.setText(sb.toString());
    }


    /**
     * Only the "update" command set on the button triggers a refresh; any other command is
     * ignored.
     */
    public void actionPerformed(ActionEvent ae){
        String command = ae.getActionCommand();
                
        if(command.equals("update"))
            listThreads();
    }


    /**
     * With no bundle, or when EncodingUtil.convert returns null for the key, the built-in default
     * text is used.
     */
    private String getResourceString(String key, String defValue){
        if(rb != null){
            String str = EncodingUtil.convert(rb, key);
            if(str != null) return str;
        }
        return defValue;
    }


}
