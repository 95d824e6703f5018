package flipboard.model;

import java.util.List;

/** The server's answer to an ad query. */
public class FlintObject {
    public boolean success;
    public List<Ad> ads;
}
