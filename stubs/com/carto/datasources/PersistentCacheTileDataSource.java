// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

public class PersistentCacheTileDataSource extends CacheTileDataSource {
    private final String databasePath;

    public PersistentCacheTileDataSource(TileDataSource dataSource, String databasePath) {
        // Nothing is stored in databasePath here, while the SDK keeps cached tiles in that file.
        super(dataSource, 50 * 1024 * 1024);
        this.databasePath = databasePath;
    }
}
