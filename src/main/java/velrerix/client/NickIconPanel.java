/*
 * Provides the Options tab that edits the user's nickname and icon number. The editable combo box
 * is backed by the nick/icon-number model taken from the Options object in setup(). Choosing an
 * entry copies its icon number into the digit-only field and the preview button, and marking an
 * icon in the pop-up selector writes the number back into the selected model entry. Add and Remove
 * change the model and set User.Nick and User.IconNumber in Main.rlo at once. save() writes the
 * model list, the selected nick and the typed number into the given properties, then disposes the
 * selector. setup() must run before anything else because it creates every component.
 */
package velrerix.client;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import velrerix.hotline.HLIconFile;
import velrerix.hotline.iconlib.IconMarkedEvent;
import velrerix.hotline.iconlib.IconMarkedListener;
import velrerix.hotline.iconlib.IconSelector;
import velrerix.utils.DigitOnlyStyledDocument;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.Properties;

class NickIconPanel
    extends AbstractOptionPanel
    implements ActionListener, MouseListener, IconMarkedListener
{
    /**
     * Both are read from Main once, when the class is initialized; hlIconFile may be null, and
     * then the preview, the Enter handler and the selector all skip their icon work.
     */
    private static final ResourceBundle rsrcb = Main.rsrcb; 
    private static final HLIconFile hlIconFile = Main.iconFile;

    // デフォルトアイコンナンバー
    final static int DEFAULT_ICON_NUMBER = 127;
    
    // アイコンナンバー
    JTextField icon;

    // アイコン等を使ってニック候補を追加するボタンと、削除するボタン
    JButton addButton, removeButton;

    // アイコン表示ラベル
    JButton iconLabel;

    /**
     * Created on the first click on the preview and reused by later clicks; save() and the "Save"
     * command dispose it and set it back to null, so the next click builds a new one.
     */
    IconSelector isel;

    private ArrayList iconNumbers;

    // ニックネーム候補選択box
    JComboBox nickSelector;

    /**
     * Model obtained from the Options in setup(); it holds nick/icon-number pairs, read with
     * getIconNumber(index) and changed with setIconNumberAt(index, number).
     */
    private NickIconComboBoxModel cbModel;

    // アイコンファイルの存否状況メッセージラベル
    private JLabel notifyMessageLabel;

    /**
     * Text shown on the preview button in place of an image when setIcon receives null.
     */
    final static String
    NO_ICON_IMAGE = EncodingUtil.convert(rsrcb, "NoIconImage");

    // //////////////////////////////////
    // interface: ActionListener

    public void actionPerformed(ActionEvent e)
    {
	// Dispatches on the action command: "SetIconIdentity" comes from Enter in the number field,
	// "NickSelected" from the combo box, and "AddItem"/"RemoveItem" from the two buttons; the
	// "Save" branch does what save() does, but against Main.rlo.
	String actionCommand = e.getActionCommand();

	if(actionCommand.equals("Save")) {
	    // ニックネーム候補配列オブジェクトを保存
	    Main.rlo.saveNickIconModelList();
	    
	    // セレクタボックスのセレクションがカレントニックネームとなるので保存
	    Main.rlo.setStringProperty("User.Nick",
				       nickSelector.getSelectedItem().toString());

	    // An empty field throws NumberFormatException here, so the stored icon number stays as it
	    // was.
	    try{
		Main.rlo.setIntegerProperty("User.IconNumber",
					    new Integer(icon.getText()));
	    }
	    catch(NumberFormatException ex){}

	    // アイコンセレクタが表示されていたら消す
	    if(isel != null){
		isel.setVisible(false);
		isel.dispose();
		isel = null;
	    }
	}
	else if(actionCommand.equals("SetIconIdentity")){
	    // Without an icon file the typed number is kept but the preview is not changed.
	    // An empty field leaves the preview as it is.
	    if(hlIconFile != null){
		try{
		    setIcon(hlIconFile.getIcon(Integer.parseInt(((JTextField) e.getSource()).getText())));
		}
		catch(NumberFormatException ex){}
	    }
	}
	else if(actionCommand.equals("NickSelected")){
	    // Typing a new nick into the editable box also fires this command; that text is not in the
	    // model (index -1), so the field and preview keep their values until the nick is added.
	    if(cbModel.getIndexOf(nickSelector.getSelectedItem()) != -1){
		if(hlIconFile != null){
		    int icNum;
		    // The field is overwritten with this entry's number, so a later save stores the number
		    // that belongs to the selected nick.
		    icNum = cbModel.getIconNumber(nickSelector.getSelectedIndex());
		    setIcon(hlIconFile.getIcon(icNum));
		    this.icon.setText(String.valueOf(icNum));
		}
	    }
	}
	else if(actionCommand.equals("AddItem")){
	    // Reads the editor text rather than the selection, so a nick that has just been typed can
	    // be added; a nick already in the model is ignored.
	    Object addingItem = nickSelector.getEditor().getItem();
	    
	    if(!cbModel.contains(addingItem)){
		try{
		    // An empty number field throws here and nothing is added, so a nick is never stored
		    // without an icon number.
		    Integer icInteger = Integer.decode(icon.getText());

		    // ニックと番号入りのペアをセレクションの末尾に追加
		    nickSelector.addItem(new Object[]{addingItem, icInteger});
		    // 追加されたペアをカレントニック,アイコンとする
		    nickSelector.setSelectedIndex(cbModel.getIndexOf(addingItem));
		    // The new pair becomes the current identity in Main.rlo at once, before any save.
		    Main.rlo.setStringProperty("User.Nick",
					       addingItem.toString());
		    Main.rlo.setIntegerProperty("User.IconNumber",
						icInteger);
		}
		catch(NumberFormatException nfe){}
	    }
	}
	else if(actionCommand.equals("RemoveItem")){
	    // 選択されているのを消す
	    nickSelector.removeItem(nickSelector.getSelectedItem());
	    // The current nick and icon are reset even if the box now shows another entry; save()
	    // later overwrites User.Nick and User.IconNumber from the selection and the field.
	    Main.rlo.setProperty("User.Nick", "no name");
	    Main.rlo.setIntegerProperty("User.IconNumber", DEFAULT_ICON_NUMBER);
	}
    }

    // //////////////////////////////////
    // interface: IconMarkedListener

    public void iconMarked(IconMarkedEvent ime)
    {
	// Called by the selector when the user marks an icon: the field, the preview and the selected
	// model entry all take the marked identity, so a later save and NickSelected both see it.
	icon.setText(new Integer(ime.getIdentity()).toString());
	setIcon(ime.getIcon());

	// マークされたアイコンで現在のアイコンを上書き
	cbModel.setIconNumberAt(nickSelector.getSelectedIndex(), ime.getIdentity());
    }
    
    // //////////////////////////////////
    // interface: MouseListener

    public void mouseClicked(MouseEvent me)
    {
	// The selector is built once, right here on the event thread, with the wait cursor shown
	// meanwhile. Later clicks only show it again until save() disposes it.
	if(isel == null){
	    if(hlIconFile != null){
		new Runnable(){
		    public void run(){
			// The wait cursor is set on the panel for the time the selector takes to build.
			setCursor(GraphicUtils.WAIT_CURSOR);
			
			int icn = Main.rlo.getIntegerProperty("User.IconNumber");
			// A stored number of 0 or less, e.g. an unset value, opens the selector at 127
			// instead.
			if(icn <= 0) icn = DEFAULT_ICON_NUMBER;
			try{
			    isel = new IconSelector("", hlIconFile.getHLExtractor(), icn);
			    isel.addIconMarkedListener(NickIconPanel.this);
			    isel.pack();
			    GraphicUtils.setLocationToCenterOfScreen(isel);
			    isel.setVisible(true);
			}
			catch(Exception e){e.printStackTrace();}

			// Also reached after a caught Exception, so a failed construction still restores the
			// cursor and leaves isel null, letting the next click try again.
			setCursor(GraphicUtils.DEFAULT_CURSOR);
		    }
		}.run();
	    }
	}
	else{
	    isel.setVisible(true);
	}
    }

    public void mousePressed(MouseEvent me){}

    public void mouseReleased(MouseEvent me){}

    public void mouseEntered(MouseEvent me)
    {
	// The hand cursor over the preview marks it as clickable; mouseExited puts the default cursor
	// back.
	iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void mouseExited(MouseEvent me)
    {
	iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    //=======================================================
    
    // GridBag 行追加ヘルパー

    void addRow(Component label,
		Component value,
		java.awt.GridBagConstraints gbc)
    {
	// Two-cell form: passes null as the middle component.
	addRow(label, null, value, gbc);
    }

    void addRow(Component label,
		Component middle,
		Component value,
		java.awt.GridBagConstraints gbc)
    {
	// Puts the label right-aligned without fill, then the optional middle and the value
	// left-aligned in the following columns; the value gets weightx 100 so it takes the spare
	// width. gbc ends at column 0 of the next row with weightx restored, but anchor stays WEST and
	// fill stays NONE. Example: from (0,1) with no middle, the label goes to (0,1), the value to
	// (1,1), and gbc ends at (0,2).
	double originalWX = gbc.weightx;

	// ラベルを追加して一つ右に移動
	gbc.anchor = java.awt.GridBagConstraints.EAST;
	gbc.fill = java.awt.GridBagConstraints.NONE;
	add(label, gbc);
	gbc.gridx ++;

	// アンカーを左寄せに再設定
	gbc.anchor = java.awt.GridBagConstraints.WEST;

	// 中間のコンポーネントを追加
	if(middle != null){
	    add(middle, gbc);
	    gbc.gridx ++;
	}

	// 本体の重みを大きくとる
	if(value != null) gbc.weightx = 100.0;
	
	add(value, gbc);

	// 一番右まで来たので次の行へ
	gbc.gridx = 0;
	gbc.gridy ++;
	
	// 重みを元に戻す
	gbc.weightx = originalWX;
    }
    
    /**
     * Places each component gridwidth columns apart, then adds a glue with weightx 1000 that takes
     * the rest of the row so the components stay packed left. gridx is not reset, so callers set
     * it back. Example: from gridx 1 with width 1 and three components, they fill columns 1 to 3,
     * the glue takes column 4, and gbc ends at (5, gridy+1).
     */
    void addRow(Component[] components,
		java.awt.GridBagConstraints gbc)
    {
	// コンポーネントをgridwidth分だけずらして配置
	for(int i=0; i < components.length; i++){
	    // 指定されたコンポーネントを追加
	    add(components[i], gbc);

	    // コンポーネントのgridwidth分だけ右に移動
	    gbc.gridx += gbc.gridwidth;
	}

	// 余白を埋めるグルーを生成
	double oWeightX = gbc.weightx;
	gbc.weightx = 1000.0;
	add(Box.createHorizontalGlue(), gbc);
	gbc.weightx = oWeightX;

	// gbcを次の行にセットして次の行の追加に備える
	gbc.gridx += gbc.gridwidth;
	gbc.gridy += gbc.gridheight;	
    }

    // ////////////////////////////////////

    public Component[] getMutableComponents(){
	// Only the preview button is returned; OptionsInterface listens for its resizes and repacks
	// the frame when an icon of another size is shown.
	return new Component[]{iconLabel};
    }
    
    // ////////////////////////////////////

    /**
     * 指定アイコンを表示する
     *
     * @param	icon	表示するアイコン;nullであってもよく、その場合はNO ICONと表示される
     */
    void setIcon(Icon icon)
    {
	// アイコンは存在しているか
	if(icon != null){
	    // The text is cleared so the image shows alone; the else branch clears the image so only
	    // NO_ICON_IMAGE shows.
	    iconLabel.setText("");
	    iconLabel.setIcon(icon);
	}
	else{
	    iconLabel.setIcon(null);
	    iconLabel.setText(NO_ICON_IMAGE);
	}
    }

    void setIconFileStatusMessage(String msg)
    {
	notifyMessageLabel.setText(msg);
    }

    // /////////////////////////////////////
    public void setup(Properties props)
    {
	// The nick comes from props, while the fonts and the icon number come from Main.rlo. The
	// initial selection is set before the action listener is attached, so it does not fire
	// NickSelected.
	ResourceBundle rb = props.getResourceBundle();
	    
	// ニックとアイコンナンバーのペアのモデルからコンボボックスをつくる
	cbModel = ((Options) props).getNickIconComboBoxModel();

 	nickSelector = new JComboBox(cbModel);
 	nickSelector.setFont((java.awt.Font) Main.rlo.getProperty("Font.gui"));
 	nickSelector.setSelectedItem(props.getStringProperty("User.Nick").toString());
	// 編集可能にする
 	nickSelector.setEditable(true);
	nickSelector.addActionListener(this);
	nickSelector.setActionCommand("NickSelected");
	nickSelector.setToolTipText(EncodingUtil.convert(rb, "ToolTip.Setting.NickSelector"));

	addButton = new JButton(EncodingUtil.convert(props.getResourceBundle(),
						     "add"));
	addButton.setActionCommand("AddItem");
	addButton.addActionListener(this);

	removeButton = new JButton(EncodingUtil.convert(props.getResourceBundle(),
							"remove"));
	removeButton.setActionCommand("RemoveItem");
	removeButton.addActionListener(this);
 
 	icon = new JTextField(new DigitOnlyStyledDocument(), "", 5);
	icon.setFont((java.awt.Font) Main.rlo.getProperty("Font.gui"));
	icon.setActionCommand("SetIconIdentity");
	icon.setHorizontalAlignment(JTextField.RIGHT);
	icon.addActionListener(this);

	// アイコン表示用のJButton
	iconLabel = new JButton();
	iconLabel.addMouseListener(this);
	
	notifyMessageLabel = new JLabel();
	
	java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

	setLayout(new java.awt.GridBagLayout());

	// Rows built below: 0 holds the nick label with the combo box and buttons; 1 holds the icon
	// number; 2 holds the image label and the preview spanning 4 columns; 3 holds the status
	// message from column 1; 4 holds a glue that fills both directions.
	gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 1.0; gbc.gridwidth = 1; gbc.gridheight = 1; gbc.weighty = 0.0;
	gbc.insets = new java.awt.Insets(2, 2, 2, 2);
	gbc.anchor = java.awt.GridBagConstraints.EAST;

	add(new JLabel(EncodingUtil.convert(rsrcb,
					    "defaultNick") + ": "),
	    gbc);

	// ニック選択と追加・削除ボタンの行
	Component[] nickComponents = new Component[3]; 
	nickComponents[0] = nickSelector;
	nickComponents[1] = addButton;
	nickComponents[2] = removeButton;

	// The nick controls start in column 1, next to the label; gridx goes back to 0 afterwards
	// because addRow(Component[]) leaves it past the glue.
	gbc.gridx += gbc.gridwidth;
	gbc.anchor = java.awt.GridBagConstraints.WEST;
	addRow(nickComponents, gbc);
	gbc.gridx = 0;

	addRow(new JLabel(EncodingUtil.convert(rsrcb, "iconNum") + ": "),
	       icon, gbc);
	gbc.anchor = java.awt.GridBagConstraints.EAST;
	add(new JLabel(EncodingUtil.convert(rsrcb, "IconImage") + ": "), gbc);
	gbc.anchor = java.awt.GridBagConstraints.WEST;
	gbc.gridx += gbc.gridwidth;
	gbc.gridwidth = 4;
	add(iconLabel, gbc);
	gbc.gridx = 0;
	gbc.gridwidth = 1;
	gbc.gridy += gbc.gridheight;

	int ogx = gbc.gridx;
	gbc.gridx += gbc.gridwidth;
	gbc.gridwidth = 4;
	add(notifyMessageLabel, gbc);
	
	gbc.gridx = ogx;
	gbc.gridy += gbc.gridheight;

	//余った場所を埋めるグルー
	gbc.weightx = 1.0; gbc.weighty = 1.0;
	gbc.fill = java.awt.GridBagConstraints.BOTH;
	add(Box.createGlue(), gbc);

	// アイコンNoをセット
	icon.setText(new Integer
		     (Main.rlo.
		      getIntegerProperty("User.IconNumber")).toString());
	
	// アイコンをセットして表示
	Icon icon = null;
	// Without an icon file, the preview shows NO_ICON_IMAGE and the status line reports the file
	// as unavailable.
	if(hlIconFile != null){
	    icon = hlIconFile.getIcon(Main.rlo.
				      getIntegerProperty("User.IconNumber"));

	    setIconFileAvailabilityCaption(true);
	}
	else setIconFileAvailabilityCaption(false);
	
	setIcon(icon);
    }

    public void setIconFileAvailabilityCaption(boolean on){
	if(on) setIconFileStatusMessage(EncodingUtil.convert(rsrcb, "Caption.IconFileAvailable"));
	else   setIconFileStatusMessage(EncodingUtil.convert(rsrcb, "Caption.IconFileUnAvailable"));
    }
    
    /**
     * Keeps the previous stored icon number when the field is empty. An empty string is stored as
     * the nick when nothing is selected. Disposing the selector makes the next click build a new
     * one at the saved number.
     */
    public void save(Properties props)
    {
	// ニックネーム候補配列オブジェクトを保存
	((Options) props).saveNickIconModelList();
	    
	// セレクタボックスのセレクションがカレントニックネームとなるので保存
	if(nickSelector.getSelectedItem() != null){
	    props.setStringProperty("User.Nick",
				       nickSelector.getSelectedItem().toString());
	}
	else{
	    props.setStringProperty("User.Nick", "");
	}

	try{
	    props.setIntegerProperty("User.IconNumber",
					new Integer(icon.getText()));
	}
	catch(NumberFormatException ex){}

	// アイコンセレクタが表示されていたら消す
	if(isel != null){
	    isel.setVisible(false);
	    isel.dispose();
	    isel = null;
	}
    }
    
}
