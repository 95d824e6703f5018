/*
 * Two magazine visibilities whose string form is the lowercase name, e.g. "public".
 */
package flipboard.service;

public enum MagazineVisibility {
    PUBLIC, PRIVATE;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.US);
    }
}
