package app.map2;

import java.util.ArrayList;
import java.util.List;

/**
 * Server-side details of a point: image ids, rating summary, the player's own rating and the first
 * comments (MapApi.getPointDetail).
 */
public class PointDetail {
    public ArrayList<Integer> images;
    public RateResult rateResult;
    public PlayerCommentAndRate playerCommentAndRate;
    public List<Comment> commentResults;

    public static class RateResult {
        /**
         * rate is a fraction; rateCount is the number of ratings behind it.
         */
        public float rate;
        public int rateCount;
    }

    public static class PlayerCommentAndRate {
        /**
         * The calling player's own rating and comment text.
         */
        public int rate;
        public String text;
    }
}
