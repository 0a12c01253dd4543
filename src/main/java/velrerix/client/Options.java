package velrerix.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import velrerix.macfiles.MacFile;
import velrerix.utils.AudioMixerUtils;
import velrerix.utils.ColorSamples;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;

/**
 * Holds the client settings in one map persisted with helperApps and trackers, plus static
 * look-and-feel, font, sound and image helpers shared by all shells.
 */
public class Options implements Properties {

  // constants for icons
  public static final int CHAT_ICON = 0;
  public static final int NEWS_ICON = 1;
  public static final int FILES_ICON = 2;
  public static final int MESSAGE_ICON = 3;
  public static final int STOP_ICON = 4;
  public static final int DISCONNECT_ICON = 5;
  public static final int USER_ICON = 6;
  public static final int UPLOAD_ICON = 7;
  public static final int DOWNLOAD_ICON = 8;
  public static final int REFRESH_ICON = 9;
  public static final int TRASH_ICON = 10;
  public static final int FOLDER_ICON = 11;
  public static final int FIND_ICON = 12;
  public static final int INFO_ICON = 13;
  public static final int SPACER_ICON = 14;
  public static final int NEWUSER_ICON = 15;
  public static final int OPENUSER_ICON = 16;
  public static final int FAKERED_ICON = 17;
  public static final int SETAWAY_ICON = 18;
  public static final int BLOCKDL_ICON = 19;
  public static final int VISIBILITY_ICON = 20;
  public static final int CHANGENICKICON_ICON = 21;
  public static final int BROADCAST_ICON = 22;
  public static final int FLATNEWS_ICON = 23;
  public static final int THREADEDNEWS_ICON = 24;

  public static final String DEFAULT_ENCODING_LABEL = "[ Platform default ]";

  // UI related constants and variables
  public static Color defaultFG, defaultBG, defaultSL;

  // computed object
  public static Color commonFG, commonBG;

  protected static Object[] lookAndFeelList; // holds LookAndFeel or UIManager.LookAndFeelInfo objects

  //----------------------------------------------------------------------------
  // constructor
  //----------------------------------------------------------------------------

  public Options() {
    setupToolTipManager();
    setupThemeList();
  }

  //----------------------------------------------------------------------------
  // class methods
  //----------------------------------------------------------------------------

  void setupToolTipManager() {
    toolTipManager = ToolTipManager.sharedInstance();
    // Tooltips stay up for 8 seconds and reappear with no delay. Heavyweight popups are used so
    // tooltips can show over heavyweight components.
    toolTipManager.setDismissDelay(8000);
    toolTipManager.setReshowDelay(0);
    toolTipManager.setLightWeightPopupEnabled(false);
  } // end method

  // store the L&F's available
  void setupThemeList() {
    // The list starts with the installed LookAndFeelInfo entries, and addLookAndFeel appends
    // LookAndFeel instances after them.
    lookAndFeelList = UIManager.getInstalledLookAndFeels();
  } // end method

  // font properties get reset on the next font setup
  protected static void setNullifyFontPropertiesSwitch() {
    nullifyFontPropsCheck = true;
  } // end method

  public void addTracker(String s) {
    trackers.addElement(s);
  } // end method

  protected static void addLookAndFeel(LookAndFeel laf) {
    // The list grows by one slot per added look and feel. Indexes from getLookAndFeelNameList()
    // line up with this array, so setLookAndFeelFromIndex finds the same entry.
    Object[] temp = new Object[lookAndFeelList.length + 1];
    System.arraycopy(lookAndFeelList, 0, temp, 0, lookAndFeelList.length);
    temp[temp.length - 1] = laf;
    lookAndFeelList = null;
    lookAndFeelList = temp;
  } // end method

  protected static Object[] getLookAndFeelList() { return lookAndFeelList; }

  // allows user's look and feels preferences to be preserved
  // from previous user session
  protected static String[] getLookAndFeelNameList() {
    String[] lafNameList = new String[lookAndFeelList.length];
    Object temp = null;
    for (int n = 0; n < lookAndFeelList.length; ++n) {
      temp = lookAndFeelList[n];
      // An entry of any other type leaves a null name in that slot, and a null name never matches
      // in setLookAndFeelFromName.
      if (temp instanceof LookAndFeel)
        lafNameList[n] = ((LookAndFeel)temp).getName();
      else if (temp instanceof UIManager.LookAndFeelInfo)
        lafNameList[n] = ((UIManager.LookAndFeelInfo)temp).getName();
    } // end for
    return lafNameList;
  } // end method

  // updates shell interface with one of the installed LAF
  // depending on user's preference
  protected static void setLookAndFeelFromIndex(int index) {
    // An out-of-range index is ignored without any error.
    if (index < 0 || index >= lookAndFeelList.length) return;
    Object temp = lookAndFeelList[index];
    if (temp instanceof LookAndFeel) {
      try {
        UIManager.setLookAndFeel((LookAndFeel)temp);
      } catch (Exception e) { e.printStackTrace(); }
    } // end if
    else if (temp instanceof UIManager.LookAndFeelInfo) {
      try {
        UIManager.setLookAndFeel(((UIManager.LookAndFeelInfo)temp).getClassName());
      } catch (Exception e) { e.printStackTrace(); }
    } // end else if
  } // end method

  /**
   * The default-decoration setting affects only frames and dialogs created after this call.
   */
  protected static void enableWindowDecoration(LookAndFeel lookAndFeel) {
    if (lookAndFeel.getSupportsWindowDecorations()) {
      JFrame.setDefaultLookAndFeelDecorated(true);
      JDialog.setDefaultLookAndFeelDecorated(true);
    }
  } // end method

  // installs the first LAF on the list of installed LAF
  // whose name matches the given one
  protected static void setLookAndFeelFromName(String name) {
    String[] lafNameList = getLookAndFeelNameList();
    for (int n = 0; n < lafNameList.length;++n) {
      // The name must be non-null. Only the first entry with an equal display name is installed;
      // no match leaves the current look and feel unchanged.
      if (name.equals(lafNameList[n])) {
      setLookAndFeelFromIndex(n);
        break;
      } // end if
    } // end for
  } // end method

  // pushes the font properties to the UIManager and refreshes every shell
  protected static void updateUITree() {
    // The UIManager fonts are set before the refresh is queued, so updateComponentTreeUI below
    // picks up the new values.
    putGUIFontChangeToUIManager();
    putMenusFontChangeToUIManager();
    putToolTipFontChangeToUIManager();
    EventQueue.invokeLater(
        new Runnable() {
          public void run() {
            // This runs later on the event dispatch thread and repaints every open shell with the
            // current font, gap and separator properties.
            Iterator ite = Main.getShells();
            while (ite.hasNext()) {
              Shell s = (Shell)ite.next();
              SwingUtilities.updateComponentTreeUI(s.f);
              s.displayPropertyChanged("textfont", (Font)Main.rlo.getProperty("Font.text"));
              s.displayPropertyChanged("listfont", (Font)Main.rlo.getProperty("Font.list"));
              s.displayPropertyChanged("Command_ToolBarGap", new Integer(Main.rlo.getIntegerProperty("ToolBar.GapSize")));
              s.displayPropertyChanged("ChangeUserFontAntiAlias", Main.rlo.getProperty("Check.UserListFontAntiAlias"));
              s.displayPropertyChanged("ChangeUserListSeparator", Main.rlo.getProperty("Toggle.UserListSeparator"));
            } // end while
          } // end run
        } // end inner class
    ); // end invokeLater statement
  } // end method

  protected static void putGUIFontChangeToUIManager() {
    Font fui = new FontUIResource((Font)Main.rlo.getProperty("Font.gui"));
    UIDefaults uidef = UIManager.getDefaults();
    uidef.put("CheckBox.font", fui);
    uidef.put("CheckBoxMenuItem.font", fui);
    uidef.put("TextArea.font", fui);
    uidef.put("ComboBox.font", fui);
    uidef.put("Button.font", fui);
    uidef.put("Label.font", fui);
    uidef.put("TableHeader.font", fui);
    uidef.put("TabbedPane.font", fui);
    uidef.put("TitledBorder.font", fui);
  } // end method

  protected static void putMenusFontChangeToUIManager() {
    Font fui = new FontUIResource((Font)Main.rlo.getProperty("Font.menu"));
    UIDefaults uidef = UIManager.getDefaults();
    uidef.put("Menu.font", fui);
    uidef.put("MenuBar.font", fui);
    uidef.put("MenuItem.font", fui);
  } // end method

  protected static void putToolTipFontChangeToUIManager() {
    Font fui = new FontUIResource((Font)Main.rlo.getProperty("Font.tooltip"));
    UIDefaults uidef = UIManager.getDefaults();
    uidef.put("ToolTip.font", fui);
  } // end method

  //////////////////////////////////////
  // properties implementation
  //////////////////////////////////////

  // a missing value is reported as false; a non-boolean value is rejected
  public boolean getBooleanProperty(String property) {
    Object value = properties.get(property);
    // A missing key reads as false, but a key holding a non-Boolean value throws.
    if (value == null) return false;
    if (!(value instanceof Boolean))
      throw new IllegalArgumentException(property + " is not a boolean property");
    return ((Boolean)value).booleanValue();
  } // end method

  // keeps a reference to the 'skin' L&F class
  protected static void registerSkinLFSkinClass(Class skin) {
    skinLF_Skin = skin;
  }

  //----------------------------------------------------------------------------
  // instance methods
  //----------------------------------------------------------------------------

  // looks up a scheme file by name, ignoring case
  public ColorScheme getColorScheme(String name) {
    File csPath = (File)getProperty("Path.ColorSchemes");
    String[] colorSchemes = csPath.list();
    if (colorSchemes == null)
      return null;
    // Matching ignores case, and the first matching file in directory-listing order wins. A
    // missing scheme directory gives null.
    name = name.toUpperCase();
    for (int i=0;i<colorSchemes.length;i++)
      if (name.equals(colorSchemes[i].toUpperCase()))
        return parseSchemeFile(new File(csPath, colorSchemes[i]));
    return null;
  }

  //----------------------------

  public String getHelperApp(URL u) {
    // Only the URL's own protocol may prompt the user for a helper. If that still yields nothing,
    // the "http" helper is used without asking and may also be null.
    String a = getHelperForType(u.getProtocol(), true);
    if (a == null) a = getHelperForType("http", false);
    return a;
  }

  //----------------------------

  public Image[] getImageSet(String name) {
    return (Image[])imageSets.get(name);
  }

  //----------------------------

  public int getIntegerProperty(String property) {
    Object value = properties.get(property);
    // A missing key reads as 0, but a key holding a non-Integer value throws.
    if (value == null) return 0;
    if (!(value instanceof Integer))
      throw new IllegalArgumentException(property + " is not an integer property");
    return ((Integer)value).intValue();
  } // end method

  //----------------------------

  public Object getProperty(String property) {
    return properties.get(property);
  }

  //----------------------------

  public String getStringProperty(String property) {
    Object value = properties.get(property);
    if (value == null) return null;
    // Values that are not strings, such as File or Locale, are returned through toString().
    if (!(value instanceof String))
      return value.toString();
    return (String)value;
  } // end method

  //----------------------------

  public String[] getTrackers() {
    String[] t = new String[trackers.size()];
    for (int i=0;i<trackers.size();i++)
      t[i] = (String)trackers.elementAt(i);
    return t;
  }

  //----------------------------

  public void load(File f) {
    Object loaded;
    FileInputStream is = null;
    GZIPInputStream gis;
    ObjectInputStream d;
    try {
      is = new FileInputStream(f);
      gis = new GZIPInputStream(is);
      d = new ObjectInputStream(gis);

      loaded = null;
      try {
        // Objects are read in the same order store() writes them: properties, then helperApps,
        // then trackers. Changing the order in either method breaks the other.
        loaded = d.readObject();
        if (loaded instanceof Hashtable) {
          // Older saves hold a Hashtable, so it is copied into a HashMap; anything else is cast
          // directly to HashMap.
          properties = new HashMap((Hashtable)loaded);
          DebuggerOutput.debug("Options.load: A properties Hashtable object was properly converted into a HashMap object.");
        } // end if
        else
          properties = (HashMap)loaded;
      } // end try
      catch (ClassNotFoundException xcf) {
        // An unreadable properties object leaves an empty map, and reading carries on with
        // helperApps. Any other exception stops the load, is only logged, and keeps whatever
        // fields were already assigned.
        properties = new HashMap();
      } // end catch
      // get helperApps object
      loaded = d.readObject();
      if (loaded instanceof Hashtable) {
        helperApps = new HashMap((Hashtable)loaded);
        DebuggerOutput.debug("Options.load: A helperApps Hashtable object was properly converted into a HashMap object.");
      } // end if
      else
        helperApps = (HashMap)loaded;
      loaded = null;

      // get tracker object
      trackers = (Vector)d.readObject();
      // close stream
      d.close();
    } // end try
    catch(Exception ex) {
        DebuggerOutput.stackTrace(ex);
        try { if (is != null) is.close(); } catch (IOException e) {}
    }
  }

  //----------------------------

  // plays a registered sound file on a fresh clip that closes itself when done
  public static void playAudioClip(String clipName) {
    try {
      // Each call gets its own clip, which ClipCloser closes after it stops. Any failure,
      // including an unknown clip name or no sound table loaded yet, is only logged and nothing
      // plays.
      Clip tempClip = amu.getMaxBufferClip();
      tempClip.addLineListener(new ClipCloser());
      tempClip.open(AudioSystem.getAudioInputStream((File)audioFileTable.get(clipName)));
      tempClip.start();
    } // end try
    catch (Exception e) {
      DebuggerOutput.debug("Options.playAudioClip: " + e.getMessage());
    }
  } // end method

  //----------------------------

  public void registerImageSet(String name, String[] fileNames) {
    // Null arguments are ignored. The set is loaded at once, so imageSets must already exist,
    // which setupDefaults provides.
    if (name == null || fileNames == null) return;
    imageFiles.put(name, fileNames);
    loadImageSet(name);
  }

  //----------------------------

  public void removeTracker(String s) {
    trackers.removeElement(s);
  } // end method

  //----------------------------

  public void setBooleanProperty(String property, boolean value) {
    // Values are boxed as Boolean so getBooleanProperty accepts them; a non-Boolean under the same
    // key makes that getter throw.
    properties.put(property, new Boolean(value));
  } // end method

  //----------------------------

  public void setColorScheme(String name, ColorScheme scheme) {
    File csPath = (File)getProperty("Path.ColorSchemes");
    writeSchemeFile(new File(csPath, name), scheme);
  } // end method

  //----------------------------

  public void setIntegerProperty(String property, int value) {
    properties.put(property, new Integer(value));
  } // end method

  //----------------------------

  // sets and updates the properties object
  public void setProperty(String property, Object value) {
    // removes value if second arg is null
    if (value == null)
      properties.remove(property);
    // otherwise adds the key or replaces its previous value
    else
      properties.put(property, value);
  } // end method

  //----------------------------

  public void setStringProperty(String property, String value) {
    // A null value is kept as a key mapped to null, unlike setProperty, which removes the key. The
    // getProperty() == null checks treat both cases as missing.
    properties.put(property, value);
  } // end method

  //----------------------------

  void clean() {
    // reinitialize font properties
    nullifyFontProperties();
  } // end method

  //----------------------------

  public void store(File f) throws IOException {
    FileOutputStream os;
    GZIPOutputStream gos;
    ObjectOutputStream d;
    os = new FileOutputStream(f);
    gos = new GZIPOutputStream(os);
    d = new ObjectOutputStream(gos);
    // write properties
    d.writeObject(properties);
    // write helperApps object
    d.writeObject(helperApps);
    // write trackers Vector object
    d.writeObject(trackers);
    d.flush();
    d.close();
  } // end method

  //----------------------------

  // flag sound files as readonly and set where they are found based on
  // default location or property setting
  // returns true if a sounds directory was found
  boolean determineSoundsDirectory() {
    boolean found = false;
    // The "Sounds" folder relative to the working directory is checked before Path.Sounds, and the
    // first directory found wins and is marked read-only.
    File [] d = {new File("Sounds"), (File)getProperty("Path.Sounds")};
    for (int f=0; f < d.length; f++) {
      if (d[f].isDirectory()) {
        soundsDirectory = d[f];
        soundsDirectory.setReadOnly();
        found = true;
        // Setting the index to the array length ends the loop after the first match.
        f = d.length; // get out of loop
      } // end if
    } // end for
    return found;
  } // end method

  // generate hashtable of names based on array of known audio filenames,
  // then prepare the filename filter and load the matching audio files
  void registerAudioClips() {
    if (!determineSoundsDirectory()) return;
    int snlLength = SoundNameList.SOUND_NAME_LIST.length;
    // The map holds each known sound name mapped to itself; only its keys are used, by the filter.
    audioClipTable = new HashMap(snlLength);
    for (int s=0; s < snlLength; s++)
      audioClipTable.put(SoundNameList.SOUND_NAME_LIST[s],SoundNameList.SOUND_NAME_LIST[s]);
    filenameFilter = new FilenameFilter() {
      public boolean accept(File dir, String s) {
        // Only names listed directly in the chosen sounds directory pass.
        if (!dir.equals(soundsDirectory))
          return false;
        int index;
        // A file is accepted only if it has a dot and the text before the first dot is a known
        // sound name. For example, "chat.wav" is checked as "chat"; a file with no dot is
        // rejected.
        if ((index = s.indexOf(".")) != -1) {
          s = s.substring(0, index);
          return audioClipTable.containsKey(s);
        } // end if
        return false;
      } // end method
    }; // end inner class definition

    // the following is also placed in reloadSoundFiles()
    loadAudioClips(filenameFilter);

  } // end method

  // reuses the existing filter if the clips were already registered
  void reloadSoundFiles() {
    DebuggerOutput.debug("Options: reload sound files...");
    // A filter from an earlier registration is reused; otherwise the directory search and the
    // filter are set up first.
    if (filenameFilter != null)
      loadAudioClips(filenameFilter);
    else
      registerAudioClips();
  } // end method

  //----------------------------

  void setupDefaults() {
    if (properties == null)
      properties = new HashMap();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Point topLeft = new Point(4, 64);

    // look and feel
    if (getProperty("LookAndFeel") == null) {
      String lafName = UIManager.getSystemLookAndFeelClassName();
      // Stored by its display name, which setLookAndFeelFromName matches.
      UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
      for (int n = 0; n < lafs.length; ++n)
        if (lafs[n].getClassName().equals(lafName))
          lafName = lafs[n].getName();
      setProperty("LookAndFeel", lafName);
    } // end if
    setLookAndFeelFromName(getStringProperty("LookAndFeel"));

    // get UIDefaults to retrieve original foreground and background colors
    // retrieving UI defaults should be executed only after a LAF is instated
    UIDefaults uidef = UIManager.getDefaults();

    // file encoding
    if (getProperty("encoding") != null)
      setProperty("encoding", null);
    if (getProperty("defaultEncoding") != null) {
      // checks if the encoding property set by user
      // is supported by the JRE; if not set it to platform encoding
      String encoding = getStringProperty("defaultEncoding");
      String [] encodingList = EncodingUtil.getAvailableEncodingList();
      boolean valid = false;
      for (int e = 0; e < encodingList.length; e++) {
        if (encoding.equals(encodingList[e])) {
          valid = true;
          break;
        } // end if
      } // end for
      if (!valid)
        setProperty("defaultEncoding", System.getProperty("file.encoding"));
    } // end if
    else
      setProperty ("defaultEncoding", "Shift_JIS");


    if (getProperty("locale") == null)
      setProperty("locale", Locale.getDefault());

    if (getProperty("MacFileMethod") == null) {
      String macFileMethod = "Split";
      // "Native" is preferred when MacFile supports it; otherwise "Split" is used.
      if (MacFile.isSupportedMacFileMethod("Native"))
        macFileMethod = "Native";
      setProperty("MacFileMethod", macFileMethod);
    }
    if (getProperty("BorderInsets") == null)
      setProperty("BorderInsets", new Insets(4, 4, 4, 4));
    if (getProperty("Toggle.LiveResizing") == null)
      setBooleanProperty("Toggle.LiveResizing", true);
    if (getProperty("Toggle.QueueDownloads") == null)
      setBooleanProperty("Toggle.QueueDownloads", true);
    if (getProperty("Toggle.Color") == null)
      setBooleanProperty("Toggle.Color", false);

    if (getProperty("Toggle.JoinLeave") == null)
      setBooleanProperty("Toggle.JoinLeave", true);
    if (getProperty("Toggle.Log") == null)
      setBooleanProperty("Toggle.Log", false);
    if (getProperty("Toggle.SwallowConnections") == null)
      setBooleanProperty("Toggle.SwallowConnections", true);
    if (getProperty("Toggle.RememberWindowPositions") == null)
      setBooleanProperty("Toggle.RememberWindowPositions", true);
    if (getProperty("Toggle.LoadNews") == null)
      setBooleanProperty("Toggle.LoadNews", false);
    if (getProperty("Toggle.ShowIcons") == null)
      setBooleanProperty("Toggle.ShowIcons", true);
    if (getProperty("Toggle.AutoConnectDefault") == null)
      setBooleanProperty("Toggle.AutoConnectDefault", false);
    if (getProperty("Toggle.AutoAcceptAgreementDefault") == null)
      setBooleanProperty("Toggle.AutoAcceptAgreementDefault", false);
    if (getProperty("Toggle.AutoLoadFileListDefault") == null)
      setBooleanProperty("Toggle.AutoLoadFileListDefault", true);

    if (getProperty("Toggle.ChatTimeStamp") == null)
      setBooleanProperty("Toggle.ChatTimeStamp", true);
    if (getProperty("Toggle.KeepActive") == null)
      setBooleanProperty("Toggle.KeepActive", false);
    if (getProperty("Toggle.MuteSounds") == null)
      setBooleanProperty("Toggle.MuteSounds", false);
    if (getProperty("Toggle.AutoResume") == null)
      setBooleanProperty("Toggle.AutoResume", false);

    // Colours are stored as packed ARGB ints taken from the look and feel's TextArea colours, and
    // commonFG and commonBG below are rebuilt from them.
    if (getProperty("Color.Foreground") == null)
      setIntegerProperty("Color.Foreground", ((Color)uidef.get("TextArea.foreground")).getRGB());
    if (getProperty("Color.Background") == null)
      setIntegerProperty("Color.Background", ((Color)uidef.get("TextArea.background")).getRGB());
    if (getProperty("Color.Selection") == null)
      setIntegerProperty("Color.Selection", ((Color)uidef.get("TextArea.selectionBackground")).getRGB());
    if (getProperty("Color.HeadAdminAC") == null)
      setIntegerProperty("Color.HeadAdminAC", Color.blue.getRGB());
    if (getProperty("Color.HeadAdminDC") == null)
      setIntegerProperty("Color.HeadAdminDC", ColorSamples.FAINT_BLUE.getRGB());
    if (getProperty("Color.InvisibleAC") == null)
      setIntegerProperty("Color.InvisibleAC", Color.blue.getRGB());
    if (getProperty("Color.InvisibleDC") == null)
      setIntegerProperty("Color.InvisibleDC", ColorSamples.FAINT_BLUE.getRGB());
    if (getProperty("Color.CoAdminAC") == null)
      setIntegerProperty("Color.CoAdminAC", Color.red.getRGB());
    if (getProperty("Color.CoAdminDC") == null)
      setIntegerProperty("Color.CoAdminDC", ColorSamples.FAINT_RED.getRGB());
    if (getProperty("Color.GuestAC") == null)
      setIntegerProperty("Color.GuestAC", Color.black.getRGB());
    if (getProperty("Color.GuestDC") == null)
      setIntegerProperty("Color.GuestDC", Color.gray.getRGB());

    if (getProperty("Auto.DownloadRetries") == null)
      setIntegerProperty("Auto.DownloadRetries", 3);
    if (getProperty("Auto.StallTimeout") == null)
      setIntegerProperty("Auto.StallTimeout", 180);
    if (getProperty("Auto.MaxFolderErrors") == null)
      setIntegerProperty("Auto.MaxFolderErrors", 10);

    // The old Path.Downloads value is copied into Path.Downloads.Default before it is removed
    // below. Swapping these two steps would lose a saved download folder.
    if (getProperty("Path.Downloads.Default") == null) {
      if (getProperty("Path.Downloads") != null)
        setProperty("Path.Downloads.Default", getProperty("Path.Downloads"));
      else
        setProperty("Path.Downloads.Default", new File(Main.CONFIGURATION_DIRECTORY, "Downloads"));
    }
    // get rid of the old Path.Downloads property
    if (getProperty("Path.Downloads") != null)
      setProperty("Path.Downloads", null);
    // This must run after Path.Downloads.Default is set, because it copies that value as the
    // initial last-used folder. Path.Uploads.Last does the same with Path.Uploads.Default.
    if (getProperty("Path.Downloads.Last") == null)
      setProperty("Path.Downloads.Last", (File)getProperty("Path.Downloads.Default"));
    if (getProperty("Path.Bookmarks") == null)
      setProperty("Path.Bookmarks", new File(Main.CONFIGURATION_DIRECTORY, "Bookmarks"));
    if (getProperty("Path.Uploads.Default") == null)
      setProperty("Path.Uploads.Default", new File(Main.CONFIGURATION_DIRECTORY, "Uploads"));
    if (getProperty("Path.Uploads.Last") == null)
      setProperty("Path.Uploads.Last", (File)getProperty("Path.Uploads.Default"));
    if (getProperty("Path.Uploads.Behaviour") == null)
      setProperty("Path.Uploads.Behaviour", "DefaultFolder");
    if (getProperty("Path.Downloads.Behaviour") == null)
      setProperty("Path.Downloads.Behaviour", "DefaultFolderAsk");
    if (getProperty("Path.ColorSchemes") == null)
      setProperty("Path.ColorSchemes", new File(Main.CONFIGURATION_DIRECTORY, "ColorSchemes"));
    if (getProperty("Path.Sounds") == null)
      setProperty("Path.Sounds", new File(Main.CONFIGURATION_DIRECTORY, "Sounds"));

    if (getProperty("User.IconNumber") == null)
      setIntegerProperty("User.IconNumber", 2003);
    if (getProperty("User.Nick") == null)
      setStringProperty("User.Nick", "VelreRixUser");
    if (getProperty("Tracker.Default") == null)
      setStringProperty("Tracker.Default", "tracked.group.org");

    // Both window locations share the one topLeft Point object, so changing it in place moves both
    // defaults.
    if (getProperty("WindowLocation.Tracker") == null)
      setProperty("WindowLocation.Tracker", topLeft);
    if (getProperty("WindowLocation.Bookmarks") == null)
      setProperty("WindowLocation.Bookmarks", topLeft);
    // This centres a 640x480 window. For example, a 1920x1080 screen gives (640, 300); a screen
    // smaller than 640x480 gives negative coordinates.
    if (getProperty("WindowLocation.Main") == null)
      setProperty("WindowLocation.Main", new Point((screenSize.width - 640) / 2, (screenSize.height - 480) / 2));

    if (getProperty("WindowDimension.Tracker") == null)
      setProperty("WindowDimension.Tracker", new Dimension(450, 300));
    if (getProperty("WindowDimension.Bookmarks") == null)
      setProperty("WindowDimension.Bookmarks", new Dimension(250, 300));
    if (getProperty("WindowDimension.Main") == null)
      setProperty("WindowDimension.Main", new Dimension(640, 480));

    // this is where the fonts initialization occur
    setupFontDefaults2();

    if (getProperty("ServerName") == null)
      setProperty("ServerName", "Your server name");
    if (getProperty("ServerDescription") == null)
      setProperty("ServerDescription", "What you provide");
    if (getProperty("ServerPort") == null)
      setProperty("ServerPort", "5500");
    if (getProperty("AdminNick") == null)
      setStringProperty("AdminNick", "Admin");
    if (getProperty("ServerAutoStart") == null)
      setBooleanProperty("ServerAutoStart", false);
    if (getProperty("AdminAutoConnect") == null)
      setBooleanProperty("AdminAutoConnect", false);
    if (getProperty("ServerTracker1") == null)
      setProperty("ServerTracker1", "");
    if (getProperty("ServerTracker2") == null)
      setProperty("ServerTracker2", "");
    if (getProperty("ServerTracker3") == null)
      setProperty("ServerTracker3", "");
    if (getProperty("ServerTracker4") == null)
      setProperty("ServerTracker4", "");

    // Trackers are created only when load() supplied none, seeded with Tracker.Default. Because
    // that default is set above, it is never null here.
    if (trackers == null) {
      trackers = new Vector();
      trackers.addElement(getStringProperty("Tracker.Default"));
    } // end if
    // These three maps are replaced on every call, so image sets and helper apps registered
    // earlier are discarded.
    imageSets = new HashMap();
    imageFiles = new HashMap();
    helperApps = new HashMap();

    // set up UI appearance values
    defaultFG = ((Color)uidef.get("TextArea.foreground"));
    defaultBG = ((Color)uidef.get("TextArea.background"));
    defaultSL = ((Color)uidef.get("TextArea.selectionBackground"));
    commonFG = new Color(getIntegerProperty("Color.Foreground"));
    commonBG = new Color(getIntegerProperty("Color.Background"));
    ColorChooserPanel.reflectUISettings();
    setupNickIconComboBoxModel();
  } // end method

  //----------------------------

  // fills in missing font properties from the installed LAF's UIDefaults,
  // falling back to fixed fonts when a UIDefaults key has no font
  protected void setupFontDefaults() {
    if (nullifyFontPropsCheck)
      nullifyFontProperties();

    UIDefaults uidef = UIManager.getDefaults();
    FontUIResource fontUI = null;

    // text font is used by most text areas
    if (getProperty("Font.text") == null) {
      // A look and feel without this key gets the fixed fallback font, and a console message is
      // printed.
      fontUI = (FontUIResource)uidef.getFont("TextArea.font");
      if (fontUI == null) {
        fontUI = new FontUIResource("Monospaced", Font.PLAIN, 12);
        System.out.println("[Options] The font corresponding to UIDefaults' key 'TextArea.font' was not " +
          "found!");
      } // end if
      setProperty("Font.text", fontUI);
    } // end if

    // list font is used by user lists, lists found at the preference dialog,
    // file lists found on the chat shell
    if (getProperty("Font.list") == null) {
      fontUI = (FontUIResource)uidef.getFont("List.font");
      if (fontUI == null) {
        fontUI = new FontUIResource("SansSerif", Font.PLAIN, 12);
        System.out.println("[Options] The font corresponding to UIDefaults' key 'List.font' was not " +
          "found!");
      } // end if
      setProperty("Font.list", fontUI);
    } // end if

    // the info font is dropped if present
    if (getProperty("Font.info") != null)
      setProperty("Font.info", null);

    // menu font is used by menu items
    if (getProperty("Font.menu") == null) {
      // The finally block installs the fallback font whenever the property is still null, but an
      // exception from the lookup or the cast still propagates after it.
      try {
        setProperty("Font.menu", (Font)uidef.get("Menu.font"));
      } // end try
      finally {
        if (getProperty("Font.menu") == null)
          setProperty("Font.menu", new FontUIResource("SansSerif", Font.PLAIN, 10));
      } // end finally
    } // end if

    // log font is used by the local chat log
    if (getProperty("Font.log") == null) {
      fontUI = (FontUIResource)uidef.getFont("TextArea.font");
      if (fontUI == null) {
        fontUI = new FontUIResource("Dialog", Font.PLAIN, 10);
        System.out.println("[Options] The font corresponding to UIDefaults' key 'TextArea.font' was not " +
          "found!");
      } // end if
      setProperty("Font.log", fontUI);
    } // end if

    // small font
    if (getProperty("Font.small") == null) {
      fontUI = (FontUIResource)uidef.getFont("Label.font");
      if (fontUI == null) {
        fontUI = new FontUIResource("Dialog", Font.PLAIN, 10);
        System.out.println("[Options] The font corresponding to UIDefaults' key 'Label.font' was not " +
          "found!");
      } // end if
      setProperty("Font.small", fontUI);
    } // end if

    // gui font is used by most visual interface objects: labels,
    // buttons, checkboxes
    if (getProperty("Font.gui") == null) {
      fontUI = (FontUIResource)uidef.getFont("Label.font");
      if (fontUI == null) {
        fontUI = new FontUIResource("Dialog", Font.PLAIN, 12);
        System.out.println("[Options] The font corresponding to UIDefaults' key 'Label.font' was not " +
          "found!");
      } // end if
      setProperty("Font.gui", fontUI);
    } // end if

    // tooltip font is used strictly by the various tooltips found on the GUI
    if (getProperty("Font.tooltip") == null) {
      try {
        setProperty("Font.tooltip", (Font)uidef.get("ToolTip.font"));
      } // end try
      finally {
        if (getProperty("Font.tooltip") == null)
          setProperty("Font.tooltip", new FontUIResource("SansSerif", Font.PLAIN, 10));
      } // end finally
    } // end if

    // update UIManager with reset font properties to be effective
    // application-wide
    putGUIFontChangeToUIManager();
    putMenusFontChangeToUIManager();
    putToolTipFontChangeToUIManager();
  } // end method

  //----------------------------

  private void checkSavedFontProperties(String propSuffix, String uidefKey) {
    Font f = null;
    // fill in the family and size properties only if one of them is missing
    if ((properties.get("FontFamily." + propSuffix) == null) || (properties.get("FontSize." + propSuffix) == null)) {
      if (properties.get("Font." + propSuffix) != null) {
        f = (Font)properties.get("Font." + propSuffix);
        properties.put("FontFamily." + propSuffix, f.getFamily());
        properties.put("FontSize." + propSuffix, new Integer(f.getSize()));
      } // end if
      else {
        // retrieve from UIManager defaults and create the family/size pair
        UIDefaults uidef = UIManager.getDefaults();
        // The UIDefaults key must resolve to a font here; there is no fixed fallback as there is
        // in setupFontDefaults.
        f = uidef.getFont(uidefKey);
        properties.put("FontFamily." + propSuffix, f.getFamily());
        properties.put("FontSize." + propSuffix, new Integer(f.getSize()));
      } // end else
    } // end if
    // the font property is rebuilt in any case from the family and size
    properties.put("Font." + propSuffix, new Font((String)properties.get("FontFamily." + propSuffix),
      Font.PLAIN, ((Integer)properties.get("FontSize." + propSuffix)).intValue()));
  } // end method

  //----------------------------

  // calls on checkSavedFontProperties for each font property
  protected void setupFontDefaults2() {
    // Clearing only the Font.* keys would not reset anything, since checkSavedFontProperties
    // rebuilds them from FontFamily and FontSize. That is why both sets are cleared when the
    // switch is on.
    if (nullifyFontPropsCheck)
      nullifyFontProperties();

    if (nullifyFontPropsCheck)
      nullifyFontFamilyAndSizeProperties();

    checkSavedFontProperties("text", "TextArea.font");
    checkSavedFontProperties("list", "List.font");
    checkSavedFontProperties("menu", "Menu.font");
    checkSavedFontProperties("log", "TextArea.font");
    checkSavedFontProperties("small", "Label.font");
    checkSavedFontProperties("gui", "Label.font");
    checkSavedFontProperties("tooltip", "ToolTip.font");

    // update UIManager with reset font properties to be effective
    // application-wide
    putGUIFontChangeToUIManager();
    putMenusFontChangeToUIManager();
    putToolTipFontChangeToUIManager();
  } // end method

  //----------------------------

  protected void nullifyFontProperties() {
    String [] fontPropKeys =
      { "Font.text", "Font.list", "Font.menu", "Font.log", "Font.small", "Font.gui", "Font.tooltip" };
    for (int f=0; f < fontPropKeys.length; f++)
      setProperty(fontPropKeys[f], null);
  } // end method

  //----------------------------

  // method used to reset FontFamily and FontSize properties
  protected void nullifyFontFamilyAndSizeProperties() {
    String [] propSuffixes =
      { ".text", ".list", ".menu", ".log", ".small", ".gui", ".tooltip" };
    for (int f=0; f < propSuffixes.length; f++) {
      setProperty("FontFamily"+propSuffixes[f], null);
      setProperty("FontSize"+propSuffixes[f], null);
    } // end for
  } // end method

  //----------------------------

  private void setupNickIconComboBoxModel() {
    // With no saved nicknames, the model is seeded with the current nick and icon, then two extra
    // entries built from resource bundle strings.
    nickIconComboBoxModel = new NickIconComboBoxModel(loadNicknameList(), loadIconNumberList());
    if (nickIconComboBoxModel.getSize() == 0) {
      Object [] items =
        { getStringProperty("User.Nick"), new Integer(getIntegerProperty("User.IconNumber")) };
        // The first entry is added outside the try block, so it is always present even when the
        // bundle lookups or Integer.decode fail.
        nickIconComboBoxModel.addElement(items);
      try {
        Object [] items2 =
          { getStringProperty("User.Nick") + " " + EncodingUtil.convert(getResourceBundle(), "DefaultNicknameSuffix01"),
            Integer.decode(EncodingUtil.convert(getResourceBundle(), "DefaultIconNumber01")) };
        Object [] items3 =
          { getStringProperty("User.Nick") + " " + EncodingUtil.convert(getResourceBundle(), "DefaultNicknameSuffix02"),
            Integer.decode(EncodingUtil.convert(getResourceBundle(), "DefaultIconNumber02")) };
        nickIconComboBoxModel.addElement(items2);
        nickIconComboBoxModel.addElement(items3);
      } // end try
      catch (Exception ex) {
        // the extra default entries are skipped
      } // end catch
    } // end if
  } // end method

  //----------------------------

  NickIconComboBoxModel getNickIconComboBoxModel() {
    return nickIconComboBoxModel;
  } // end method

  //----------------------------

  // retrieve from properties file and display in combo box
  private ArrayList loadNicknameList() {
    Object tempList = getProperty("User.NicknameList");
    if (tempList != null)
      return (ArrayList)tempList;
    return new ArrayList();
  } // end method

  //----------------------------

  // uses the ComboBox model to save the nickname and icon collections
  void saveNickIconModelList() {
    saveNicknameList();
    saveIconNumberList();
  } // end method

  //----------------------------

  // retrieve from NickIconComboBoxModel and save
  private void saveNicknameList() {
    setProperty("User.NicknameList", nickIconComboBoxModel.getNickList());
  } // end method

  //----------------------------

  // retrieve from properties file and display in combo box
  private ArrayList loadIconNumberList() {
    Object tempIconNumberList = getProperty("User.IconNumberList");
    if (tempIconNumberList != null)
      return (ArrayList)tempIconNumberList;
    return new ArrayList();
  } // end method

  //----------------------------

  // retrieve from NickIconComboBoxModel and save
  private void saveIconNumberList() {
    setProperty("User.IconNumberList", nickIconComboBoxModel.getIconList());
  } // end method

  //----------------------------

  public void setResourceBundle(ResourceBundle rb) {
    this.rbundle = rb;
  } // end of setResourceBundle(ResourceBundle)

  //----------------------------

  public ResourceBundle getResourceBundle() {
    return rbundle;
  } // end method

  //----------------------------

  // asks the user for a helper application if none is registered for the type
  private String getHelperForType(String type, boolean ask) {
    // The chooser appears only when no helper is registered for the type; cancelling it leaves the
    // type unregistered and returns null.
    String app = (String)helperApps.get(type);
    if (app == null && ask) {
      PRFileChooser fc = new PRFileChooser();
      fc.setDialogTitle("Select a helper app for type " + type);
      if (fc.showOpenDialog(Main.getActiveShell().f) == JFileChooser.APPROVE_OPTION) {
        File someFile = fc.getSelectedFile();
        if (someFile != null)
          helperApps.put(type, someFile.getPath());
      } // end if
    } // end if
    return (String)helperApps.get(type);
  } // end method

  //----------------------------

  private void loadAllImageSets() {
    Iterator ite = imageFiles.keySet().iterator();
    while (ite.hasNext())
      loadImageSet((String)ite.next());
  } // end method

  //-------------------------------------------------------------------------------------
  // Private class objects and variables
  //-------------------------------------------------------------------------------------

  static final String FES = ".";
  protected static final String FONT_KEY_PREFIX = "Font";
  protected static final String FONT_FAMILY_KEY_PREFIX = "FontFamily";
  protected static final String FONT_SIZE_KEY_PREFIX = "FontSize";

  static AudioMixerUtils amu;
  static Map audioFileTable;
  static Map audioClipTable;
  // placed at instance level to allow reloading of sound files
  FilenameFilter filenameFilter;
  File soundsDirectory;

  private static ToolTipManager toolTipManager;

  Map imageFiles, imageSets, properties, helperApps;
  Vector trackers;

  ResourceBundle rbundle;

  NickIconComboBoxModel nickIconComboBoxModel;

  private static Class skinLF_Skin;

  static boolean nullifyFontPropsCheck;

  //----------------------------

  // reads "part = rrggbb" lines; returns null on a read or number error
  private ColorScheme parseSchemeFile(File f) {
    // The result stays null unless the whole file is read without a number or I/O error, so a
    // partly parsed scheme is never returned.
    ColorScheme scheme = null, newScheme = new ColorScheme();
    LineNumberReader lnr = null;
    try {
      FileReader fr = new FileReader(f);
      lnr = new LineNumberReader(fr);

      String line;
      StringTokenizer st;
      while (lnr.ready()) {
        line = lnr.readLine();
        st = new StringTokenizer(line, "=");
        while (st.hasMoreTokens()) {
          String schemePart = st.nextToken().trim();
          // Each line is split on "=", giving the part name and then a hex RGB value. For example,
          // "Background = ff0000" parses to 16711680, which is red 255, green 0, blue 0. The int
          // constructor of Color always makes the colour opaque.
          Color schemeColor = new Color(Integer.parseInt(st.nextToken().trim(), 16));
          newScheme.setSchemeColor(schemePart, schemeColor);
        }
      } // end while loop
      scheme = newScheme;
    } catch (NumberFormatException e) {
    } catch (IOException e) {
    } finally {
      // The reader is closed whether parsing succeeded or not.
      try {if (lnr != null) lnr.close();} catch (IOException e) {}
    }
    return scheme;
  } // end method

  //----------------------------

  private void writeSchemeFile(File f, ColorScheme cs) {
    File csPath = (File)getProperty("Path.ColorSchemes");
    PrintWriter pw = null;
    try {
      FileWriter fw = new FileWriter(f);
      pw = new PrintWriter(fw);
      String schemePart;
      for (Enumeration e = cs.getSchemeParts(); e.hasMoreElements(); ) {
        schemePart = (String)e.nextElement();
        // getRGB packs alpha into the top byte, so an opaque colour prints as eight hex digits and
        // substring(2) drops the leading "ff". For example, Color.red gives 0xffff0000, which is
        // written as "ffff0000" and saved as "ff0000", the six-digit form that parseSchemeFile
        // reads back.
        pw.println(schemePart + " = " +
          Integer.toHexString(cs.getSchemeColor(schemePart).getRGB()).substring(2));
      } // end for
      if (pw != null) pw.close();
    } catch (IOException ex) {}
  } // end method

  //----------------------------

  protected void setupMixerAndClip() {
    amu = new AudioMixerUtils();
    amu.standbyClipInfos();
  } // end method

  //----------------------------

  // maps each matching sound file name (without extension) to its file
  void loadAudioClips(FilenameFilter filter) {
    String [] exactFilenames = soundsDirectory.list(filter);
    int fLength = -1;
    // When no file matches, the method returns early: audioFileTable keeps its previous contents
    // and the mixer is not set up again.
    if ((exactFilenames == null) || ((fLength = exactFilenames.length) == 0)) {
      new Error("sound file was not found");
      DebuggerOutput.debug("Options.loadAudioClips: sound file was not found.");
      return;
    } // end if
    int pindex = -1;
    AudioInputStream tempAIS = null;
    String tempFileName = null;
    File tempFile = null;
    // The table is rebuilt on each load. Keys are file names cut at the first dot, so two files
    // with the same base name leave only the one listed later.
    audioFileTable = new HashMap(fLength);
    for (int f=0; f < fLength; f++) {
      if ((pindex = exactFilenames[f].indexOf(".")) != -1) {
        tempFile = new File(soundsDirectory.getPath() + File.separator + exactFilenames[f]);
        tempFileName = exactFilenames[f].substring(0, pindex);
        audioFileTable.put(tempFileName, tempFile);
        DebuggerOutput.debug("Options.loadAudioClips: Loaded sound file [" + tempFileName + "/" + exactFilenames[f] + "]");
      } // end if
    } // end for
    // The mixer helper is recreated after every successful load.
    setupMixerAndClip();
  } // end method

  //----------------------------

  private void loadImageSet(String set) {
    String[] files = (String[])imageFiles.get(set);
    Image[] images = new Image[files.length];
    Toolkit tk = Toolkit.getDefaultToolkit();

    try {
      for (int i=0;i<images.length;i++) {
        // The path is resolved as a class resource. A missing image ends the process with exit
        // status 1, while an I/O error stores null for the whole set.
        URL imageURL = this.getClass().getResource(files[i]);
        if (imageURL == null) {
          DebuggerOutput.debug("Cannot load image " + files[i] +
          "; have to abort.");
          System.exit(1);
        }
        images[i] = tk.createImage((ImageProducer)imageURL.getContent());
        imageSets.put(set, images);
      }
    } catch (IOException ex) {
      DebuggerOutput.debug("loadImageSet: hmmm, error loading image set " + set + ": " + ex);
      imageSets.put(set, null);
    }
  }

  //=================================

  // closes each clip shortly after it stops playing
  private static class ClipCloser implements LineListener {

    public ClipCloser() {}

    public void update(LineEvent le) {
      if (le.getType() == LineEvent.Type.STOP) {
        try {
          // This holds the thread delivering the line event for 200 ms before the clip is closed;
          // the close then fires the CLOSE event logged below.
          Thread.sleep(200);
        } // end try
        catch (InterruptedException ie) { DebuggerOutput.debug("Options.ClipCloser: " 
          + ie.getMessage()); }
        ((Clip)le.getLine()).close();
      } // end if
      if (le.getType() == LineEvent.Type.CLOSE)
        DebuggerOutput.debug("Options.ClipCloser: The clip object was purged");
    } // end method

  } // end inner class definition

} // end class
