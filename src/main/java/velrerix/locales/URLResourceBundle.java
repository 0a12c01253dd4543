/*
 * Holds one process-wide resource bundle, loaded through a class loader built from a list of URLs.
 * init must succeed before setLocale or getString are used, and setLocale reloads the bundle with
 * the same loader and base name.
 */
package velrerix.locales;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import velrerix.utils.EncodingUtil;

public class URLResourceBundle {
   private static ResourceBundle rb;
   private static String baseName;
   private static Locale locale;
   private static URLClassLoader urlClassLoader;
   private static boolean inited;
   
   private static Vector eventListener = new Vector();
   
   public static void init(String baseName, Locale locale, URL[] urlPath) throws Exception
   {
      // The previous loader is kept so that a failed load leaves the earlier loader and bundle in
      // place; rb is only reassigned once getBundle returns.
      URLClassLoader oldCL = urlClassLoader;
      try
      {
         urlClassLoader = new URLClassLoader(urlPath);
         rb = ResourceBundle.getBundle(baseName, locale, urlClassLoader);
      }
      catch (Exception e)
      {
         urlClassLoader = oldCL;
         throw e;
      }
      
      // Base name, locale and the inited flag are set only after the bundle has loaded.
      URLResourceBundle.baseName = baseName;
      URLResourceBundle.locale = locale;
      
      inited = true;
   }
   
   public static boolean wasInited()
   {
      return inited;
   }
   
   public static void setLocale(Locale locale)
   {
      // Needs a prior successful init, since it compares against the stored locale; an equal
      // locale skips the reload.
      if (!URLResourceBundle.locale.equals(locale))
      {
         rb = ResourceBundle.getBundle(baseName, locale, urlClassLoader);
         URLResourceBundle.locale = locale;
      }
   }
   
   public static String getString(String s)
   {
      return EncodingUtil.convert(rb, s);
   }
   
   public static ResourceBundle getResourceBundle()
   {
      return rb;
   }
   
   public void addURLResourceBundleChangeListener(URLResourceBundleChangeListener l)
   {
      eventListener.add(l);
   }
   
   public void removeURLResourceBundleChangeListener(URLResourceBundleChangeListener l)
   {
      eventListener.remove(l);
   }
   
   protected void fireURLResourceBundleChangedEvent()
   {
   }
}
