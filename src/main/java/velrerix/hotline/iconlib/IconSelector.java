/*
 * Shows the icons of an HLExtractor's icon table in a scrollable frame, fifty entries at a time,
 * and reports the icon the user presses to registered listeners. prepareGUIs builds the toolbar
 * and scroll pane, picks the starting index and calls loadIcons. loadIcons rebuilds the panel with
 * IdentifiedLabel entries and sizes it from the labels' preferred sizes. The toolbar buttons and
 * the index field go through actionPerformed, which moves currentIdx and reloads the page through
 * the event queue. The mouse handlers swap label borders for hover and mark state using the
 * last-hovered and last-marked fields, and a press fires an IconMarkedEvent on a new thread.
 */
package velrerix.hotline.iconlib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import velrerix.utils.GraphicUtils;

public class IconSelector extends JFrame
                          implements MouseListener, ActionListener{
        /**
         * Source of the icon table and the icon images; the file-name constructor opens it, and
         * the other constructors take it from the caller.
         */
        private HLExtractor ixt;
        private JPanel contentPane;
        
        public static final int TURNING_WIDTH = 480;
        /**
         * Number of table entries shown per page; paging, the status text and the first load all
         * step by this count.
         */
        public static final int ICONS_PER_PAGE = 50;
        
        // indicates how many columns of icons
        // should be displayed in the panel
        private int iconColumns = 16;
        
        // indicates how many rows of icons
        // should be displayed in the panel
        private int iconRows = 0;
        
        // horizontal gap between icons
        private int hgap = 6;
        
        // vertical gap between icons
        private int vgap = 6;
        
        // sets the gap width from the border
        // to the icon itself
        private int borderGap = 2;
        
        // the background color when an
        // icon is about to be selected
        private Color iconSelectionBGColor  = Color.blue;
        
        // the background color when an
        // icon is in normal state
        private Color iconPlainBGColor = Color.white;
        
        // the background color that
        // surround the icons
        private Color layoutGapColor = Color.white;
        
        // the icon is marked with this color
        // meaning user has selected an icon
        protected static Color iconMarkedColor = Color.red;
        
        // the border representing selected icon
        private MatteBorder selectionBorder = new MatteBorder(
            borderGap, borderGap, borderGap, borderGap,
            iconSelectionBGColor);
        
        // the border representing unselected
        // icons
        private MatteBorder nonSelectionBorder = new MatteBorder(
            borderGap, borderGap, borderGap, borderGap,
            iconPlainBGColor);
        
        // the border representing the marked icon(s)
        private MatteBorder markedBorder = new MatteBorder(
            borderGap, borderGap, borderGap, borderGap,
            iconMarkedColor);
        
        // used to temporarily hold the border
        // of the first selected icon or
        //used for mouse exited event
        private Border lastSelectionBorder;
        
        // used to temporarily hold the selected
        // label due to the fact that the border
        // is unknowned
        private JLabel  lastSelectionLabel;
        
        // used to temporarily hold the marked
        // label mainly for identification
        // when call fireIconMarkedEvent()
        private IdentifiedLabel lastMarkedLabel;
        
        // the vector to the listeners
        private Vector iconMarkedListeners;
        
        // the panel that will hold the icons
        private IconPanel iconPanel;
        
        /**
         * Width in pixels at which loadIcons closes a row of labels in its size calculation; 320
         * in the short constructors.
         */
        private int horizontalLimitPixels;
        private int iconPaneWidth;
        /**
         * Used as the viewport's preferred height after each load; the width comes from the
         * computed layout instead.
         */
        private int iconPaneHeight;
        
        /**
         * Table of icon entries; the entry at index i gives the HLData whose identity is used to
         * fetch the image.
         */
        private HLTable ht;
        
        /**
         * Entry count cached once in prepareGUIs; all page bounds are checked against it.
         */
        private int htSize; // size of htable

        /**
         * Need not be a multiple of ICONS_PER_PAGE, since a found identity or a typed index sets
         * it directly.
         */
        private int currentIdx; // the start index of current page
        
        // the scroll pane
        private JScrollPane scrollPane;
        // the status message on the toolbar
        private JLabel pageStatus;
        /**
         * On Enter, the typed number becomes the new start of the page.
         */
        private JTextField indexInput;
        // specify the prefix when
        // setting label text
        public static final String PAGE_STATUS_PREFIX = "Current index: ";
        public static final String INDEX_INPUT_PREFIX = "Index: ";
        
        /**
        * the toolbar item
        **/
        protected static final String FORWARD_ICON_FILE = "velrerix/client/img/Forward16.gif";
        /**
         * Classpath resources for the toolbar buttons, loaded through the system class loader.
         */
        protected static final String BACKWARD_ICON_FILE = "velrerix/client/img/Back16.gif";
        
        protected static final Border TOOLBAR_COMMON_BORDER = new EmptyBorder(4,4,4,4);

        
        /**
         * Opens the named icon file and shows the frame with a 320 pixel row limit, a 480 by 480
         * pane and the first page.
         */
        public IconSelector(String frameTitle, String iconFileName) throws IOException{
            this(frameTitle, iconFileName, 320, 480, 480, 0);
        }
        
        public IconSelector(String frameTitle, String iconFileName, int horizontalLimitPixels, int iconPaneWidth, int iconPaneHeight, int identity) throws IOException{
            super(frameTitle);
            
            this.horizontalLimitPixels = horizontalLimitPixels;
            this.iconPaneWidth = iconPaneWidth;
            this.iconPaneHeight = iconPaneHeight;
            
            ixt = new HLExtractor();
            
            // A false result from quickStart becomes an IOException, so no frame is built for an
            // unreadable file.
            if(!ixt.quickStart(iconFileName))
                throw new IOException("The icon file is not readable.");
            
            prepareGUIs(identity);
            
            // Only this file-name path makes the frame visible; the extractor-based constructors
            // leave setVisible to the caller.
            setVisible(true);
        
        }
        
        /**
         * Builds the selector over an extractor that is already open, starting at the page of the
         * given identity.
         */
        public IconSelector(String frameTitle, HLExtractor hle, int identity) throws Exception{
            this(frameTitle, hle, 320, 480, 480, identity);
        }
        
        public IconSelector(String frameTitle, HLExtractor hle, int horizontalLimitPixels, int iconPaneWidth, int iconPaneHeight, int identity) throws Exception{
            super(frameTitle);
            
            this.horizontalLimitPixels = horizontalLimitPixels;
            this.iconPaneWidth = iconPaneWidth;
            this.iconPaneHeight = iconPaneHeight;
            
            // A null extractor is rejected before any component is built.
            if(hle == null)
                throw new Exception("No HLExtractor file.");
            else
                ixt = hle;
            
            try{
                prepareGUIs(identity);
            }catch(Exception e){
                // Any failure while building is rethrown as a plain Exception that carries only
                // the message.
                throw new Exception(e.getMessage());
            }
            
        }
        
        /**
         * Must run before any listener is added, because the listener vector is created only at
         * its end, after the first page load.
         */
        private void prepareGUIs(int identity){
            
            ht = ixt.indexTable.get(ixt.idICONTable);
            htSize = ht.size();
        
            contentPane = new JPanel();
            contentPane.setLayout(new BorderLayout());
            
            // there is an issue about
            // the size of the panel
            // should be shown
            scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // The panel keeps the scroll pane's viewport so that its scrollable size can follow
            // the viewport's preferred size set in loadIcons.
            iconPanel = new IconPanel(new FlowLayout(FlowLayout.LEFT,hgap,vgap), scrollPane.getViewport());
            
            JToolBar toolbar = new JToolBar();
            
            JButton backwardButton = new JButton(
                    new ImageIcon(ClassLoader.getSystemResource(BACKWARD_ICON_FILE)));
            backwardButton.setActionCommand("backward");
            backwardButton.addActionListener(this);
            
            JButton forwardButton = new JButton(
                    new ImageIcon(ClassLoader.getSystemResource(FORWARD_ICON_FILE)));
            forwardButton.setActionCommand("forward");
            forwardButton.addActionListener(this);
            
            JLabel indexInputLabel = new JLabel(INDEX_INPUT_PREFIX);
            
            indexInput = new JTextField(5);
            // Capping the maximum size at the preferred size stops the five-column field from
            // stretching across the toolbar.
            indexInput.setMaximumSize(indexInput.getPreferredSize());
            indexInput.setActionCommand("SetIndex");
            indexInput.addActionListener(this);
            
            pageStatus = new JLabel();
            pageStatus.setBorder(IconSelector.TOOLBAR_COMMON_BORDER);
            
            toolbar.add(backwardButton);
            toolbar.add(forwardButton);
            
            toolbar.addSeparator();
            
            toolbar.add(indexInputLabel);
            toolbar.add(indexInput);
            toolbar.add(pageStatus);
            iconPanel.setBackground(layoutGapColor);
            
            scrollPane.setViewportView(iconPanel);
            
            contentPane.add(scrollPane, BorderLayout.CENTER);
            contentPane.add(toolbar, BorderLayout.NORTH);
            
            setContentPane(contentPane);
            
            // Identity 0 means no preselection. Otherwise the page starts at that identity's table
            // index: one found at index 73 shows entries 73 to 122, and a result of -1 falls back
            // to index 0.
            if (identity == 0){
                currentIdx = 0;
            }else{
                currentIdx = ht.find(identity);
                if (currentIdx == -1)
                    currentIdx = 0;
            }
            
            loadIcons(currentIdx, currentIdx+IconSelector.ICONS_PER_PAGE);
            
            iconMarkedListeners = new Vector();
        }
        
        /**
         * Shows the first index, the last index on the page clamped to the table end, and the last
         * table index; with 120 entries, index 0 reads 0 - 49 / 119 and index 100 reads 100 - 119
         * / 119.
         */
        private void setPageStatus(){
            
            pageStatus.setText(IconSelector.PAGE_STATUS_PREFIX + currentIdx + " - "
                + (currentIdx + IconSelector.ICONS_PER_PAGE -1<htSize? currentIdx + IconSelector.ICONS_PER_PAGE -1 : htSize-1) + " / " + (htSize-1));
                
        }
        
        
        /**
         * Defers a page reload to the event queue, showing the wait cursor while the labels and
         * images are built.
         */
        private void loadIconsInEventDispatchThread(final int sidx, final int eidx){
            
            EventQueue.invokeLater(new Runnable(){
                public void run(){
                    setCursor(GraphicUtils.WAIT_CURSOR);
                    loadIcons(sidx,eidx);
                    setCursor(GraphicUtils.DEFAULT_CURSOR);
                }
            });
        }
        
        // load the icon on the panel
        private void loadIcons(int startIdx, int endIdx){
            
            
            // endIdx is exclusive. An impossible range, such as a start at or past htSize, returns
            // early and leaves the current labels in place.
            if(startIdx >= htSize || endIdx < 0 || endIdx < startIdx || ht == null)
                return;
            
            // sanity check
            if(startIdx < 0){
                // A negative start resets the range to the first page; otherwise an end past the
                // table is clipped, so start 100 and end 150 with 120 entries load 100 to 119.
                startIdx = 0;
                endIdx = IconSelector.ICONS_PER_PAGE;
            }
            else if(endIdx > htSize)
                endIdx = htSize;
            
            // Running totals for the panel's preferred size: tempWidth is the current row,
            // totalWidth the widest row so far, and heightIncrement the tallest label in the
            // current row.
            int totalWidth = 0, tempWidth=0;
            int totalHeight = 0, tempHeight=0;
            int heightIncrement = 0;
            int iconRowCount = 0;
            int columns = this.iconColumns;
            int rows = this.iconRows;
            HLData tempHLD = null;
            
            // remove everything before re-start adding
            iconPanel.removeAll();
            
            for(int i = startIdx; i < endIdx; i++){
                // A failing entry is printed and skipped, so a page can show fewer labels than the
                // range asks for.
                try{                
                    
                    tempHLD = ht.get(i);
                    
                    // Each label keeps the entry's identity so that a press can report it; the
                    // image is the result of getIcon passed through doTransitions.
                    IdentifiedLabel label = new IdentifiedLabel(ixt.doTransitions(
                        ixt.getIcon(tempHLD.getIdentity())), tempHLD.getIdentity());
                    
                    label.setBackground(iconPlainBGColor);
                    label.setOpaque(true);
                    label.setBorder(nonSelectionBorder);
                    label.addMouseListener(this);
                    label.setToolTipText("Identity: " + tempHLD.getIdentity() +
                        ", Name: " +
                        tempHLD.getName());
                    
                    iconPanel.add(label);
                    
                    // calculate beautification data
                    Dimension labelSize = label.getPreferredSize();
                    
                    // Example with the 320 pixel limit: if every label is 36 pixels wide,
                    // including the 2 pixel border on each side, the ninth label brings tempWidth
                    // to 324. That closes the row with totalWidth 324 and adds the row's tallest
                    // height.
                    if(columns > 0){
                        tempWidth += labelSize.width;
                        heightIncrement = Math.max(heightIncrement, labelSize.height);
                        if(tempWidth >= this.horizontalLimitPixels){
                            totalWidth = Math.max(totalWidth, tempWidth);
                            tempWidth = 0;
                            
                            // With a positive rows value, row heights are summed in groups and
                            // totalHeight keeps the tallest group; with the default of 0, every
                            // closed row adds its height directly.
                            if(rows > 0){
                                tempHeight += heightIncrement;
                                heightIncrement = 0;
                                iconRowCount++;
                                if(i % rows == 0){
                                    totalHeight = Math.max(totalHeight, tempHeight);
                                    tempHeight=0;
                                }
                            } else{
                                totalHeight += heightIncrement;
                                heightIncrement = 0;
                                iconRowCount++;
                            }
                        }
                        else if(i == endIdx-1){
                            // The last label on the page also closes a partial row, so its width
                            // and height are counted.
                            totalWidth = Math.max(totalWidth, tempWidth);
                            totalHeight += heightIncrement;
                            heightIncrement = 0;
                            iconRowCount++;
                        }
                    }else{
                        totalWidth += labelSize.height;
                    }
                }catch(IOException ioe){
                    System.out.println("IOException at: " + i +"/"+(htSize-1) + "], " + 
                            "Reason: " + ioe.getMessage());
                }catch(NullPointerException e){
                    System.out.println("NullPointerException at: " + i +"/"+(htSize-1) + "]");
                }
                
            }
            
            // Gaps are added for each column plus one and for each row plus one; with 16 columns,
            // a widest row of 324 becomes 324 + 102 = 426.
            totalWidth += hgap * (columns + 1);
            totalHeight += vgap * (iconRowCount+1);
            
            iconPanel.setPreferredSize(new Dimension(totalWidth, totalHeight));
            // revalidate lays the panel out again after removeAll and the new adds.
            iconPanel.revalidate();
            
            // The viewport width follows the content and its height stays at iconPaneHeight; pack
            // then fits the frame to it, so the frame width can change from page to page.
            scrollPane.getViewport().setPreferredSize(new Dimension(totalWidth, this.iconPaneHeight));
            
            setPageStatus();
            
            pack();
        }
        
        /**
         * Stand-alone run that opens hotline.dat from the working directory and prints memory use
         * before and after building the frame.
         */
        public static void main(String[] args){
                
            Runtime runtime = Runtime.getRuntime();
            System.out.println("Free memory: " + runtime.freeMemory());
            System.out.println("Total memory: " + runtime.totalMemory());
            
            try{
                IconSelector isel;
                
                // Sends error output to standard output so that both streams appear together.
                System.setErr(System.out);
                
                isel = new IconSelector("Icon Selector", "hotline.dat");
                
                // Closing the window closes the extractor before the process exits.
                isel.addWindowListener(new WindowAdapter(){
                        public void windowClosing(WindowEvent we){
                        
                            try{
                                isel.ixt.close();
                            }catch(IOException e){
                                System.out.println("Exception occurred: " + e.getMessage());
                            }
                            System.exit(0);
                        }
                });
        
            }catch(IOException e){
                System.out.println("Exception occurred: " + e.getMessage());
            }
            
            System.out.println("Free memory: " + runtime.freeMemory());
            System.out.println("Total memory: " + runtime.totalMemory());
        }
        
        /**
         * Each command first updates currentIdx and then queues a reload of the page that starts
         * there.
         */
        public void actionPerformed(ActionEvent ae){
            String command = ae.getActionCommand();
            
            if(command.equals("forward")){
                // Moves forward only when an entry exists past this page: at 50 of 120 entries it
                // goes to 100, and at 100 it stays.
                if(currentIdx + IconSelector.ICONS_PER_PAGE < htSize){
                    currentIdx += IconSelector.ICONS_PER_PAGE;
                    loadIconsInEventDispatchThread(currentIdx, currentIdx+IconSelector.ICONS_PER_PAGE);
                }
            } else if(command.equals("backward")){
                // Backward clamps at 0, so from 30 it goes to 0; at 0 nothing is reloaded.
                if(currentIdx != 0){
                    if(currentIdx - IconSelector.ICONS_PER_PAGE < 0)
                        currentIdx = 0;
                    else
                        currentIdx -= IconSelector.ICONS_PER_PAGE;
                    
                    loadIconsInEventDispatchThread(currentIdx, currentIdx+IconSelector.ICONS_PER_PAGE);
                }
            } else if(command.equals("SetIndex")){
                
                int tempIdx;
                try{
                    // Non-numeric text is ignored. A parsed value is used as it stands, and
                    // loadIcons then clips or ignores the range.
                    tempIdx = Integer.parseInt(((JTextField)ae.getSource()).getText());
                } catch(Exception e){ return; }
                
                currentIdx = tempIdx;
                loadIconsInEventDispatchThread(currentIdx, currentIdx+IconSelector.ICONS_PER_PAGE);
            }
        }
        
        /**
         * Hover highlight: restores the saved border of the label hovered before if that border
         * was replaced, then saves the new label's current border and paints the selection border.
         */
        public void mouseEntered(MouseEvent me){
        
            Object source = me.getSource();
            if(source instanceof JLabel){
            
                if(lastSelectionBorder != null)
                    if(lastSelectionLabel.getBorder() != lastSelectionBorder){
                        lastSelectionLabel.setBorder(lastSelectionBorder);
                    }
                
                lastSelectionLabel = (JLabel)source;
                lastSelectionBorder = lastSelectionLabel.getBorder();
            
                lastSelectionLabel.setBorder(selectionBorder);
            }
        }
        
        /**
         * Restores the saved border only for the label being left, so a marked label gets its red
         * border back and the others their plain border.
         */
        public void mouseExited(MouseEvent me){
        
            Object source = me.getSource();
            
            if(source instanceof JLabel){
            
                if(source == lastSelectionLabel)
                    if(lastSelectionBorder != null)
                        lastSelectionLabel.setBorder(lastSelectionBorder);
            }
        }
        
        public void mouseClicked(MouseEvent me){
            // It's ok, do nothing
        }
        
        public void mouseReleased(MouseEvent me){
            // It's ok, do nothing
        }
        
        /**
         * The label marked before returns to the plain border unless it currently shows the hover
         * border. The pressed label gets the marked border, and if it is the hovered label, its
         * saved border becomes the marked one so that mouseExited keeps it red.
         */
        public void mousePressed(MouseEvent me){
            Object source = me.getSource();
            
            if(source instanceof IdentifiedLabel){
            
                if(lastMarkedLabel != null)
                    if(lastMarkedLabel.getBorder() != selectionBorder){
                        lastMarkedLabel.setBorder(nonSelectionBorder);
                    }
                
                lastMarkedLabel = (IdentifiedLabel)source;
                
                lastMarkedLabel.setBorder(markedBorder);
                
                // note that if user have already pressed
                // the mouse and the mouse has not been
                // exited from the component and the user
                // selects another icon, this will not
                // update the lastSelectionBorder unless
                // the mouse actually exits from the
                // component
                if(lastMarkedLabel == lastSelectionLabel) // note the pointers
                    lastSelectionBorder = markedBorder;
                
                fireIconMarkedEvent();
            }
        }
        
        /**
         * Listeners run on a new thread, not the event dispatch thread, in the order they were
         * added, and all receive one event whose source is lastMarkedLabel as read when the thread
         * runs.
         */
        protected void fireIconMarkedEvent(){
            
            if(!iconMarkedListeners.isEmpty())
                new Thread(){
                    public void run(){
                        int size = iconMarkedListeners.size();
                        IconMarkedEvent ime = new IconMarkedEvent(lastMarkedLabel, lastMarkedLabel.getIdentity());
                    
                        for(int v = 0; v < size; v++)
                            ((IconMarkedListener)iconMarkedListeners.get(v)).iconMarked(ime);
                    }
                }.start();
        }
        
        /**
         * Works only after prepareGUIs has created the vector; every constructor that returns
         * normally has called it.
         */
        public void addIconMarkedListener(IconMarkedListener listener){
            iconMarkedListeners.add(listener);
        }
        
        /**
         * Returns false when the listener was not registered.
         */
        public boolean removeIconMarkedListener(IconMarkedListener listener){
            return iconMarkedListeners.remove(listener);
        }
        
        /**
         * Scrollable panel whose preferred viewport size comes from the scroll pane's viewport and
         * which is never stretched to fit it, so scroll bars appear once the laid-out icons exceed
         * the view.
         */
        private class IconPanel extends JPanel
                                implements Scrollable{
            
            private JViewport viewport;
            
            /**
             * Uses the panel's default layout; prepareGUIs uses the constructor that takes a
             * layout.
             */
            public IconPanel(JViewport viewport){
                super();
                
                this.viewport = viewport;
            }
            
            public IconPanel(LayoutManager flowLayout, JViewport viewport){
                super(flowLayout);
                
                this.viewport = viewport;
            }
            
            /**
             * Returns the viewport's preferred size, which loadIcons sets after each page load.
             */
            public Dimension getPreferredScrollableViewportSize() {
                return viewport.getPreferredSize();
            }

            /**
             * A block scroll moves one full visible width or height.
             */
            public int getScrollableBlockIncrement(Rectangle visibleRect, 
                                                   int orientation, int direction) {
                switch ( orientation ) {
                    case SwingConstants.HORIZONTAL:
                        return visibleRect.width;
                    case SwingConstants.VERTICAL:
                        return visibleRect.height;
                    default:
                        throw new IllegalArgumentException
                            ("Invalid orientation: " + orientation);
                }
            }

            /**
             * Both tracking methods return false, so the panel keeps the preferred size computed
             * in loadIcons instead of being fitted to the viewport.
             */
            public boolean getScrollableTracksViewportWidth() {
                return false;
            }

            public boolean getScrollableTracksViewportHeight() {
                return false;
            }
            
            private void setPreferredScrollableViewportSize(Dimension size) {}       
            
            /**
             * A unit scroll moves a sixteenth of the visible extent, for example 30 pixels for a
             * view 480 pixels high.
             */
            public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, 
                                                  int direction) {
                switch (orientation) {
                    case SwingConstants.HORIZONTAL:
                        return visibleRect.width / 16;
                    case SwingConstants.VERTICAL:
                        return visibleRect.height / 16;
                    default:
                        throw new IllegalArgumentException
                            ("Invalid orientation: " + orientation);
                }
            }
        }
        
        /**
         * Label that keeps the table identity of its icon, so that mousePressed can report it.
         */
        final class IdentifiedLabel extends JLabel{
            
            private int identity;
            
            public IdentifiedLabel(Icon icon, int identity){
                super(icon);
                
                this.identity = identity;
            }
            
            public int getIdentity(){
                return this.identity;
            }        
        }
}
