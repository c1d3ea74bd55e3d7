/*
 * Lets an object report whether its current state is valid.
 */
package app.ui.collection;

public interface Validatable
{
    public boolean isValid();
}
