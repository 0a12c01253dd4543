/*
 * Event carrying only its source, handed to bundle change listeners.
 */
package velrerix.locales;

import java.util.EventObject;

public class URLResourceBundleChangedEvent extends EventObject
{
   public URLResourceBundleChangedEvent(Object source)
   {
      super(source);
   }
}
