package velrerix.client;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

/**
 * The manual window: shows the HTML page shipped beside the classes (manual/index.html).
 * Making it shows it; show() brings it back.
 */
public class ManualInterface
{
	JFrame f;
	JEditorPane page;

	public ManualInterface()
	{
		f = new JFrame(EncodingUtil.convert(Main.rsrcb, "menuManual"));
		page = new JEditorPane();
		page.setEditable(false);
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
}
