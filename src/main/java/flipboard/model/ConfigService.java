/*
 * Holds one service's login settings from the server's list: how and where to authenticate, the
 * key for the user name, the subsection method name and the login page's tablet sizes per
 * orientation.
 */
package flipboard.model;

/** One outside service's login configuration, from the server's service list. */
public class ConfigService {
    public String id;
    public String name;
    public String authenticationMode;
    public String authenticationEndPoint;
    public String authenticationUserNameKey;
    public String subsectionMethodName;
    /**
     * Login page sizes on a tablet, one width and height for each orientation.
     */
    public int loginPageTabletPortraitWidth;
    public int loginPageTabletPortraitHeight;
    public int loginPageTabletLandscapeWidth;
    public int loginPageTabletLandscapeHeight;

    public String getName() {
        return name;
    }
}
