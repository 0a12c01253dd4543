package velrerix.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import velrerix.graphics.Spinner;
import velrerix.hotline.HLClientAdapter;
import velrerix.hotline.HLException;
import velrerix.script.ScriptBroker;
import velrerix.script.ScriptObject;
import velrerix.script.ScriptResult;
import velrerix.script.Scriptable;
import velrerix.script.UnknownMessageException;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

/**
 * Displays the flat news and deals with the posting of it.
 *
 */
public class NewsInterface extends HLClientAdapter implements Runnable,
ActionListener, WindowListener, Scriptable, ConnectedListener
{
	/**
	 * Shared by every instance: the screen position where the next own-frame news window opens, so
	 * successive windows cascade instead of stacking.
	 */
	static int x = 0;
	static int y = 0;
	
	Container contentPane;
	JTextField find;
	Thread getter;
	JTextArea news;
	JFrame newsFrame;
	JButton reload, post, flatnews, threadednews;
	Machine rlm;
	JScrollPane scrollPane;
	Spinner spinner;
    /**
     * True when the interface is placed in a container supplied by the script broker instead of
     * its own JFrame; newsFrame is then never created.
     */
    boolean swallow; // bother with Frame or not?
	boolean getterInterrupted=false;

	/**
	 * TreeNewsInterface: Modes.
	 * @see #showTreeNewsFrame
	 */
	private static final int TREENEWS_MODE_FRONT = 0;
	private static final int TREENEWS_MODE_BACK = 1;

	TreeNewsInterface treeNews;

	static final int FLATNEWS_BORDER_MARGIN = 4;
	
    /**
     * Convenience contructor to let people instantiate and show us news.
     */
    public NewsInterface(Machine rlm)
    {
		this(rlm, false); // do try and show news yourself
    }
    
	/**
	 * Makes a frame to hold the flat news interface.
	 *
	 * @param rlm machine this window belongs to
	 * @param swallowed whether the interface is embedded instead of getting its own frame
	 */
	public NewsInterface(Machine rlm, boolean swallowed)
	{
		super();
		
	    this.rlm = rlm;
	    this.swallow = swallowed;
	    
		// find out some gui stuff from options.
		Font guiFont = (Font)Main.rlo.getProperty("Font.gui");
		
	    // Registered before the swallowed branch below, which asks the broker for the container to
	    // fill.
	    rlm.getScriptBroker().addTarget(this);
	    
		if(!swallow) {
		    newsFrame = new JFrame(EncodingUtil.convert(Main.rsrcb,"news") + ": " + rlm.getServerName());
		    contentPane = newsFrame.getContentPane();
		} else {
		    try {
                // The container to fill is taken from the first result the broker returns, not
                // from a frame.
                ScriptResult[] sr = rlm.getScriptBroker().executeScript(new ScriptObject(Scripting.SWALLOW_REQUEST, this));
                contentPane = (Container)sr[0].getUserObject();
            } catch (UnknownMessageException e) {
                e.printStackTrace();
            }
		}
		
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		JToolBar toolbar = new JToolBar();
		
		reload = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.REFRESH_ICON]));
		flatnews = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.FLATNEWS_ICON]));
		threadednews = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.THREADEDNEWS_ICON]));
		post = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.NEWS_ICON]));
		
		GraphicUtils.removeButtonMargin(reload);
		GraphicUtils.removeButtonMargin(flatnews);
		GraphicUtils.removeButtonMargin(threadednews);
		GraphicUtils.removeButtonMargin(post);
		
		find=new JTextField("",12);
		news=new JTextArea("",10,70);
		news.setMargin(new Insets(FLATNEWS_BORDER_MARGIN,FLATNEWS_BORDER_MARGIN,FLATNEWS_BORDER_MARGIN,FLATNEWS_BORDER_MARGIN));
		spinner=new Spinner(Main.rlo.getImageSet("Spinner"),100,16,16);
		JPanel spinnerPanel = new JPanel();
		scrollPane=new JScrollPane(news);
		JLabel findLabel=new JLabel(EncodingUtil.convert(Main.rsrcb,"find") + ": ");
		reload.setActionCommand("Reload");
		reload.setMnemonic('R');
		reload.setToolTipText(EncodingUtil.convert(Main.rsrcb,"tooltipReloadNews"));
		flatnews.setActionCommand("flatnews");
		flatnews.setToolTipText(EncodingUtil.convert(Main.rsrcb,"tooltipFlatNews"));
		threadednews.setActionCommand("threadednews");
		threadednews.setToolTipText(EncodingUtil.convert(Main.rsrcb,"tooltipThreadedNews"));
		find.setFont(guiFont);
		post.setActionCommand("Post");
		post.setToolTipText(EncodingUtil.convert(Main.rsrcb,"tooltipPostNews"));
		news.setLineWrap(true);
		news.setFont((Font)Main.rlo.getProperty("Font.text"));
		news.setEditable(false);
		findLabel.setFont(guiFont);

		// attach up our listeners
		reload.addActionListener(this);
		flatnews.addActionListener(this);
		threadednews.addActionListener(this);
		find.addActionListener(this);
		post.addActionListener(this);

		// arrange the components
		contentPane.setLayout(gbl);
		
		toolbar.setFloatable(false);
		spinnerPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		toolbar.add(reload);
		toolbar.addSeparator();
		toolbar.add(flatnews);
		toolbar.add(threadednews);
		toolbar.addSeparator();
		toolbar.add(post);
		toolbar.addSeparator();
		toolbar.add(findLabel);
		toolbar.add(find);
		spinnerPanel.add(spinner);
		
		// Row 0 holds the toolbar (RELATIVE, so it stops one cell short) and then the spinner,
		// which takes the rest of the row; row 1 holds the news pane, which gets all spare height.
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.gridheight = 1;
		contentPane.add(toolbar, gbc);
		
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.RELATIVE;
		contentPane.add(spinnerPanel, gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(4,4,4,3);
		contentPane.add(scrollPane, gbc);
		// Cascade placement. On a 1600x1200 screen the first window opens at (32, 720), which is
		// 2% across and 60% down. Integer division runs before the multiply, so a 1650-wide screen
		// also gives 32. Each window moves the next one half a frame width right.
		if(!swallow) {
			newsFrame.pack();
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension w = newsFrame.getSize();
			if (x==0) {
				x=d.width / 100 * 2;
				y=d.height / 100 * 60;
			}
			newsFrame.setLocation(x,y);
			x+=w.width / 2;
			// Past 60% of the screen width (less one frame width), wrap back to 2% and drop half a
			// frame height; past the bottom edge, return to 60% height.
			if(x > d.width/100*60 - w.width) {
				x=d.width / 100 * 2;
				y+=w.height / 2;
			}
			if(y > d.height-w.height) {
				y=d.height / 100 * 60;
				x+=w.width / 2;
			}
			newsFrame.addWindowListener(this);
			newsFrame.show();
		}
        
        // Listening starts last, once news and every other field exist, so server callbacks never
        // meet a half-built interface.
        rlm.getHLC().addHLClientListener(this);
	}
	/**
	 * Handles actions on buttons and finds.
	 *
	 * @param e ActionEvent to handle
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==find)
		{
			// goto next instance of find text in news
			if(!find.getText().equals(""))
			{
				String data=news.getText();
				int selectionEnd=news.getSelectionEnd();
				data=data.substring(selectionEnd);
				int firstMatch=data.toUpperCase().indexOf(find.getText().toUpperCase());
				if(firstMatch!=-1)
				{
					news.setSelectionStart(firstMatch+selectionEnd);
					news.setSelectionEnd(firstMatch+selectionEnd+find.getText().length());
				}
				else if(selectionEnd!=0)
				{
					data=news.getText();
					firstMatch=data.toUpperCase().indexOf(find.getText().toUpperCase());
					if(firstMatch!=-1)
					{
						news.setSelectionStart(firstMatch);
						news.setSelectionEnd(firstMatch+find.getText().length());
					}
				}
			}
		}
		else if (e.getActionCommand().equals("Post"))
		{
			// create a postinterface window
			new PostInterface(rlm);
		}
		else if (e.getActionCommand().equals("Reload"))
		{
			showFlatNewsFrame();
		}
		else if (e.getActionCommand().equals("flatnews"))
		{
			showFlatNewsFrame();
		}
		else if (e.getActionCommand().equals("threadednews"))
		{
            retrieveNews(false);
		}
	}
	
    /**
     * Method connected.
     * @see velrerix.client.ConnectedListener#connected(velrerix.client.ConnectedEvent)
     */
    public void connected(ConnectedEvent ce) {
        // On connect, tree news loads only if Toggle.LoadNews is set, and its window goes behind
        // the others.
        retrieveNews(true);
    }

	/**
	 * Cleanly closes the NewsInterface by halting the news getting thread.
	 */
	public void close() {
		// Stop server callbacks before teardown so nothing writes into a disposed window.
		if(rlm.getHLC() != null)rlm.getHLC().removeHLClientListener(this);
		
		synchronized(news) { // for totally accurate interrupt mechanisms
			if(!swallow) {
				newsFrame.setVisible(false);
				newsFrame.dispose();
			} else {
			    try {
                    rlm.getScriptBroker().executeScript(new ScriptObject(Scripting.UNSWALLOW_REQUEST, contentPane));
                } catch (UnknownMessageException e) {
                    e.printStackTrace();
                }
			}
		}
		
		if (getter!=null)
		{
			// shutdown the getter thread... don't come back until it's 'dead'
			getterInterrupted = true;
			getter.interrupt();
			try { getter.join(); } catch (java.lang.InterruptedException iee) {}
		}
		
		rlm.getScriptBroker().removeTarget(this);
	}

    public void displayPropertyChanged(String what, Object property) {
        if(what.equals("textfont")) {
            final Font f = (Font)property;
		    SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    news.setFont(f);
                    news.setEnabled(false);
                    // Re-setting the same text makes the area lay out its wrapped lines again with
                    // the new font. The caret then returns to the top.
                    news.setText(news.getText());
                    news.setCaretPosition(0);
                    news.setEnabled(true);
                }
            });
        } else {
		    // Any property other than "textfont" is taken as a colour change and reapplies the
		    // shared Options colours.
		    EventQueue.invokeLater(new Runnable() {
                public void run() {
                    news.setBackground(Options.commonBG);
                    news.setForeground(Options.commonFG);
                    find.setBackground(Options.commonBG);
                    find.setForeground(Options.commonFG);
                    news.repaint();
                    find.repaint();
                }
            });
        }
        
        if(! swallow)newsFrame.repaint();
    }

    /**
     * Method executeScript.
     * @see velrerix.script.Scriptable#executeScript(velrerix.script.ScriptObject)
     */
    public ScriptResult executeScript(ScriptObject s) throws UnknownMessageException {
        switch((int)s.getType()) {
        // Answers type 8 only when the script's user object is this interface's own container.
        // Every other case falls through to UnknownMessageException.
        case 8:
            if( (Container)s.getUserObject() == contentPane) {
                return new ScriptResult(this, null);
            } else {
                break;
            }
        default: break;
        }
        
        throw new UnknownMessageException();
    }

    /** Method getKnownMessages.
     * @see velrerix.script.Scriptable#getKnownMessages()
     */
    public long getKnownMessages() {
        // Matches the single message type executeScript handles.
        return 8;
    }

    /**
     * Method gotTarget.
     * @see velrerix.script.Scriptable#gotTarget(velrerix.script.ScriptBroker)
     */
    public void gotTarget(ScriptBroker sb) {}
    
	/* (non-Javadoc)
	 * @see velrerix.hotline.HLClientListener#handleNewsPost(java.lang.String)
	 */
	public void handleNewsPost(String msg) {
        // Carriage returns become newlines so the text area breaks lines. Each new post goes at
        // the top, above older news.
        final String s = msg.replace('\r','\n');
	    SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                news.insert(s,0);
                news.setColumns(80);
            }
        });
		 
        // The sound plays at once, without waiting for the queued insert.
        rlm.playAudio("receivenewspost");
	}

    /**
     * Method lostTarget.
     * @see velrerix.script.Scriptable#lostTarget(velrerix.script.ScriptBroker)
     */
    public void lostTarget(ScriptBroker sb) {}

    /**
	 * Method actually to get the news data, as run on a separate thread.
	 *
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		reload.setEnabled(false);
		spinner.start();
		try 
		{
			String newsdata=rlm.getHLC().getNews();
			// A null reply is shown as empty news.
			if(newsdata==null) {newsdata="";}
			// Checked after the fetch because getNews may block without reacting to interrupt; a
			// window closed meanwhile is not written to.
			if(getterInterrupted) throw new InterruptedException();
			if(news!=null)
			{
			    // Both updates queue on the event thread in order, so "formatting..." shows first
			    // and the real text replaces it.
			    SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        news.setText(EncodingUtil.convert(Main.rsrcb,"formatting") + "...");
                    }
                });
				final String s=newsdata.replace('\r','\n');
			    SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        news.setText(s);
                        news.setCaretPosition(0);
                    }
                });
			}
		}
		catch (final HLException hle) {
			SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    news.setText("An error occurred: " + hle.getMessage());
                }
            });
		}
		catch (final IOException ioe) {
		    SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    news.setText("An error occurred: " + ioe.toString());
                }
            });
		}
		catch (InterruptedException ie) {
			// window has been closed or something else has externally interrupted...
		}
		spinner.stop();
		reload.setEnabled(true);
	}
	/**
	 * A hook to allow you to bring the window to the front.
	 */
	public void show()
	{
	    // Only an own-frame interface has a window to show.
	    if(newsFrame != null) newsFrame.show();
	}
	/**
	 * Handles window events.
	 * 
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 * @param we WindowEvent to handle
	 */
	public void windowActivated(WindowEvent we){}
	/**
	 * Handles window events.
	 * 
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 * @param we WindowEvent to handle
	 */
	public void windowClosed(WindowEvent we){}
	/**
	 * Handles a closing window on the NewsInterface.
	 * 
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 * @param we WindowEvent to handle
	 */
	public void windowClosing(WindowEvent we)
	{
		// Only hides the window. Listeners, the getter thread and the broker target are released
		// by close().
		we.getWindow().setVisible(false);
	}
	/**
	 * Handles window events.
	 * 
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 * @param we WindowEvent to handle
	 */
	public void windowDeactivated(WindowEvent we){}
	/**
	 * Handles window events.
	 * 
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 * @param we WindowEvent to handle
	 */
	public void windowDeiconified(WindowEvent we){}
	/**
	 * Handles window events.
	 * 
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 * @param we WindowEvent to handle
	 */
	public void windowIconified(WindowEvent we){}
	/**
	 * Handles window events.
	 * 
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 * @param we WindowEvent to handle
	 */
	public void windowOpened(WindowEvent we){}
    
    // Add in external TreeNews functionality.
    
    /**
     * Loads the threaded news; on first connect only if enabled in the options,
     * and then behind the other windows.
     */
    void retrieveNews(boolean firstTime) {
        if (firstTime) {
            if (Main.rlo.getBooleanProperty("Toggle.LoadNews")) {
                versionCheckAndLoadNews(TREENEWS_MODE_BACK);
            }
        }else {
            versionCheckAndLoadNews(TREENEWS_MODE_FRONT);
        }
    }

    /**
     * Shows the threaded news frame on a low priority background thread.
     *
     */
    private void versionCheckAndLoadNews(int mode) {
        final int finaledMode = mode;
        try {
            // A new low-priority thread per request, so loading tree news yields to the interface.
            Thread thread = new Thread("TreeNewsLoadingThread") {
                public void run() {
                    showTreeNewsFrame(finaledMode);
                }
            };
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the FlatNews frame.
     */
    private void showFlatNewsFrame() {
        // Cleared before each new getter; a flag left set by an earlier close would make the new
        // fetch stop right after getNews.
        getterInterrupted = false;
        getter=new Thread(this,"NewsInterface "+rlm.getServerName());
        getter.start();
    }

    /**
     * Shows the TreeNews frame.
     * 
     * @param mode a mode like TREENEWS_MODE_FRONT, TREENEWS_MODE_BACK, ...
     */
    private void showTreeNewsFrame(int mode) {
        // One tree-news window is created on first use and reused. Its title is refreshed on every
        // call.
        if (treeNews == null) {
            treeNews = new TreeNewsInterface(rlm, rlm.getEncoding());
        }
        treeNews.setTitle(EncodingUtil.convert(Main.rsrcb,"news") + ": " + rlm.getServerName());
        treeNews.setVisible(true);
        // Mode decides only the stacking; any value other than these two leaves it as setVisible
        // left it.
        switch (mode) {
        case TREENEWS_MODE_BACK:
            treeNews.toBack();
            break;
        case TREENEWS_MODE_FRONT:
            treeNews.toFront();
            break;
        }
        treeNews.getNewsBundleList();
    }
}
