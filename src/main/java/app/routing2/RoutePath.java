/*
 * Pairs a list of integer node ids with an integer path cost.
 */
package app.routing2;

import java.io.Serializable;
import java.util.ArrayList;

public class RoutePath implements Serializable {
    public ArrayList<Integer> nodes;
    public Integer cost;
}
