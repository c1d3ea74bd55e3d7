/*
 * Provides one shared H2 database unpacked from a bundled asset zip. The constructor builds the
 * connection wrapper first. Then, when the .mv.db file is missing or the stored version is below
 * the current one, it unpacks the zip, records the version, indexes points for search and loads
 * the first page. initDatabase finds this class's path and name fields by reflection and passes
 * them, with a key, to the wrapper that every getConnection call goes through.
 */
package app.data;

import android.content.Context;

import app.constants.MapConfig;
import app.location.CacheScope;
import app.map.FileUtils;
import app.map.PrefsStore;
import app.points.PointLoader;
import app.search2.IndexManager;
import app.search2.PointIndexer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;

import org.h2.Driver;
import org.zenvevex.nehsan.NeshanDB;

public class DatabaseHelper {
    public static DatabaseHelper instance;
    public final String databaseName;
    public final String databasePath;
    public final Context context;
    public NeshanDB database;

    public DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;

        if (databaseVersion < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + databaseVersion);
        } else if (databaseName == null) {
            throw new IllegalArgumentException("Database name cannot be null");
        } else {
            //get database directory path in your apps data directory
            databasePath = context.getApplicationInfo().dataDir + "/databases";
            // initDatabase recognises the path and name fields by their current values, so both
            // must be assigned before this call.
            initDatabase();

            if (!(new File(databasePath + "/" + databaseName + ".mv.db")).exists() || isDatabaseOutdated()) {
                try {
                    FileUtils.extractAssetZip(context, "tehranV2.zip", context.getApplicationInfo().dataDir + "/databases");
                    // The version is stored before indexing, so an indexing failure, which
                    // indexPoints only prints, does not cause another unpack on the next launch.
                    PrefsStore.getInstance(context).putInt2(CacheScope.Database, "databaseVersion", 1001);
                    indexPoints();

                    PointLoader.loadPage(context, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }
    }

    /**
     * The search index unpacked beside the database holds its streets, bus lines and stations; the
     * points are added to it here.
     */
    public final void indexPoints() {
        try (Connection connection = getConnection()) {
            PointIndexer indexer = new PointIndexer(context, connection);
            ResultSet points = connection.createStatement().executeQuery("SELECT id FROM points WHERE is_trap = 0");
            // The writer is taken only after the query succeeds, and the finally releases it even
            // if indexing a point throws.
            IndexManager.instance.acquireWriter(context);
            try {
                while (points.next())
                    indexer.indexPoint(points.getInt("id"));
            } finally {
                IndexManager.instance.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored version defaults to 0: on a fresh install 1001 > 0 returns true, and once a
     * rebuild has stored 1001, 1001 > 1001 returns false.
     */
    public final boolean isDatabaseOutdated() {
        int currentVersion = 1001;
        int installedVersion = PrefsStore.getInstance(context).getInt(CacheScope.Database,"databaseVersion",0);
        return currentVersion > installedVersion;
    }


    /**
     * Makes one recovery attempt: if the first getConnection throws, the zip is unpacked again and
     * the version rewritten, and a failure of the second getConnection reaches the caller.
     */
    public synchronized Connection openConnection() {
        try {
            return getConnection();
        } catch (Exception e) {
            try {
                FileUtils.extractAssetZip(context, "tehranV2.zip", context.getApplicationInfo().dataDir + "/databases");
                PrefsStore.getInstance(context).putInt2(CacheScope.Database, "databaseVersion", 1001);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            e.printStackTrace();
        }

        return getConnection();
    }


    public final void initDatabase() {
        Field dbPathField = null;
        Field dbNameField = null;
        Field[] fields = DatabaseHelper.class.getDeclaredFields();

        // find the fields holding the database path and name by their values
        for (Field f : fields) {
            try {
                f.setAccessible(true);
                Object o = f.get(this);
                // Matching is by reference, so only fields holding these exact String objects are
                // found.
                if (o == databasePath) {
                    dbPathField = f;
                } else if (o == databaseName) {
                    dbNameField = f;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (dbPathField == null || dbNameField == null) {
            throw new IllegalArgumentException("can not found DB Information");
        } else {
            // Instantiating the H2 Driver loads its class, which registers it with DriverManager,
            // before the wrapper is built.
            Driver driver = new Driver();
            driver.getMajorVersion();
            database = new NeshanDB(this, dbPathField, dbNameField, MapConfig.keyBytes);

        }
    }

    public final synchronized Connection getConnection() {
        return database.getConnection();
    }

    /**
     * Synchronized so concurrent first calls build one helper; the arguments of any later call are
     * ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String databaseName, int databaseVersion) {
        if (instance == null) {
            instance = new DatabaseHelper(context, databaseName, databaseVersion);
        }

        return instance;
    }
}
