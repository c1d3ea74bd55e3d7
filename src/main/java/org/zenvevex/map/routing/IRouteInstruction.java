/*
 * A route step rendered as display text through toString, plus an integer image value.
 */
package org.zenvevex.map.routing;

public interface IRouteInstruction {
    @Override
    String toString();

    int getImage();
}
