package app.map2;

/**
 * One metadata row of a realtime layer point: key, display name and value.
 */
public class DetailItem {
    /**
     * key is for lookups in code; name is the label shown beside value.
     */
    public String key;
    public String name;
    public String value;

    public DetailItem(String key, String name, String value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
