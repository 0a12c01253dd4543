/*
 * Remembers a position and a size for each window, keyed by name, in a Hashtable. Either setter
 * creates the entry when the name is first used. The getters return null for a name that has never
 * been set.
 */
package velrerix.client;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Hashtable;

public class WindowBroker {
   int policy;
   Hashtable windows = new Hashtable();
   
   public class WindowAppearance {
      public Point topLeft = new Point(0,0);
      public Dimension size = new Dimension(0,0);

      WindowAppearance() {
      }
   }

   public WindowBroker() {
   }

   /**
    * A null name makes the Hashtable throw NullPointerException.
    */
   public void setWindowPosition(String which, Point p) {
      if (! windows.containsKey( which) ) 
         windows.put( which, new WindowAppearance());
      ((WindowAppearance) windows.get(which)).topLeft = p;
   }

   public void setWindowDimension(String which, Dimension s) {
      if (! windows.containsKey( which) ) 
         windows.put( which, new WindowAppearance());
      ((WindowAppearance) windows.get(which)).size = s;
   }

   public Point getWindowPosition(String which) {
      if (windows.containsKey(which)) 
         return ((WindowAppearance) windows.get(which)).topLeft;
      else
         return null;
   }
   
   /**
    * Returns null only for unknown names: after setWindowPosition("chat", p) alone, this returns a
    * 0 by 0 Dimension, not null.
    */
   public Dimension getWindowDimension(String which) {
      if (windows.containsKey(which)) 
         return ((WindowAppearance) windows.get(which)).size;
      else
         return null;
   }

   public void setBrokerPolicy(int pol) {
      policy = pol;
   }
}
