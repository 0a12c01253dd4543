/*
 * Shows an image that is read from a piped input stream inside a scrollable window. The superclass
 * is given the transfer details and the same stream. An ImageFromStream is then built on that
 * stream and placed in a scroll pane that fills the content pane. Closing the window also lets go
 * of the image.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.io.PipedInputStream;

import javax.swing.JScrollPane;

import velrerix.graphics.ImageFromStream;

public class ViewImageInterface extends AbstractViewInterface {

   JScrollPane scrollPane = new JScrollPane();

   ImageFromStream image;

   public ViewImageInterface(Machine hlm,
                             TransferInterface ti,
                             String fileDest,
                             String fileName,
                             long fileSize,
                             PipedInputStream directConnection) {

      super(hlm, ti, fileDest, fileName, fileSize, directConnection);

      // The image gets both the scroll pane and the stream it reads from.
      image = new ImageFromStream(scrollPane, directConnection);
      scrollPane.setViewportView(image);
      scrollPane.setHorizontalScrollBarPolicy(
         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setVerticalScrollBarPolicy(
         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      contentPane.setLayout(new BorderLayout());
      contentPane.add(scrollPane, BorderLayout.CENTER);

      // Packing before show sizes the window to the scroll pane and image that are already in
      // place.
      f.pack();
      show();
   }

   public void closeWindow() {
      // USER HAS SELECTED "CLOSE".
      super.closeWindow();
      // Runs after the superclass close: detaches the image from the viewport and drops the only
      // field reference to it.
      scrollPane.setViewportView(null);
      image = null;
   }

   public void run() {
   }
}
