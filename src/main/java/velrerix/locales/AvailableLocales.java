/*
 * Lists the locales on offer: English, Japanese and French, in that order.
 */
package velrerix.locales;

import java.util.Locale;

public interface AvailableLocales {
   public static final Locale[]  availableLocales = {
         Locale.ENGLISH, Locale.JAPANESE, Locale.FRENCH,
      };
}
