/*
 * Answers text searches over the shared index. executeQuery turns the user's text into a
 * query-parser string over the title, layer_title, search and othername fields, optionally limited
 * to a set of flag values, and runs it on a reader opened from IndexManager's writer; searchPoints
 * maps each hit to a GamePoint through toPoint. The flag stored in each document selects how it is
 * rebuilt: points, streets or zones, bus lines and bus stations each read their own stored fields.
 * Each writer acquisition is paired with a release in finally.
 */
package app.search2;

import android.content.Context;

import com.carto.core.MapPos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.map.StringUtils;
import transit.overlay.GamePoint;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

public class PointSearcher {

    public final Context context;

    public PointSearcher(Context context) {
        super();
        this.context = context;
    }


    public List<GamePoint> search(String text, ArrayList<Integer> filter)
            throws IOException, ParseException {
        // Caps a search at the 1000 best hits.
        return searchPoints(text, 1000, filter);
    }

    public ArrayList<GamePoint> searchPoints(final String text, final int maxLen, ArrayList<Integer> filter)
            throws IOException, ParseException {
        ArrayList<GamePoint> result = new ArrayList<GamePoint>();
        // This outer hold keeps the count above zero, so the writer stays open between
        // executeQuery and the per-hit lookups, which each acquire and release it again.
        IndexManager.instance.acquireWriter(context);
        try {
            TopDocs search = executeQuery(text, maxLen, filter);
            ScoreDoc[] scoreDocs = search.scoreDocs;
            for (ScoreDoc item : scoreDocs) {
                try {
                    // Each hit opens its own reader through toPoint. A hit that throws is skipped,
                    // while a null from toPoint for an unmatched flag is still added.
                    result.add(toPoint(item));
                } catch (Exception ex) {
                    String msg = "error trying to getPoint: " + ex.getMessage();
                }
            }
        } catch (BooleanQuery.TooManyClauses e) {
            // A query that expands into more clauses than BooleanQuery allows fails inside
            // executeQuery, so the list comes back empty.
            e.printStackTrace();
        } finally {

            IndexManager.instance.release();
        }
        return result;
    }

    public final TopDocs executeQuery(final String text, final int maxLen, ArrayList<Integer> filter)
            throws IOException, ParseException {
        IndexWriter writer;
        // The text is folded like indexed text, and slashes become dots.
        String actual = IndexManager.normalize(text).replace("/", ".");
        String names = "";
        // Holds when the text contains one of the three suffixes and does not begin with one; a
        // space is put before each suffix and every resulting word is made required. Example: a
        // word W joined with suffix S gives " +W +S".
        if (actual.matches("\\b(?!زاده|اباد|شهر)(.*)( *)(زاده|اباد|شهر)(.*)")) {
            String boostedName = actual
                    .replace("اباد", " اباد")
                    .replace("شهر", " شهر")
                    .replace("زاده", " زاده");

            String names1[] = boostedName.split(" ");
            StringBuilder b = new StringBuilder();
            for (String name : names1) {
                b.append(" +").append(name);
            }
            names = b.toString();
        }
        // Every space-separated word becomes required: "a b" gives "( +a +b)".
        String names2[] = actual.split(" ");
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (String name : names2) {
            builder.append(" +").append(name);
        }
        builder.append(")");
        // The whole text is tried as a title phrase, and the required words are tried against
        // title, layer_title boosted 10, search and othername; the clauses are joined with OR.
        String qtext = String.format
                ("title:\"%1$s\" OR title:%2$s OR layer_title:(%2$s)^10 OR search:%2$s OR othername:%2$s",
                        actual, builder.toString());
        // The split-suffix form, when built, adds a title clause boosted 5.
        if (names.length() > 1)
            qtext += " OR title:(" + names + ")^5";

        String filters = "";
        // A non-empty filter wraps the query as "(flags) AND (...)", keeping only documents with
        // those flag values. Example: filter [1, 3] gives "(flag:1 OR flag:3)".
        if (!filter.isEmpty()) {
            StringBuilder filterBuilder = new StringBuilder();
            for (int f : filter) {
                if (filter.indexOf(f) == 0)
                    filterBuilder.append("(");
                else filterBuilder.append(" OR ");
                filterBuilder.append("flag:").append(f);
                if (filter.indexOf(f) == filter.size() - 1)
                    filterBuilder.append(")");
            }
            filters = filterBuilder.toString();
            qtext = filters + " AND (" + qtext + ")";
        }

        PersianAnalyzer analyzer = new PersianAnalyzer(Version.LUCENE_36);
        QueryParser parser = new QueryParser(Version.LUCENE_36, "title", analyzer);
        // The scoring boolean rewrite keeps a score for each expanded term and can throw
        // BooleanQuery.TooManyClauses, which searchPoints catches.
        parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
        IndexReader reader = null;
        writer = IndexManager.instance.acquireWriter(context);
        try {
            // A reader opened from the writer sees its uncommitted additions, and true applies
            // pending deletes, so points just indexed or deleted are reflected without a commit.
            reader = IndexReader.open(writer, true);
            IndexSearcher searcher = new IndexSearcher(reader);
            Query query = parser.parse(qtext);
            String message = "doSearch: " + query.toString();
            // Returns at most maxLen hits, highest scores first.
            return searcher.search(query, maxLen);
        } finally {
            // The nested finally releases the writer even if closing the reader throws.
            try {
                if (reader != null) reader.close();
            } finally {
                IndexManager.instance.release();
            }
        }
    }

    public final GamePoint toPoint(ScoreDoc doc) throws IOException {
        Document d;
        IndexWriter writer;
        IndexReader reader = null;
        writer = IndexManager.instance.acquireWriter(context);
        try {
            reader = IndexReader.open(writer, true);
            IndexSearcher searcher = new IndexSearcher(reader);
            d = searcher.doc(doc.doc);
        } finally {
            try {
                if (reader != null) reader.close();
            } finally {
                IndexManager.instance.release();
            }
        }

        MapPos pos = null;
        // Missing or malformed coordinates leave pos null instead of failing the hit.
        try {
            double x = Double.parseDouble(d.get("x"));
            double y = Double.parseDouble(d.get("y"));
            pos = new MapPos(x, y);
        } catch (Exception ignore) { }

        String name = d.get("original_title");

        GamePoint point = null;
        // Flag 1 documents come from PointIndexer; one whose type is busstations matches no branch
        // and yields null. The stored type becomes the icon and the description becomes the
        // point's type text.
        if (d.get("flag").equals("1") && !d.get("type").toLowerCase().equals("busstations")) { //points
            int id = Integer.parseInt(d.get("id"));
            String icon = d.get("type");
            String type = d.get("description");
            point = new GamePoint(id, pos, name, type, icon, "");
            point.setLayerId(Integer.parseInt(d.get("layer_id")));
            point.setLayerName(d.get("layer"));
            // Only the stored value "1" sets the flag, the same documents whose boost the indexer
            // cut.
            point.setEmphasized("1".equals(d.get("is_transparent")));
            point.setScore(doc.score);
        } else if (d.get("flag").equals("0")) { //streets/zones
            int id = Integer.parseInt(d.get("id"));
            int zone_type = Integer.parseInt(d.get("type"));
            int level = Integer.parseInt(d.get("level"));
            String zone = d.get("zone");
            String region = d.get("REGION");
            String des;
            // Both region and zone give the combined label; a region alone, other than "0", gives
            // the region label; a zone alone gives the zone label; otherwise des is the empty or
            // null zone.
            if (StringUtils.isNotEmpty(zone) && StringUtils.isNotEmpty(region)) {
                des = String.format("منطقه %s - محله %s", region, zone);
            } else if (StringUtils.isNotEmpty(region) && !region.equals("0")) {
                des = "منطقه " + region;
            } else if (StringUtils.isNotEmpty(zone)) {
                des = "محله " + zone;
            } else {
                des = zone;
            }
            // Point Type
            String type = this.getZoneType(zone_type);
            // Example: zone type 1 gives type and icon highway; 4 gives alley with a street icon;
            // -1 gives area with an alley icon.
            String icon = this.getRoadType(zone_type);

            point = new GamePoint(id, pos, name, des, type, icon);
            // The stored level becomes the point's scale.
            point.setScale(level);
            point.setVisible(false);
            point.setSelected(true);
            point.setScore(doc.score);
        } else if (d.get("flag").equals("2")) { //bus lines
            String type = d.get("type");
            String line_number = d.get("line_number").replace(" ", "").replace("خط", "");
            String line_text = line_number;
            // A number ending in ".0" loses it for display, while the raw form is kept as the
            // description. Example: "12.0" shows as "12".
            if (line_number.indexOf(".0") == line_number.length() - 2) {
                line_text = line_number.replace(".0", "");
            }
            String id = d.get("id");
            int lineId = StringUtils.toIntId(id);
            String des = "شماره خط : " + line_text;
            String information = StringUtils.toIdName(id);
            String icon = "bus";
            // Bus lines carry no position; the int id and the information text both come from the
            // stored id string.
            point = new GamePoint(lineId, null, name, des, icon, icon, information);
            point.setHidden(true);
            point.setDescription(line_number);
        } else if (d.get("flag").equals("3")) { //bus stations
            int id = Integer.parseInt(d.get("id"));
            String type = d.get("type");
            String lines = d.get("lines");
            // Stations get a labelled name and list their lines in the description.
            point = new GamePoint(id, pos, "ایستگاه " + name, "خط ها : " + lines, "busstations", "busstations");
            point.setHighlighted(true);
        }

        if (point != null) {
            // Every rebuilt result gets weight -1; a null from an unmatched flag is returned as
            // is.
            point.setWeight(-1);
        }
        return point;
    }

    /**
     * Codes 0, 1, 2, 4 and -1 have names; any other code, 3 included, is a street.
     */
    public final String getZoneType(int zoneType) {
        switch (zoneType) {
            case 0:
                return "square";

            case 1:
                return "highway";

            case 2:
                return "boulevard";

            case -1:
                return "area";

            case 4:
                return "alley";

            default:
                return "street";
        }
    }


    /**
     * Codes 0 to 2 share the highway icon, -1 gets the alley icon, and all others street.
     */
    public final String getRoadType(int zoneTyep) {
        switch (zoneTyep) {
            case 0:
            case 1:
            case 2:
                return "highway";
            case -1:
                return "alley";
            default:
                return "street";
        }
    }
}
