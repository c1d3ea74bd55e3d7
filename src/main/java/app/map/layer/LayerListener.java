/*
 * Declares a callback pair for start and stop events; it is marked deprecated.
 */
package app.map.layer;

@Deprecated
public interface LayerListener {
    void onStart();

    void onStop();

}
