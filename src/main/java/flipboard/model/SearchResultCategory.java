/*
 * Holds one titled category of search answers and a more-results value.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** One category of search answers. */
public class SearchResultCategory {
    public String category;
    /**
     * Title and item list start empty, not null.
     */
    public String categoryTitle = "";
    public List<SearchResultItem> searchResultItems = new ArrayList<>();
    public String moreResult;
}
