/*
 * Holds a login answer: the success flag, error fields, the user's ids, services, experiments and
 * paywalls.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

/** The server's answer to a login: the user, or an error. */
public class UserInfo {
    public boolean success;
    public String errormessage;
    public int errorcode;
    public String displaymessage;
    /**
     * A copy of the user can come nested inside; get() prefers it.
     */
    public UserInfo userInfo;
    public String userid;
    public String username;
    public String name;
    public List<TocSection> myServices;
    public Map<String, Object> experiments;
    public LoginDetails loginDetails;
    public List<PartnerPaywall> paywalls;

    public static class LoginDetails {
        public int error;
    }

    public UserInfo get() {
        // Falls back to this object when nothing is nested.
        return userInfo != null ? userInfo : this;
    }
}
