package velrerix.client;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

/**
 * The manual window: shows the HTML page shipped beside the classes (manual/index.html) and
 * follows its links. Making it shows it; show() brings it back.
 */
public class ManualInterface implements HyperlinkListener
{
	JFrame f;
	JEditorPane page;

	public ManualInterface()
	{
		f = new JFrame(EncodingUtil.convert(Main.rsrcb, "menuManual"));
		page = new JEditorPane();
		page.setEditable(false);
		page.addHyperlinkListener(this);
		try
		{
			page.setPage(Main.class.getResource("manual/index.html"));
		}
		catch (IOException e)
		{
			DebuggerOutput.stackTrace(e);
			page.setText(e.toString());
		}
		JScrollPane sp = new JScrollPane(page);
		sp.setPreferredSize(new Dimension(560, 480));
		f.getContentPane().add(sp);
		f.pack();
		GraphicUtils.setLocationToCenterOfScreen(f);
		show();
	}

	public void show()
	{
		f.setVisible(true);
		f.toFront();
	}

	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			try
			{
				page.setPage(e.getURL());
			}
			catch (IOException ex)
			{
				DebuggerOutput.stackTrace(ex);
			}
		}
	}
}
