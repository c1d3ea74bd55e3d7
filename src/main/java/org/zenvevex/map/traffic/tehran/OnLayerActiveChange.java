/*
 * Callback that receives a layer and its new active state, and returns a boolean.
 */
package org.zenvevex.map.traffic.tehran;

public abstract class OnLayerActiveChange 
{

	public abstract boolean onStateChange(LayerInfo Layer,boolean NewState);
}
