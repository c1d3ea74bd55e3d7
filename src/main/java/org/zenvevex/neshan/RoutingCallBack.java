package org.zenvevex.neshan;

/**
 * Callback signalling whether a route request ended with a usable result.
 */
public abstract class RoutingCallBack {

    /**
     *  call when route finish
     * @param success
     * success: if route successfully finished
     */
    public abstract void onRouteFinish(boolean success);
}
