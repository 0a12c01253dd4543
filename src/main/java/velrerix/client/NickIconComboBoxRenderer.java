/*
 * Draws each combo box entry as its text with an icon from the icon file, taking colors, font,
 * enabled state and focus border from the list as the default list renderer does. The icon number
 * is looked up in the model by nick, so the renderer and the combo box need to share one
 * NickIconComboBoxModel.
 */
package velrerix.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

import velrerix.hotline.HLIconFile;

/**
 * Renderer for use with the NickIconComboBoxModel.
 * 
 * @see velrerix.client.NickIconComboBoxModel
 */
public class NickIconComboBoxRenderer extends DefaultListCellRenderer
{
	static final int V_HEIGHT = 16;
	NickIconComboBoxModel model;
	HLIconFile iconFile;

	private boolean selected;
	private Color selectionBackground;
	
	public NickIconComboBoxRenderer(NickIconComboBoxModel model, HLIconFile iconFile)
	{
		super();
		this.model = model;
		this.iconFile = iconFile;
		setHorizontalTextPosition(LEFT);
	}
	
	public Component getListCellRendererComponent(JList list, Object value,
		int index, boolean isSelected, boolean cellHasFocus)
	{
		selected     = isSelected;
		selectionBackground = list.getSelectionBackground();
		
		setComponentOrientation(list.getComponentOrientation());
		if (isSelected)
		{
			setBackground(selectionBackground);
			setForeground(list.getSelectionForeground());
		}
		else
		{
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		setEnabled(list.isEnabled());
		setFont(list.getFont());
		setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
		if (value != null)
		{
			setText(value.toString());
			// A nick the model does not know gives icon number -1, which is passed to getIcon as
			// is. When value is null, the text and icon left over from the previous cell stay in
			// place.
			if (iconFile!=null) setIcon(iconFile.getIcon(model.getIconNumber(value)));
		}
		// this is here because setIconTextGap(0) seems to have no effect
		setIconTextGap(-(32 + (int)(getFontMetrics(getFont()).getStringBounds(getText(),getGraphics()).getWidth())));
		return this;
    }

}
