package flipboard.model;

/** The user's standing with a partner's paywall. */
public class PartnerPaywall {
    public String partnerId;
    public String status;
    public String accessLevel;
}
