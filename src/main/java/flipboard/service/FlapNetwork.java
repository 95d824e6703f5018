/*
 * Declares the backend's calls as Retrofit GET requests that each return an RxJava Observable of a
 * Gson-parsed answer, together with the classes those answers parse into. Most answer classes
 * extend Result, so callers check success, errorcode and errormessage before using the payload;
 * ContentGuideGroup and Notification are only nested parts of other answers. A List parameter
 * becomes the same query name repeated once per element. The paths are relative, so they resolve
 * against whatever base URL the Retrofit instance was built with.
 */
package flipboard.service;

import java.util.List;

import flipboard.model.SearchResultStream;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The backend's JSON calls, made through Retrofit. Reached as {@code FlapClient.network}, {@code .api}
 * and {@code .getService()}. Each call also carries the signed-in user's id (added by FlapClient).
 */
public interface FlapNetwork {

    /**
     * The answer parses straight into UserInfo rather than a Result subclass.
     */
    @GET("v1/flipboard/loginWithToken")
    Observable<UserInfo> loginServiceWithToken(@Query("service") String service, @Query("access_token") String token, @Query("token_secret") String secret);

    /**
     * Callers such as FlapClient.refreshUserState turn success == false into an error before the
     * lists are used.
     */
    @GET("v1/flipboard/userState")
    Observable<UserState> getUserState();

    /**
     * Each argument becomes one query parameter; a null argument is left out of the URL, as
     * Retrofit omits null query values.
     */
    @GET("v1/flipboard/addSection")
    Observable<SectionResult> addSection(@Query("sectionid") String remoteid, @Query("title") String title, @Query("imageURL") String imageUrl, @Query("feedType") String feedType);

    /** Puts the user's sections in this order (remote ids, the cover included). */
    @GET("v1/flipboard/moveSection")
    Observable<Result> moveSection(@Query("sectionid") List<String> remoteids);

    /** Unfollows a section. */
    @GET("v1/flipboard/removeSection")
    Observable<Result> removeSection(@Query("sectionid") String remoteid);

    /**
     * The categories are fixed in the path's own query; the two-argument overload below takes them
     * from the caller instead.
     */
    @GET("v1/social/sectionSearch?nostream=true&categories=medium2")
    Observable<SearchResultStream> sectionSearch(@Query("q") String query);

    /**
     * Retrofit appends q and categories after the fixed nostream=true, e.g.
     * v1/social/sectionSearch?nostream=true&q=cats&categories=autosuggest.
     */
    @GET("v1/social/sectionSearch?nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String query, @Query("categories") String categories);

    @GET("v1/social/shortenSection")
    Observable<ShortUrlResult> shortenSection(@Query("sectionid") String remoteid, @Query("title") String title, @Query("imageURL") String imageUrl);

    /**
     * Each topic id is sent as its own topicid parameter, so topicIds [a, b] gives
     * topicid=a&topicid=b.
     */
    @GET("v1/curator/createBoard")
    Observable<SectionResult> createBoard(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("topicid") List<String> topicIds);

    /**
     * Keys and values go out in list order as repeated key and value parameters, so the i-th key
     * is paired with the i-th value only by position.
     */
    @GET("v1/curator/editMagazine")
    Observable<SectionResult> editMagazine(@Query("target") String remoteid, @Query("key") List<String> keys, @Query("value") List<String> values);

    @GET("v1/content/guide")
    Observable<ContentGuide> getContentGuide(@Query("sectionid") String remoteid);

    /**
     * The favorites calls all take count, the number of favorites the answer should list.
     */
    @GET("v1/social/favorites")
    Observable<FavoritesResult> getFavorites(@Query("count") int count);

    @GET("v1/social/addFavorite")
    Observable<FavoritesResult> addFavorite(@Query("count") int count, @Query("sectionid") String remoteid, @Query("title") String title, @Query("imageURL") String imageUrl);

    @GET("v1/social/removeFavorites")
    Observable<FavoritesResult> removeFavorites(@Query("count") int count, @Query("sectionid") List<String> remoteids);

    /**
     * Indices are positions in the favorites list.
     */
    @GET("v1/social/moveFavorite")
    Observable<FavoritesResult> moveFavorite(@Query("count") int count, @Query("from") int fromIndex, @Query("to") int toIndex);

    @GET("v1/social/notifications")
    Observable<NotificationsResult> getNotifications();

    @GET("v1/social/markNotificationsRead")
    Observable<NotificationsResult> markNotificationsRead(@Query("id") List<String> ids);

    @GET("v1/static/services")
    Observable<ServicesResult> getServices();

    /**
     * A null pageKey or limit is left out of the query; SectionFetcher passes null pageKey to ask
     * for the top of the feed.
     */
    @GET("v1/sections/feed")
    Observable<FeedResult> getFeed(@Query("sectionid") String remoteid, @Query("pageKey") String pageKey, @Query("limit") Integer limit);

    @GET("v1/social/flipInto")
    Observable<Result> flipInto(@Query("target") String magazineId, @Query("url") String url, @Query("title") String title, @Query("sectionid") String sectionId);

    /**
     * The answer's blocked flag gives the state after the toggle.
     */
    @GET("v1/social/toggleBlockUser")
    Observable<BlockResult> toggleBlockUser(@Query("blockuserid") String userid);

    @GET("v1/social/reportUser")
    Observable<Result> reportUser(@Query("reportuserid") String userid, @Query("username") String username, @Query("sectionid") String sectionId);

    @GET("v1/curator/acceptInvite")
    Observable<Result> acceptInvite(@Query("sectionid") String sectionId, @Query("token") String token);

    @GET("v1/boards/topics")
    Observable<TopicsResult> getTopics();

    @GET("v1/curator/updateBoard")
    Observable<SectionResult> updateBoard(@Query("sectionid") String boardId, @Query("topicid") List<String> topicIds);

    @GET("v1/curator/createMagazine")
    Observable<SectionResult> createMagazine(@Query("title") String title, @Query("description") String description);

    class TopicsResult extends Result {
        public List<flipboard.model.TopicInfo> topics;
    }

    /** Fields every answer has. */
    class Result {
        /**
         * FlapClient.checked and SectionFetcher turn false here into an IOException carrying
         * errormessage.
         */
        public boolean success;
        /**
         * Compared with values such as FlapClient.ERROR_DUPLICATE_BOARD to tell one failure from
         * another.
         */
        public int errorcode;
        public String errormessage;
    }

    class UserState extends Result {
        public UserInfo userInfo;
        public List<TocSection> sections;
        public List<TocSection> magazines;
        public List<TocSection> favorites;
        public int lastUpdatedSequenceId;
        public long syncToken;
    }

    class SectionResult extends Result {
        public TocSection board;
        public TocSection section;
    }

    class BlockResult extends Result {
        public boolean blocked;
    }

    class ShortUrlResult extends Result {
        /**
         * The short link itself; FlapClient caches it by section id.
         */
        public String result;
    }

    class ContentGuide extends Result {
        public List<ContentGuideGroup> groups;
    }

    /**
     * Not a Result; it only appears inside ContentGuide.groups.
     */
    class ContentGuideGroup {
        public String groupid;
        public String title;
        public List<TocSection> sections;
    }

    class FavoritesResult extends Result {
        public int lastUpdatedSequenceId;
        public List<TocSection> favorites;
    }

    class NotificationsResult extends Result {
        public int unreadCount;
        public List<Notification> items;
    }

    class Notification {
        public String id;
        public String type;
        public String text;
        public String sectionid;
        public String imageURL;
        public long dateCreated;
        public boolean read;
    }

    class ServicesResult extends Result {
        public List<flipboard.model.ConfigService> services;
    }

    class FeedResult extends Result {
        public TocSection section;
        public List<flipboard.model.FeedItem> items;
        /**
         * Key for the next page; SectionFetcher copies it into Section.pageKey, and fetchMore does
         * nothing once it is null.
         */
        public String pageKey;
    }
}
