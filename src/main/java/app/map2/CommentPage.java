package app.map2;

import java.util.List;

/**
 * One page of a point's comments (MapApi.getPointComments).
 */
public class CommentPage {
    public List<Comment> comments;
    /**
     * As echoed by the server; keep asking for further pages while last is false.
     */
    public int currentPage;
    // True when no page follows this one
    public boolean last;
}
