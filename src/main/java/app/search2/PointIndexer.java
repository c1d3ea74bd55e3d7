/*
 * Keeps the search index in step with the points database. indexPoint reads one point joined with
 * its layer and its searchable metadata and passes it to addPointDocument, while deleteFromIndex
 * removes documents by their id term. Both borrow the shared writer from IndexManager and give it
 * back in finally, so the writer closes once no one holds it. addPointDocument decides which text
 * goes into which field and how strongly the document and fields are boosted, using
 * IndexManager.normalize so indexed text folds the same way as query text.
 */
package app.search2;

import android.content.Context;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.lucene.document.AbstractField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.FieldInfo.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class PointIndexer {

    
    public final Context context;
    public final Connection connection;


    public PointIndexer(Context context, Connection connection) {
        super();
        this.context = context;
        this.connection = connection;
    }


    public void indexPoint(int pointId) throws IOException, SQLException {
        // The subquery joins every metadata value whose dictionary entry has IS_SEARCH = 1 into
        // one string per point with group_concat; the left join keeps points that have none,
        // leaving search null. Points whose POINTS row has IS_TRAP = 1 are excluded, so indexPoint
        // throws for them.
        PreparedStatement preparedStatement =
                connection
                        .prepareStatement("SELECT \n"
                                + "        v.id as POINT_ID,\n"
                                + "        v.NAME,\n"
                                + "        v.TITLE,\n"
                                + "        v.DESCRIPTION,\n"
                                + "        p.v as search,\n"
                                + "        v.TYPE,\n"
                                + "        v.LAYER_ID,\n"
                                + "        v.IS_TRANSPARENT,\n"
                                + "        LAYERS.ICON,\n"
                                + "        LAYERS.TITLE as layer_title,\n"
                                + "        LAYERS.ALTER_NAME,\n"
                                + "        LAYERS.Boost AS layer_boost,\n"
                                + "        LAYERS.RELATED_TITLES,"
                                + "       st_x(V.GEOMETRY) AS x, \n"
                                + "        st_Y(V.GEOMETRY) AS y " + "  "
                                + "FROM VIEW_POINTS_DATA v  "
                                + "      JOIN LAYERS ON v.LAYER_ID = LAYERS.ID  "
                                + "      LEFT JOIN (SELECT \n                   "
                                + " point_id, \n                   "
                                + " group_concat(value) AS v \n                 "
                                + " FROM metadata \n                   "
                                + " JOIN METADATA_DIC ON METADATA.DIC_ID = METADATA_DIC.ID \n                 "
                                + " WHERE IS_SEARCH = 1  \n                 "
                                + " GROUP BY point_id      "
                                + " ) AS p "
                                + "on v.ID = p.POINT_ID "
                                + "JOIN POINTS ct ON v.ID=ct.ID "
                                + "WHERE ct.IS_TRAP!=1 and v.ID = ?");

        preparedStatement.setInt(1, pointId);
        ResultSet point = preparedStatement.executeQuery();
        // The writer is taken only after the query has run, so a SQL failure owes no release.
        IndexWriter writer = IndexManager.instance.acquireWriter(context);
        try {
            if (point.next()) {
                addPointDocument(writer,
                        point.getInt("POINT_ID"),
                        point.getString("title"),
                        point.getString("description"),
                        point.getString("search"),
                        point.getDouble("x"),
                        point.getDouble("y"),
                        point.getString("type"),
                        point.getString("icon"),
                        point.getInt("layer_id"),
                        point.getInt("IS_TRANSPARENT"),
                        point.getString("layer_title"),
                        point.getString("ALTER_NAME"),
                        point.getFloat("layer_boost"),
                        point.getString("related_titles"));
            } else {
                // A point the query does not return raises an error instead of being skipped; the
                // release in finally still runs.
                throw new IllegalStateException(" not found inserted point in db : " + pointId);
            }
        } finally {
            IndexManager.instance.release();
        }
        point.close();
    }


    public void deleteFromIndex(int pointId) throws IOException {
        // The term must equal the indexed token of the id field, which addPointDocument writes as
        // the decimal id.
        Term term = new Term("id", Integer.toString(pointId));
        IndexWriter writer = IndexManager.instance.acquireWriter(context);
        try {
            // Deletes every document with that id, including any left by repeated indexPoint
            // calls, since indexing only adds.
            writer.deleteDocuments(term);
        } finally {
            IndexManager.instance.release();
        }
    }


    /**
     * Adds documents from origin documents
     *
     * @param layer_title     is layer name of point
     * @param alter_name      is alternative name of point
     * @param point_title     is point original name
     * @param description     is point description
     * @param search_metadata is metadata of point that are searchable
     */
    public final void addPointDocument(IndexWriter writer,
            Integer id,
            String point_title,
            String description,
            String search_metadata,
            Double x,
            Double y,
            String type,
            String icon,
            Integer layer_id,
            Integer is_transparent,
            String layer_title,
            String alter_name,
            float boost, String related_titles) throws IOException {
        // Digit and slash runs are set apart with spaces so they form their own tokens, then runs
        // of spaces collapse. Example: "Street12/3" becomes "Street 12/3".
        point_title = point_title.replaceAll("([0-9۰۱۲۳۴۵۶۷۸۹/]+)",
                " $1 ").replaceAll("( )+", " ").trim();
        Document document = new Document();
        // Flag 1 marks a point document; PointSearcher reads the flag to choose how to rebuild a
        // hit.
        document.add(new Field("flag", "1", Store.YES, Index.ANALYZED));
        document.add(new Field("id", id.toString(), Store.YES, Index.ANALYZED));
        // Coordinates are stored as text for display only and cannot be searched.
        document.add(new Field("x", x.toString(), Store.YES, Index.NO));
        document.add(new Field("y", y.toString(), Store.YES, Index.NO));
        document.add(new Field("type", type, Store.YES, Index.ANALYZED));
        document.add(new Field("style", icon, Store.YES, Index.NO));
        document.add(new Field("layer_id", layer_id.toString(), Store.YES, Index.NO));
        // Stored as well as searchable; PointSearcher compares the stored value with "1".
        document.add(new Field("is_transparent", is_transparent.toString(), Store.YES,Index.ANALYZED));
        if (description != null) {
            document.add(new Field("description", description, Store.YES, Index.NO));
        }
        // Null related titles become empty, so the split yields one empty piece and the removal
        // loop changes nothing.
        if (related_titles == null) {
            related_titles = "";
        }
        // names1 collects the text for the catch-all search field, starting with the point's
        // searchable metadata.
        StringBuilder names1 = new StringBuilder();
        names1.append(search_metadata);
        // original_title keeps the spaced title before brackets and quotes are removed;
        // PointSearcher returns it as the display name.
        document.add(new Field("original_title", point_title, Store.YES, Index.NO));

        // Parentheses and double quotes become spaces before the title is indexed.
        point_title = point_title.replaceAll("[\\(\\)\"]", " ");
        String[] split = related_titles.split("[,/]");
        // the indexed title keeps related titles; only the boost check strips them
        String stripped_title = point_title;
        // Each related title, split on commas and slashes, is cut out of the copy. Example: title
        // "X Bank" with related titles "Bank" leaves "X".
        for (String title2 : split) {
            stripped_title = stripped_title.replace(title2, "").trim();
        }

        String title1 = IndexManager.normalize(stripped_title).trim();
        // For layers whose title contains this word the layer title is prefixed, so such points
        // always pass the length check below.
        if (layer_title.contains("بانک")) {
            title1 = layer_title + " " + title1;
            title1 = title1.trim();
        }
        // A remaining name longer than one character indexes the full title at the layer's boost
        // and joins the search text; otherwise the layer title stands in as the title and the
        // boost is halved. Example: boost 2 gives 1.
        if (title1.length() > 1) {
            document.add(new Field("title", point_title, Store.NO, Index.ANALYZED));
            document.setBoost(boost);
            names1.append(" ").append(title1);
        } else {
            document.add(new Field("title", layer_title, Store.NO, Index.ANALYZED));
            document.setBoost(boost / 2);
        }


        // Layer title, alternative name and description follow the title so that any of them finds
        // the point through the search field.
        names1.append(" ").append(layer_title).append(" ");

        if (alter_name != null) {
            names1.append(alter_name).append(" ");
        }
        if (description != null) {
            names1.append(description);
        }

        // Digit runs are spaced again and the whole text is folded with the same normalize that
        // executeQuery applies to query text.
        String allNames = IndexManager.normalize(names1.toString().replaceAll("([0-9۰۱۲۳۴۵۶۷۸۹/]+)", " $1 "));

        // When one of the three suffixes follows a non-space character, every occurrence of each
        // suffix is doubled, so a word written joined with its suffix also yields the suffix alone
        // as a token.
        if (allNames.matches("\\b(.*)\\S(زاده|اباد|شهر)(.*)")) {
            allNames = allNames
                    .replace("اباد", "اباد اباد")
                    .replace("شهر", "شهر شهر")
                    .replace("زاده", "زاده زاده");
        }

        AbstractField search = new Field("search", allNames, Store.NO, Index.ANALYZED);
        // DOCS_ONLY drops term frequencies and positions, so the doubled suffixes do not raise
        // scores and phrase queries cannot use this field.
        search.setIndexOptions(IndexOptions.DOCS_ONLY);
        // 0.4 weakens this catch-all field against title and layer_title matches; field and
        // document boosts multiply into the norm at indexing time.
        search.setBoost(0.4f);
        document.add(search);

        document.add(new Field("layer", layer_title, Store.YES, Index.NO));

        // Example: layer title L with alternative name A gives "L A"; a null or empty A gives just
        // L.
        String tltle = alter_name != null && alter_name.length() > 0 ? layer_title + " " + alter_name : layer_title;
        AbstractField layer_title_f = new Field("layer_title", tltle, Store.NO, Index.ANALYZED);
        layer_title_f.setIndexOptions(IndexOptions.DOCS_ONLY);
        // Boost 8 makes a match on the layer name weigh far more than one on the search field.
        layer_title_f.setBoost(8f);
        document.add(layer_title_f);

        // Applied last so it scales whichever boost was chosen above: transparent points keep a
        // fifth of it, for example 2 becomes 0.4.
        if(is_transparent == 1){
            document.setBoost(document.getBoost()*0.2f);
        }

        writer.addDocument(document);
    }
}
