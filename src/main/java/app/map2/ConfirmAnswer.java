package app.map2;

/**
 * A user's answer to a where-is request: share once, refuse, or share always.
 */
public enum ConfirmAnswer {
    /**
     * Sent by constant name as the status field of WhereApi.updateStatus.
     */
    Accept, Reject, Always
}
