package flipboard.service;

import flipboard.model.FeedItem;

/** Events posted on the account's change bus. */
public class AccountManager {

    public static class GroupChanged {
        public final FeedItem group;

        public GroupChanged(FeedItem group) {
            this.group = group;
        }
    }
}
