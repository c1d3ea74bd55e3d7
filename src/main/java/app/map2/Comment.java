package app.map2;

/**
 * A user's comment and rating on a point.
 */
public class Comment {
    public int playerId;
    public String playerName;
    public String text;
    /**
     * The rating this player gave the point along with this comment.
     */
    public int rate;

    public Comment(int playerId, String playerName, String text, int rate) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.text = text;
        this.rate = rate;
    }
}
