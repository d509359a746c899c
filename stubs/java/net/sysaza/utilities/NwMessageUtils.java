// Stand-in for the sysaza platform's message lookup: formats a key of a resource bundle.
package net.sysaza.utilities;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class NwMessageUtils {

    private NwMessageUtils() {
    }

    public static String getLocalizedMessage(Locale locale, String bundle, String key, Object... args) {
        Locale use = locale == null ? Locale.ROOT : locale;
        String pattern = ResourceBundle.getBundle(bundle, use).getString(key);
        return new MessageFormat(pattern, use).format(args);
    }
}
