/*
 * Returns the default locale's language code, such as "en" or "nl".
 */
package nl.valnoren.igrow.helpers;

import java.util.Locale;

public class LocaleHelper {

    public static String getLanguageCode() {
        Locale current = Locale.getDefault();
        return current.getLanguage();
    }

}
