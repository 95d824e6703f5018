package flipboard.model;

import java.util.List;

/** A search answer: its categories in order. */
public class SearchResultStream {
    public boolean success;
    public List<SearchResultCategory> stream;
}
