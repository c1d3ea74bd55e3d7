/*
 * Transport modes of a route leg, switched on by BusInstruction.toString.
 */
package org.zenvevex.map.routing;

public enum BusType {
	BUS,BRT,METRO,WALK;

}
