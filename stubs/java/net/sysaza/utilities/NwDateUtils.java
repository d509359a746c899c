// Stand-in for the sysaza platform's date utilities.
package net.sysaza.utilities;

import java.time.Instant;

public class NwDateUtils {

    private NwDateUtils() {
    }

    public static String toISODateTimeNow() {
        return Instant.now().toString();
    }
}
