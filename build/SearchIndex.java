// Run by the build (pom.xml): java -cp <compile class path> build/SearchIndex.java <database> <index folder>.
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Writes the search index's documents that the app reads but never writes, from the shipped database: streets
 * (flag 0), bus lines (flag 2) and bus stations (flag 3), with the fields app.search2.PointSearcher reads. The app
 * adds the point documents (flag 1) itself with app.search2.PointIndexer once the database is unpacked.
 */
public class SearchIndex {

    public static void main(String[] args) throws Exception {
        // CREATE discards any index already in the folder, so every build writes it from scratch
        // and leaves no stale documents.
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36, new PersianAnalyzer(Version.LUCENE_36))
                .setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        // args[0] is the H2 database path and args[1] the index folder; closing the writer at the
        // end of this block commits the index.
        try (Connection db = DriverManager.getConnection("jdbc:h2:" + args[0]);
             IndexWriter index = new IndexWriter(FSDirectory.open(new File(args[1])), config)) {
            // ST_PointOnSurface gives a point that lies on the road itself. The LEFT JOIN keeps
            // roads outside every zone. A road point inside several zones yields one row, and so
            // one document, per zone.
            ResultSet r = db.createStatement().executeQuery("SELECT r.id, r.title, r.type, r.level, m.name AS zone, "
                    + "ST_X(ST_PointOnSurface(r.GEOMETRY)) AS x, ST_Y(ST_PointOnSurface(r.GEOMETRY)) AS y FROM roads r "
                    + "LEFT JOIN MAHALAT m ON ST_Contains(m.GEOMETRY, ST_PointOnSurface(r.GEOMETRY)) ORDER BY r.id");
            while (r.next()) {
                // The zone goes into the search text so that a query naming the zone also finds
                // the street.
                Document d = document("0", r.getString("title"), r.getString("title") + " " + r.getString("zone"));
                stored(d, "id", r.getString("id"), "type", r.getString("type"), "level", r.getString("level"),
                        "zone", r.getString("zone"), "x", r.getString("x"), "y", r.getString("y"));
                index.addDocument(d);
            }
            r = db.createStatement().executeQuery("SELECT id, line_number, title FROM BUS_LINES ORDER BY id");
            while (r.next()) {
                // Only the searched text gets the cleaned number: "12.0" becomes "12" and "12.50"
                // becomes "12.5". toPlainString turns the "1E+2" that 100 strips to back into
                // "100".
                String number = new BigDecimal(r.getString("line_number")).stripTrailingZeros().toPlainString();
                Document d = document("2", r.getString("title"), "خط " + number + " " + r.getString("title"));
                stored(d, "id", r.getString("id"), "line_number", r.getString("line_number"), "type", "bus");
                index.addDocument(d);
            }
            r = db.createStatement().executeQuery("SELECT id, title, lines, ST_X(GEOMETRY) AS x, ST_Y(GEOMETRY) AS y "
                    + "FROM BUS_STATIONS ORDER BY id");
            while (r.next()) {
                // Stations are also found by the lines that stop there.
                Document d = document("3", r.getString("title"), r.getString("title") + " " + r.getString("lines"));
                stored(d, "id", r.getString("id"), "lines", r.getString("lines"), "type", "busstations",
                        "x", r.getString("x"), "y", r.getString("y"));
                index.addDocument(d);
            }
        }
    }

    /** A document of the given flag: its title shown as found (original_title) and the texts a query matches. */
    static Document document(String flag, String title, String search) {
        Document d = new Document();
        // Stored so the searcher can read back which kind of document it found.
        d.add(new Field("flag", flag, Store.YES, Index.ANALYZED));
        // original_title is returned for display and is never matched. "title" below is matched
        // and never returned.
        d.add(new Field("original_title", title, Store.YES, Index.NO));
        d.add(new Field("title", title, Store.NO, Index.ANALYZED));
        d.add(new Field("search", search, Store.NO, Index.ANALYZED));
        return d;
    }

    /** Stored, not searched: name, value, name, value... (null values left out). */
    static void stored(Document d, String... nameValues) {
        // Names and values alternate, so the array must have an even length. A null column value
        // adds no field at all.
        for (int i = 0; i < nameValues.length; i += 2)
            if (nameValues[i + 1] != null)
                d.add(new Field(nameValues[i], nameValues[i + 1], Store.YES, Index.NO));
    }
}
