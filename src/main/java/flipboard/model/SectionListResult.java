package flipboard.model;

import java.util.List;

/** A list of sections offered by a service (its feeds, its share targets). */
public class SectionListResult {
    public boolean success;
    public String pageKey;
    public List<TocSection> sections;
}
