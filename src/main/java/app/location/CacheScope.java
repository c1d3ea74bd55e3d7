package app.location;

/**
 * Groups of stored preferences; PrefsStore puts the scope's name in front of each key.
 */
public enum CacheScope {
    /**
     * The constant's name becomes part of each key, so renaming one orphans every value stored
     * under it.
     */
    Database, General, Map, Navigator, RightMenu5
}
