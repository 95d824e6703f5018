package flipboard.service;

import flipboard.model.FeedItem;

/** Events posted on the account's change bus. */
public class AccountManager {

    /** The user hid a group of items. */
    public static class GroupChanged {
        public final FeedItem group;

        public GroupChanged(FeedItem group) {
            this.group = group;
        }
    }
}
