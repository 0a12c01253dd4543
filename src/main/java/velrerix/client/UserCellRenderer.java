/*
 * Renders User entries of a JList as one reused label. Each call reconfigures that label from the
 * list's selection and font and from the user. Bits of user.color pick one of eight configured
 * foreground colors and a status name. When an icon file is loaded, a status icon and the user's
 * own icon are joined into one image. paintComponent applies the chosen text anti-alias hint and
 * lays a half-transparent selection color over selected rows. usePlaceholder carries over between
 * rows, so once it is turned off it stays off for later calls.
 */
package velrerix.client;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

//////////////////////////////////////////
// UserCellRenderer
//////////////////////////////////////////

class UserCellRenderer extends JLabel implements ListCellRenderer {
	static Color idleColor = new Color(11250603);
	static Color idleAdminColor = new Color(16755627);
	
	private boolean selected;
	boolean usePlaceholder=true;
	Font font;
	private Color selectedBackgroundColor;
	User user;
	Color headAdminAC;
	Color headAdminDC;
	Color invisibleAC;
	Color invisibleDC;
	Color coAdminAC;
	Color coAdminDC;
	Color guestAC;
	Color guestDC;
	RenderingHints rHints;
	
	/**
	 * Shared hint objects; setTextFontAntiAlias stores one of them in rHints for paintComponent.
	 */
	protected static final RenderingHints ANTI_ALIAS_ON  = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
	protected static final RenderingHints ANTI_ALIAS_OFF = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	
	//////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////
	
	public UserCellRenderer() {
		setTextFontAntiAlias(Main.rlo.getBooleanProperty("Check.UserListFontAntiAlias"));
		setHorizontalTextPosition(SwingConstants.LEFT);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		// Each color is read as a packed RGB integer property. The AC colors are used when bit 1
		// of user.color is clear, the DC colors when it is set.
		headAdminAC = new Color(Main.rlo.getIntegerProperty("Color.HeadAdminAC"));
		headAdminDC = new Color(Main.rlo.getIntegerProperty("Color.HeadAdminDC"));
		invisibleAC = new Color(Main.rlo.getIntegerProperty("Color.InvisibleAC"));
		invisibleDC = new Color(Main.rlo.getIntegerProperty("Color.InvisibleDC"));
		coAdminAC = new Color(Main.rlo.getIntegerProperty("Color.CoAdminAC"));
		coAdminDC = new Color(Main.rlo.getIntegerProperty("Color.CoAdminDC"));
		guestAC = new Color(Main.rlo.getIntegerProperty("Color.GuestAC"));
		guestDC = new Color(Main.rlo.getIntegerProperty("Color.GuestDC"));
		// Opaque, so the background set per row in initFromJList is actually painted.
		setOpaque(true);
	}
	
	public UserCellRenderer(Font f) {
		this();
		font = f;
		initFont();
	}
	
	// Combine img1 and img2 side by side into one image
	static public Image append(Image img1, Image img2) {	
		// Returns null unless both images are given. The result is as wide as both images together
		// and as tall as the taller one, e.g. 16x16 and 32x20 give 48x20, with img2 drawn starting
		// at x = w1.
		BufferedImage buf = null;
		if (img1 != null && img2 != null) {	
			int w1 = img1.getWidth(null);
			int h1 = img1.getHeight(null);
			int w2 = img2.getWidth(null);
			int h2 = img2.getHeight(null);
			int hMax = 0;
			int wMax = 0;
			hMax = h1 >= h2 ? h1 : h2;
			wMax = w1 + w2; 	
			buf = new BufferedImage(wMax,hMax,BufferedImage.TYPE_INT_ARGB);	
			Graphics2D g2 =  buf.createGraphics();	
			g2.drawImage(img1,0,0,null);	
			g2.drawImage(img2,w1,0,null);
		}
		return buf;
	}
	
	public UserCellRenderer(User user, boolean usePlaceholder) {
		this();
		// The base font here is the label's own default font, not a list's font.
		font = getFont();
		initFont();
		this.usePlaceholder = usePlaceholder;
		initFromUser(user);
	}
	
	private void initFont() {
		// Keeps the font's name, size and style, adding bold only when the property asks for it.
		int style = font.getStyle();
		if (Main.rlo.getBooleanProperty("Check.UserListFontBoldStyle"))
			style |= Font.BOLD;
		setFont(new Font(font.getName(), style, font.getSize()));
	}
	
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		initFromJList(list, isSelected);
		// The list must hold User objects; the cast fails on anything else.
		initFromUser((User) value);
		return this;
	}

	protected void paintComponent(Graphics g) { 
		Graphics2D g2d = (Graphics2D)g;
		// Hints are set before super paints the text so that anti-aliasing applies to it.
		g2d.setRenderingHints(rHints);
		super.paintComponent(g);
		if (selected) {
			// Drawn after the label itself, so the half-transparent selection color tints both
			// text and icon.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g2d.setColor(selectedBackgroundColor); 
			g2d.fill(g2d.getClip()); 
		}
	}
	
	public void setTextFontAntiAlias(boolean on) { 
		if (on) 
			rHints = ANTI_ALIAS_ON; 
		else 
			rHints = ANTI_ALIAS_OFF; 
	}
	
	//////////////////////////////////////////
	// Private Methods
	//////////////////////////////////////////
	
	private void initFromJList(JList list, boolean isSelected) {
		selected = isSelected;
		
		selectedBackgroundColor = list.getSelectionBackground();
		setBackground(selected ? selectedBackgroundColor : list.getBackground());
		font = list.getFont();
		initFont();
	}
	
	private void initFromUser(User user) {
		this.user = user;
		String status = "";
		// Bit 1 chooses between the DC and AC color sets. Within each set, bit 64 outranks 16,
		// which outranks 2. For example, color 19 (bits 1, 2 and 16) gives headAdminDC and
		// "headadmin".
		if ((user.color & 1) == 1) {
			setEnabled(true);
			if ((user.color & 64) == 64) {
				setForeground(invisibleDC);
				status = "invisible";
			} else if (((user.color & 16) == 16)) {
				setForeground(headAdminDC);
				status = "headadmin";
			} else if (((user.color & 2) == 2)) {
				setForeground(coAdminDC);
				status = "coadmin";
			} else {
				setForeground(guestDC); // Normal user	    	
				status = "guest";		    	
			}
		} else {
			setEnabled(true);
			if ((user.color & 64) == 64) {
				setForeground(invisibleAC);
				status = "invisible";
			} else if (((user.color & 16) == 16)) {
				setForeground(headAdminAC);
				status = "headadmin";
			} else if (((user.color & 2) == 2)) {
				setForeground(coAdminAC);
				status = "coadmin";
			} else {
				setForeground(guestAC); // Normal user
				status = "guest";		    	
			}                   
		}		
		// With no icon file only the nick is shown, and usePlaceholder is switched off for every
		// later row.
		if (Main.iconFile == null) { 
			setText(user.nick);
			usePlaceholder = false;
		} else {
			ImageIcon statusIcon = null;
			// The == tests match because status only ever holds one of these same string literals.
			if(status == "headadmin"){
				statusIcon = (ImageIcon)Main.iconFile.getIconOrPlaceholder(191);
			}	else if(status == "coadmin"){
				statusIcon = (ImageIcon)Main.iconFile.getIconOrPlaceholder(192);
			}	else if(status == "invisible"){
				statusIcon = (ImageIcon)Main.iconFile.getIconOrPlaceholder(194);
			}	else{
				statusIcon = (ImageIcon)Main.iconFile.getIconOrPlaceholder(193);
			}
			// The ten leading spaces pad the nick inside the text, whose width setITGap then
			// measures.
			setText("          " + user.nick);
			ImageIcon userIcon = (ImageIcon)Main.iconFile.getIconOrPlaceholder(user.icon);
			ImageIcon image = new ImageIcon(append(statusIcon.getImage(),userIcon.getImage()));
			// With usePlaceholder the combined image is always set. Otherwise it is set only when
			// getIcon finds a real icon for the user.
			if (usePlaceholder) {
				setITGap();
				setIcon(image);
			} else {
				Icon icon = Main.iconFile.getIcon(user.icon);
				if (icon != null) { // in case no icon is found, the raw text will be displayed
					setITGap();
					setIcon(image);
				}
			}
		}
	}
	
	private void setITGap() {
		// The gap is negative: minus (37 plus the pixel width of the padded text). For example,
		// text 80 pixels wide gives -117, so text and icon overlap instead of sitting apart.
		setIconTextGap(-(30+7+(int)getFontMetrics(getFont()).getStringBounds(getText(), getGraphics()).getWidth()));
	}
	
	//////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////

	public void setUserListGap(int gapSize) {
		// A bottom-only border gapSize pixels high, in a darker shade of the background current at
		// call time.
		setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, gapSize, 0, getBackground().darker()));
	}

	public void setAdminActiveColor(Color newColor) {
		// Each color setter ignores null and keeps the previous color.
		if (newColor!=null) this.headAdminAC=newColor;
	}

	public void setAdminDeactiveColor(Color newColor) {
		if (newColor!=null) this.headAdminDC=newColor;
	}
	
	public void setInvisibleActiveColor(Color newColor) {
		if (newColor!=null) this.invisibleAC=newColor;
	}
	
	public void setInvisibleDeactiveColor(Color newColor) {
		if (newColor!=null) this.invisibleDC=newColor;
	}

	public void setCoAdminActiveColor(Color newColor) {
		if (newColor!=null) this.coAdminAC=newColor;
	}

	public void setCoAdminDeactiveColor(Color newColor) {
		if (newColor!=null) this.coAdminDC=newColor;
	}
	
	public void setGuestActiveColor(Color newColor) {
		if (newColor!=null) this.guestAC=newColor;
	}
	
	public void setGuestDeactiveColor(Color newColor) {
		if (newColor!=null) this.guestDC=newColor;
	}
	
	public void setUserListGapEnabled(boolean on) {
		// Enabling draws a one-pixel bottom line; disabling removes the border entirely.
		if (on)
			setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, getBackground().darker()));
		else this.setBorder(null);
	}
}
