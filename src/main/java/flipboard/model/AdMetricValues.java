package flipboard.model;

/** The metric urls of an ad item. */
public class AdMetricValues {
    public String share;
}
