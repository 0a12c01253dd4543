/*
 * Builds a non-floating toolbar of icon-only buttons that act on one user through the connection
 * held by the Machine. The constructor creates, styles, labels and wires all ten buttons, then
 * adds them in a fixed order. The last five are added only for newer servers. Every button reports
 * to actionPerformed, which picks the request to send by the button's action command. The gap
 * between buttons is kept by a StrutPlanter that is created last and is later read or changed
 * through getGap and setGap.
 */
package velrerix.client;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.StrutPlanter;
import velrerix.utils.ToolBarGapSupport;

/**
 * Shows the toolbar for the single user passed in; every request it sends is addressed to that
 * user's sock.
 */
class UserToolBar extends JToolBar implements ActionListener, ToolBarGapSupport {
   JButton reload;
   JButton info;
   JButton priv;
   JButton msg;
   JButton kick;
   JButton fakered;
   JButton changenickicon;
   JButton setaway;
   JButton blockdl;
   JButton visibility;
   User user;
   /**
    * Used for both the server version check and the requests sent on each click.
    */
   Machine rlm;

   // Keeps the gap between the toolbar buttons.
   private StrutPlanter strutPlanter;

   UserToolBar(Machine rlm, User user) {
      this.rlm = rlm;
      this.user = user;

      GridBagConstraints gbc = new GridBagConstraints();
      // Each button shows only an icon, taken from the "FunctionIcons" image set at the index
      // given by its Options constant, and has empty text.
      reload =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.REFRESH_ICON]));
      info =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.INFO_ICON]));
      msg =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.MESSAGE_ICON]));
      priv =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.CHAT_ICON]));
      kick =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.DISCONNECT_ICON]));
      fakered =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.FAKERED_ICON]));
      changenickicon =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.CHANGENICKICON_ICON]));
      setaway =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.SETAWAY_ICON]));
      blockdl =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.BLOCKDL_ICON]));
      visibility =
         new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.VISIBILITY_ICON]));

      GraphicUtils.removeButtonMargin(reload);
      GraphicUtils.removeButtonMargin(info);
      GraphicUtils.removeButtonMargin(msg);
      GraphicUtils.removeButtonMargin(priv);
      GraphicUtils.removeButtonMargin(kick);
      GraphicUtils.removeButtonMargin(fakered);
      GraphicUtils.removeButtonMargin(changenickicon);
      GraphicUtils.removeButtonMargin(setaway);
      GraphicUtils.removeButtonMargin(blockdl);
      GraphicUtils.removeButtonMargin(visibility);

      // These strings are the only way actionPerformed tells the buttons apart, so each one must
      // match its branch there character for character, including the lower-case
      // "Activatechangenickicon".
      reload.setActionCommand("ActivateReload");
      info.setActionCommand("ActivateInfo");
      priv.setActionCommand("ActivatePrivChat");
      msg.setActionCommand("ActivateMessage");
      kick.setActionCommand("ActivateKick");
      fakered.setActionCommand("ActivateFakered");
      changenickicon.setActionCommand("Activatechangenickicon");
      setaway.setActionCommand("ActivateSetaway");
      blockdl.setActionCommand("ActivateBlockdl");
      visibility.setActionCommand("ActivateVisibility");

      // Tooltip texts are looked up by key in Main.rsrcb and passed through EncodingUtil.convert
      // before use.
      reload.setToolTipText(
         EncodingUtil.convert(Main.rsrcb, "tooltipReloadView"));
      priv.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipPriv"));
      info.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipInfo"));
      msg.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipMsg"));
      kick.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipKick"));
      fakered.setToolTipText(
         EncodingUtil.convert(Main.rsrcb, "tooltipfakered"));
      changenickicon.setToolTipText(
         EncodingUtil.convert(Main.rsrcb, "tooltipchangenickicon"));
      setaway.setToolTipText(
         EncodingUtil.convert(Main.rsrcb, "tooltipsetaway"));
      blockdl.setToolTipText(
         EncodingUtil.convert(Main.rsrcb, "tooltipblockdl"));
      visibility.setToolTipText(
         EncodingUtil.convert(Main.rsrcb, "tooltipvisibility"));

      // All ten buttons share this one listener, so a new button needs both an action command and
      // a matching branch in actionPerformed.
      reload.addActionListener(this);
      info.addActionListener(this);
      priv.addActionListener(this);
      msg.addActionListener(this);
      kick.addActionListener(this);
      fakered.addActionListener(this);
      changenickicon.addActionListener(this);
      setaway.addActionListener(this);
      blockdl.addActionListener(this);
      visibility.addActionListener(this);

      // Stops the user from dragging the toolbar out into its own window.
      setFloatable(false);
      // The order of these add calls is the order of the buttons on screen.
      add(reload);
      add(info);
      add(msg);
      add(priv);
      add(kick);
      // On a server whose reported version is below 0xC4, the last five buttons are still built
      // and wired but never added, so they cannot be clicked.
      if (rlm.getHLC().getServerVersion() >= 0xC4) {
         add(fakered);
         add(changenickicon);
         add(setaway);
         add(blockdl);
         add(visibility);
      }

      // The initial gap comes from the "ToolBar.GapSize" integer property, and later changes go
      // through setGap.
      strutPlanter = new StrutPlanter(this,
         Main.rlo.getIntegerProperty("ToolBar.GapSize"));
   }

   /**
    * Runs on every button click and compares the action command with each known string in turn, so
    * the first match wins.
    */
   public void actionPerformed(ActionEvent e) {
      try {
         if (e.getActionCommand().equals("ActivatePrivChat")) {
            rlm.getHLC().requestPrivateChatCreate(user.sock);
         } else if (e.getActionCommand().equals("ActivateInfo")) {
            new UserInfoInterface(rlm, user);
         } else if (e.getActionCommand().equals("Activatechangenickicon")) {
              	// Opens a new ChangeNickIconTransmit for this user, in the same way as the info
              	// and message branches.
              	new ChangeNickIconTransmit(rlm,user);
         } else if (e.getActionCommand().equals("ActivateMessage")) {
            new MessageTransmit(rlm, user);
         } else if (e.getActionCommand().equals("ActivateFakered")) {
            rlm.getHLC().requestUserFakered(user.sock);
         } else if (e.getActionCommand().equals("ActivateSetaway")) {
            rlm.getHLC().requestUserSetaway(user.sock);
         } else if (e.getActionCommand().equals("ActivateBlockdl")) {
            rlm.getHLC().requestUserBlockdl(user.sock);
         } else if (e.getActionCommand().equals("ActivateVisibility")) {
            rlm.getHLC().requestUserVisibility(user.sock);
         } else if (e.getActionCommand().equals("ActivateKick")) {
            // Holding Shift while clicking the kick button sends a kick-ban instead of a plain
            // kick.
            if ( (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
               rlm.getHLC().requestUserKickBan(user.sock);
            } else {
               rlm.getHLC().requestUserKick(user.sock);
            }
         }
      } catch (IOException ex) {
         // A failed request is only logged, so the click leaves no other visible trace and the
         // toolbar stays usable.
         DebuggerOutput.stackTrace(ex);
      }
   }

   /**
    * Sets the gap between each toolbar button. If the size is negative nothing
    * happens.
    * @param size the new gap size
    */
   public void setGap(int size) {
      // Negative sizes are ignored, so after setGap(-3) getGap still returns the previous size.
      if (size >= 0)
         strutPlanter.setNewGapSize(size);
   }

   /**
    * Returns the current gap size between each button as an integer.
    * @return the gap size
    */
   public int getGap() {
      return strutPlanter.getGapSize();
   }

}
