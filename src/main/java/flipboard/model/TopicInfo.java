package flipboard.model;

/** A topic or a custom board, as offered when creating a board. */
public class TopicInfo {
    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    public String customizationType;

    public boolean isTopic() {
        return "topic".equals(feedType);
    }
}
