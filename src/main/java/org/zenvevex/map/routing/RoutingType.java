/*
 * Kind of route to compute, passed to IRouteView.route: bus or car.
 */
package org.zenvevex.map.routing;

public enum RoutingType {
    BUS,
    CAR
}
