/*
 * Hook that LayerManager.removeLayer calls on a layer before detaching it from the map.
 */
package app.map.layer;

@Deprecated
public interface Disposable {

    void dispose();

}
