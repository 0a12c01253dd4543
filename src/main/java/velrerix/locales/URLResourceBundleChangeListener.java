/*
 * Callback for objects told when the URL-based resource bundle changes.
 */
package velrerix.locales;

import java.util.EventListener;

public interface URLResourceBundleChangeListener extends EventListener
{     
   public void urlResourceBundleChanged(URLResourceBundleChangedEvent evt);
}
