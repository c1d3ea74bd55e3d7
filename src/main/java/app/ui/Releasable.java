package app.ui;

/**
 * An object that holds something (e.g. a view) it can let go of before it is dropped.
 */
public interface Releasable
{
    /**
     * Lets go of what the object holds before it is dropped.
     */
    public void release();
}
