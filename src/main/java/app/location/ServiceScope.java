/*
 * Names four scope values: internal, any, plugin and none.
 */
package app.location;

public enum ServiceScope {
    internal, any, plugin, none
}
