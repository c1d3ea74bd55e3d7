package app.map2;

/**
 * Kinds of traffic event shown on the event layers; the name is stored as the element's "Type"
 * metadata and read back with valueOf.
 */
public enum EventType {
    /**
     * Names are stored and read back with valueOf, so renaming a constant breaks elements already
     * stored.
     */
    Accident,
    RoadBuildingOperations,
    ConstructionOperations,
    DrillingOperations,
    Parade,
    ReligiousBoards,
    WayBlocked,
    Warning,
    SpacialEventRed,
    SpacialEventGreen,
    SpacialEventOrange,
    SpacialEventPurple
}
