package flipboard.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** Ids of the services the app knows: its own and the outside services one can sign in to. */
public class KnownServices {
    public static final Collection<String> IDS = Collections.unmodifiableList(Arrays.asList(
            "flipboard", "readlater", "photoshare", "googleplus", "youtube", "facebook"));
}
