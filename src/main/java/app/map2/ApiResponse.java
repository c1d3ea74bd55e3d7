package app.map2;

import java.util.ArrayList;

/**
 * Reply of the where-is token registration: the players who follow the user and those the user
 * follows (WhereIsActivity shows them; the other caller only checks the HTTP status).
 */
public class ApiResponse {
    /**
     * Both lists start empty rather than null until a reply fills them.
     */
    public ArrayList<Player> followers = new ArrayList<>();
    public ArrayList<Player> followings = new ArrayList<>();
}
