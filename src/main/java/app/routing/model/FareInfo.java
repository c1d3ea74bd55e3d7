package app.routing.model;

/**
 * One fare note of a route step: a title (e.g. the fare type) and its value.
 */
public class FareInfo {
    /**
     * Both kept as given; neither is parsed or checked for null.
     */
    public final String title;
    public final String value;

    public FareInfo(String title, String value) {
        this.title = title;
        this.value = value;
    }
}
