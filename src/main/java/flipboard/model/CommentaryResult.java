package flipboard.model;

import java.util.List;
import java.util.Map;

/** Comments and likes of items, one entry per item id. */
public class CommentaryResult {
    public boolean success;
    public List<Map<String, Object>> items;
}
