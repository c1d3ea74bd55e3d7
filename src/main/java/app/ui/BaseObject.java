package app.ui;

/**
 * Base of the app.ui helper objects: the constructor calls initialize(), where a subclass sets up
 * its fields.
 */
public abstract class BaseObject
{
    public BaseObject()
    {
        // Runs before the subclass's own field initializers and constructor body.
        this.initialize();
    }

    public abstract void initialize();
}
