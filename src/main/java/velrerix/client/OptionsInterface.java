/*
 * Builds and shows the options window: five option panels are set up from one Options object and
 * placed in tabs above Cancel and Save buttons. The constructor runs in a fixed order (create, lay
 * out, register, add borders, pack and show), because the border step and saving walk the
 * registered list. Save hides the frame. A low-priority thread then has each registered panel save
 * into the Options, stores Main.rlo to the configuration file, reapplies the common colours and
 * refreshes the UI tree. Cancel, or closing the window, disposes the frame and clears
 * Main.rloInterface.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;

import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

public class OptionsInterface
    implements ActionListener, ComponentListener, Runnable
{
    /**
     * Static, so every new instance reassigns it; the error dialog in run() uses the bundle of the
     * last instance constructed.
     */
    private static ResourceBundle rsrcb;
	
    static JFrame f;

    /**
     * Panels are set up from and save into this object, while the file store in run() goes through
     * Main.rlo.
     */
    Options rlo;

    Parent parent;

    //////////////////////////////////////////////////
    // content
    Container contentPane;
    JButton confirm;
    JButton cancel;
    private NickIconPanel nickIconPanel;
    private OptionsPanel optionsPanel;
    private LanguageAndFontSettingPanel lafsp;
    private FileSettingPanel fileSettingPanel;
    private LookTasteSettingPanel tasteSettingPanel;

    /**
     * Holds the panels in registration order, which is also the order in which run() saves them.
     */
    ArrayList optionPanels;

    //////////////////////////////////////////////////
    // constructor
    public OptionsInterface(Parent parent, Options options)
	throws Exception
    {
	this.parent = parent;
	rlo = options;
	rsrcb = rlo.getResourceBundle();

	// コンポーネント類を生成
	createComponents();

	// コンポーネント類をフレームに構築
	layoutComponents_();

	// OptionPanelのリストを生成
	optionPanels = new ArrayList();

	// OptionPanelを登録
	initRegiOptionPanels();

	// OptionPanelに一斉に枠を付ける
	setCommonBorderToOptionPanels();

	// フレームを準備して表示
	prepareInterfaceFrame_();
    }

    
    //////////////////////////////////////////////////
    // private
    
    
    // create components
    private void createComponents()
    {
	// Each setup() creates that panel's components, so it must run before getMutableComponents and
	// the tab layout below.
	nickIconPanel = new NickIconPanel();
	nickIconPanel.setup(rlo);

	optionsPanel = new OptionsPanel(rsrcb);
	optionsPanel.setup(rlo);

	lafsp = new LanguageAndFontSettingPanel();
	lafsp.setup(rlo);

	tasteSettingPanel = new LookTasteSettingPanel();
	tasteSettingPanel.setup(rlo);
	    
	fileSettingPanel = new FileSettingPanel();
	fileSettingPanel.setup(rlo);
	    
	// widthの自動調節のためアイコン類に一括してここで登録
	Component[] cps = nickIconPanel.getMutableComponents();
	for(int c = 0; c < cps.length; c++)
	    cps[c].addComponentListener(this);
	    
	f =  new JFrame(
			EncodingUtil.convert(rsrcb, "applicationName") +
			" " +
			EncodingUtil.convert(rsrcb, "menuOptions"));

	cancel = new JButton(EncodingUtil.convert(rsrcb, "menuCancel"));
	confirm = new JButton(EncodingUtil.convert(rsrcb, "menuSave"));
	cancel.setActionCommand("Cancel");
	confirm.setActionCommand("Save");
	cancel.addActionListener(this);
	confirm.addActionListener(this);

	cancel.setMnemonic('C');
	confirm.setDefaultCapable(true);
	confirm.setMnemonic('S');
    }

    private void layoutComponents_()
    {
	contentPane = f.getContentPane();
	contentPane.setLayout(new GridBagLayout());
	java.awt.GridBagConstraints gbc = new GridBagConstraints();

	// Tabs appear in this order; the panels are registered in the same order in
	// initRegiOptionPanels.
	JTabbedPane tabbedPane = new JTabbedPane();
	tabbedPane.addTab(EncodingUtil.
			  convert(rsrcb, "Setting.UserInfo"),
			  null,
			  nickIconPanel,
			  EncodingUtil.
			  convert(rsrcb, "tooltipNickAndIcon"));
	tabbedPane.addTab(EncodingUtil.
			  convert(rsrcb, "setting_LanguageAndFont"),
			  null,
			  lafsp,
			  EncodingUtil.
			  convert(rsrcb, "ToolTip.Setting.LanguageAndFont"));
	tabbedPane.addTab(EncodingUtil.
			  convert(rsrcb, "setting_behaviour"),
			  null,
			  optionsPanel,
			  EncodingUtil.
			  convert(rsrcb, "tooltipOptions"));
	tabbedPane.addTab(EncodingUtil.
			  convert(rsrcb, "setting_GUITaste"),
			  null,
			  tasteSettingPanel,
			  EncodingUtil.
			  convert(rsrcb, "ToolTip.Setting.GUITaste"));
	tabbedPane.addTab(EncodingUtil.
			  convert(rsrcb, "setting_fileTransfer"),
			  null,
			  fileSettingPanel,
			  EncodingUtil.
			  convert(rsrcb, "ToolTip.Setting.FileTransfer"));

	JButton[] buttons = {cancel, confirm};
	ButtonPanel buttonPanel = new ButtonPanel(null, buttons);
	ButtonedPanel buttonedPanel = new ButtonedPanel(tabbedPane, buttonPanel);
 	// BorderLayout replaces the GridBagLayout set above, so the buttoned panel fills the whole
 	// content pane.
 	contentPane.setLayout(new BorderLayout());
   	contentPane.add(buttonedPanel, "Center");
    }

    private void prepareInterfaceFrame_()
    {
	f.addWindowListener(new WindowAdapter(){
		// Closing the window clicks Cancel, so both share one teardown.
		public void windowClosing(WindowEvent e){cancel.doClick();}
	    });
	f.pack();
	f.pack();
	// The frame cannot be resized by the user; its size comes only from pack(), including the
	// repacks after a preview resize.
	f.setResizable(false);
	GraphicUtils.setLocationToCenterOfScreen(f);

	f.setVisible(true);
    }

    private void initRegiOptionPanels()
    {
	registerOptionPanel(nickIconPanel);
	
	registerOptionPanel(lafsp);

	registerOptionPanel(optionsPanel);

	registerOptionPanel(tasteSettingPanel);
	
	registerOptionPanel(fileSettingPanel);
    }

    public void registerOptionPanel(AbstractOptionPanel op)
    {
	if(op instanceof AbstractOptionPanel)
	    optionPanels.add(op);
    }

    public void unregisterOptionPanel(AbstractOptionPanel op)
    {
	if(op instanceof AbstractOptionPanel)
	    optionPanels.remove(op);
    }

    private void setCommonBorderToOptionPanels()
    {
	// Empty border of 16 px top and bottom and 8 px left and right; the three panels skipped below
	// keep their own borders, so only the nick/icon and language/font panels get it.
	Border cb = BorderFactory.createEmptyBorder(16, 8, 16, 8);
	AbstractOptionPanel[] ops = getOptionPanels();
	
	for(int p = 0; p < ops.length; p++){
	    if(ops[p] == fileSettingPanel ||
	       ops[p] == tasteSettingPanel ||
	       ops[p] == optionsPanel) continue;
	    else
		ops[p].setBorder(cb);
	}
    }    
    
    AbstractOptionPanel[] getOptionPanels()
    {
	// 内部使用のみ
	AbstractOptionPanel[] ops = new AbstractOptionPanel[optionPanels.size()];
	
	// The array is sized from the list first, so the list must not change while it is being
	// copied.
	Iterator ite = optionPanels.iterator();
	for(int i = 0; i < ops.length; i++){
	    ops[i] = (AbstractOptionPanel) ite.next();
	}

	return ops;
    }
    
    public void saveOptions()
    {
	// Saving runs off the event thread at minimum priority; the frame is only hidden, not
	// disposed, so show() can bring it back.
	Thread st = new Thread(this);
	st.setPriority(Thread.MIN_PRIORITY);
	st.start();
    }

    // Thread
    public void run()
    {
	hide();
	
	Iterator ite = optionPanels.iterator();
	while(ite.hasNext()){
	    ((AbstractOptionPanel) ite.next()).save(rlo);
	}

	try{
	    // On IOException the stack trace is printed and an error dialog is queued on the event
	    // thread; the colour and UI-tree updates below still run after a failed store.
	    Main.rlo.store(Main.CONFIGURATION_FILE);
	}
	catch(final IOException ex){
	    ex.printStackTrace();
	    EventQueue.invokeLater(new Runnable(){
		    public void run(){
			JOptionPane.showMessageDialog(null, ex.getMessage(),
				EncodingUtil.convert(rsrcb, "error"), JOptionPane.ERROR_MESSAGE);
		    }
		});
	}

	// After storing, the icon number field takes the common colours and the whole UI tree is
	// refreshed.
	reflectColorChangeToOptionPanels();

	// UIツリーを更新
	Options.updateUITree();
    }
    
    // //////////////////////////////////////////////
    // interface: ActionListener
    
    public void actionPerformed(ActionEvent e)
    {
 	if(e.getActionCommand().equals("Save")){
	    saveOptions();
	}
	else if(e.getActionCommand().equals("Cancel")){
	    // The next Options command builds the window again from the stored options, so the
	    // cancelled edits are not saved by a later Save.
	    hide();
	    f.dispose();
	    // Clearing the reference lets the next Options command build a fresh window.
	    Main.rloInterface = null;
	}
    }

    // ///////////////////////////////////////// 
    // private

    /**
     * 背景色・前景色の変更をパネルに反映させる
     */
    private void reflectColorChangeToOptionPanels()
    {
	// 色情報を反映させるコンポーネントの配列を準備
	Component[] targets = null;

	// NICK AND ICON COLOR
	targets = new Component[]{nickIconPanel.icon};
	setCommonGroundColors(targets);
    }

    /**
     * apply Options' common colors (both FG and BG)
     * to specified Component(s).
     */
    public static void setCommonGroundColors(Component[] c){
	// Copied to a final local for the anonymous Runnable; Options.commonBG and commonFG are read
	// when the queued task runs, not when this method is called.
	final Component[] cs = c;
	
	EventQueue.invokeLater(new Runnable(){
		public void run(){
		    for(int c = 0; c < cs.length; c++){
			cs[c].setBackground(Options.commonBG);
			cs[c].setForeground(Options.commonFG);
			cs[c].repaint();
		    }
		}
	    });
    }
    

    public void show()
    {
 	if(!f.isVisible());
 	f.show();
    }

    public void hide()
    {
	f.setVisible(false);
    }

    // ////////////////////////////////////////
    // interface ComponentListener
    
    public void componentShown(ComponentEvent ce){}

    public void componentHidden(ComponentEvent ce){}

    public void componentMoved(ComponentEvent ce){}
    
    /**
     * Registered on the preview button, so an icon of another size refits the frame around it.
     */
    public void componentResized(ComponentEvent ce){
	// サイズ変更に合わせてフレームを詰め直す
	f.pack();
    }
}
