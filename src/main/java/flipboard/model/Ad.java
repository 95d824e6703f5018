package flipboard.model;

/** An ad carried by a feed item. */
public class Ad {
    public String ad_id;
    public String impressionValue;
}
