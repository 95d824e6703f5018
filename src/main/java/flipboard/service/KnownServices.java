/*
 * Fixed list of service ids; Arrays.asList means its size can't change.
 */
package flipboard.service;

import java.util.Arrays;
import java.util.Collection;

public class KnownServices {
    public static final Collection<String> IDS = Arrays.asList("flipboard", "readlater", "photoshare", "googleplus", "youtube", "facebook", "nytimes");
}
