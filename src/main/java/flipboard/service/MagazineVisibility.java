package flipboard.service;

/** Who can see a magazine; sent to the server by its {@link #toString()} value. */
public enum MagazineVisibility {
    PUBLIC("public"),
    PRIVATE("private");

    private final String value;

    MagazineVisibility(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
