package org.zenvevex.map.routing;

import java.util.ArrayList;

import org.json.JSONException;
import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.ArrayWayOverlay;

/**
 * One routing response that may hold several alternative routes, browsed through a current index.
 */
public interface IRoutingResult {
    /**
     * get count of route results
     * 
     * @return number of available responses
     */
    int getResponseCount();

    /**
     * Draw a response to overlay
     * 
     * @param overlay Lines overlay
     * @param overlayStation Station overlay
     * @throws JSONException
     */
    void drawResponse(ArrayWayOverlay overlay, ArrayItemizedOverlay overlayStation) throws JSONException;

    /**
     * Draw a response with index to overlay
     * 
     * @param index index of response
     * @param overlay Lines overlay
     * @param overlayStation Station overlay
     * @throws JSONException
     */
    void drawResponse(int index, ArrayWayOverlay overlay, ArrayItemizedOverlay overlayStation) throws JSONException;

    /**
     * Get description of current response
     * 
     * @return current response in text format
     */
    ArrayList<IRouteInstruction> getResponseDescription() throws JSONException;

    /**
     * Get description of a response
     * 
     * @param index index of response
     * @return index of response in text format
     * @throws JSONException
     */
    ArrayList<IRouteInstruction> getResponseDescription(int index) throws JSONException;

    /**
     * Move to next response
     * 
     * @return true if move was accepted
     */
    boolean next();

    /**
     * Move to previous response
     * 
     * @return true if move was accepted
     */
    boolean prev();

    /**
     * Get current response index
     * 
     * @return index of current respose
     */
    int getIndex();
}
