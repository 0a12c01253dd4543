/*
 * Shows a server's agreement text in a scrollable confirm dialog and reports whether the user
 * accepted it. handleAgreement normalizes line breaks with convertCRLFToNewLine and a CR
 * replacement, then measures the longest line with getMaxTextLineWidth. It caps that width to a
 * third of the screen and gives the result to ArbitraryViewportSizeJTextArea as its preferred
 * viewport size before showing the dialog. The other helpers measure text by character count.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.text.BreakIterator;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import velrerix.utils.EncodingUtil;

public class AgreementInterface
{
    /**
     * Margin in pixels on every side of the agreement text.
     */
    static final int TEXT_AREA_INSET = 4;

    /**
     * Static and synchronized, so calls from different threads show one agreement dialog at a
     * time, each blocking until it is answered.
     */
    public static synchronized boolean handleAgreement(Machine machine, String agreement)
    {
        boolean agreed = false;

        ArbitraryViewportSizeJTextArea text = new ArbitraryViewportSizeJTextArea();
        text.setFont( (Font) Main.rlo.getProperty("Font.text"));
        text.setLineWrap(true);
        text.setEditable(false);
        text.setCaretPosition(0);

        String modifiedAgreement= AgreementInterface.convertCRLFToNewLine(agreement);
        // CR LF pairs become one newline first, and any lone CR left is then turned into a
        // newline, so a CR LF pair never yields two lines.
        modifiedAgreement = modifiedAgreement.replace('\r','\n');

        text.setText(modifiedAgreement);

        FontMetrics fm = text.getFontMetrics(text.getFont());

        // Pixel width of the line with the most characters, which may differ from the widest line
        // in pixels.
        int lineWidth = AgreementInterface.getMaxTextLineWidth(modifiedAgreement, fm);

        // the viewport is limited to a third of the screen width
        int maxColumnWidth = Toolkit.getDefaultToolkit().getScreenSize().width/3;

        if (lineWidth > maxColumnWidth)
            lineWidth = maxColumnWidth;

        text.setMargin(new Insets(TEXT_AREA_INSET, TEXT_AREA_INSET, TEXT_AREA_INSET, TEXT_AREA_INSET));
        // Width and height are both set to the capped line width plus 8. With a 1200-pixel-wide
        // screen the cap is 400, so a 520-pixel line gives a 408 by 408 viewport.
        text.setPreferredScrollableViewportSize(new Dimension(lineWidth + 8, lineWidth + 8 ));


        JPanel p = new JPanel(new BorderLayout());
        p.add(new JScrollPane(text), BorderLayout.CENTER);
        JLabel l = new JLabel(EncodingUtil.convert(Main.rsrcb, "confirmAgreement"), SwingConstants.CENTER);
        p.add(l,BorderLayout.SOUTH);

        int reply = JOptionPane.showConfirmDialog(machine.rli.getShell().f, p,
                    ""+EncodingUtil.convert(Main.rsrcb, "agreement")+": "+machine.getServerName(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Only an explicit Yes agrees; No or closing the dialog returns false.
        if (reply != JOptionPane.YES_OPTION)
        {
            agreed = false;
        }
        else
        {
            agreed = true;
        }
        return agreed;
    }

    /**
     * Character count of the longest line. The tokenizer skips empty lines, and empty text returns
     * 0.
     */
    static int getMaxColumnLetterCount(String text)
    {
        StringTokenizer st = new StringTokenizer(text, "\n");
        String line = null;
        int maxCount = 0, currentCount = 0;
        while (st.hasMoreTokens())
        {
            line = st.nextToken();
            currentCount = line.length();
            maxCount = (maxCount > currentCount) ? maxCount : currentCount;
        }
        return maxCount;
    }

    static int getMaxTextLineWidth(String text, FontMetrics fm)
    {
        StringTokenizer st = new StringTokenizer(text, "\n");
        String line = null;
        int maxWidth = 0;
        int maxCount = 0, currentCount = 0;
        while (st.hasMoreTokens())
        {
            line = st.nextToken();
            currentCount = line.length();

            // The strict comparison keeps the first of several equally long lines, and a line is
            // measured only when it sets a new maximum.
            if (maxCount < currentCount)
            {
                maxCount = currentCount;
                maxWidth = getLineWidth_(line, fm);
            }
        }
        return maxWidth;
    }
    private static int getLineWidth_(String line, FontMetrics fm)
    {
        return fm.stringWidth(line);
    }

    /**
     * Largest span between consecutive line-break opportunities, plus one. The boundaries 0, 3 and
     * 5 in "ab cd" give 4 and 3; the final step, where next returns -1, yields a negative count
     * that cannot raise the maximum.
     */
    static int getMaxColumnLetterCount2(String text)
    {
        BreakIterator bIterator = BreakIterator.getLineInstance();
        bIterator.setText(text);
        int maxCount = 0;
        int current = 0;
        int next = 0;
        int count = 0;
        while (next != -1)
        {
            current = bIterator.current();
            next = bIterator.next();
            count = next - current + 1;
            maxCount = (maxCount > count) ? maxCount : count;
            System.out.println("[AgreementInterface] BreakIterator line next index: " + next);
        }
        return maxCount;
    }

    static String convertCRLFToNewLine(String s)
    {
        StringBuffer sb = new StringBuffer();
        int start = 0, end = 0;
        String pattern = "\r\n";
        end = s.indexOf(pattern);

        while (end != -1)
        {
            sb.append(s.substring(start, end));
            sb.append("\n");
            // Skips both characters of the pair, so "a", CR, LF, "b" becomes "a", newline, "b";
            // text after the last pair is appended unchanged.
            start = end + 2;
            end = s.indexOf(pattern, start);
            System.out.println("[AgreementInterface] A CRLF was converted to the newline character. ");
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Text area whose preferred viewport size is whatever was last set. JScrollPane uses that size
     * in place of the one computed from rows and columns.
     */
    static class ArbitraryViewportSizeJTextArea extends JTextArea
    {

        ArbitraryViewportSizeJTextArea()
        {
            super();
        }

        Dimension viewportSize;

        void setPreferredScrollableViewportSize(Dimension newSize)
        {
            // A null argument is ignored, keeping the previous size; before any size is set, the
            // getter returns null.
            if (newSize != null) viewportSize = newSize;
        }

        public Dimension getPreferredScrollableViewportSize()
        {
            return viewportSize;
        }
    }
}
