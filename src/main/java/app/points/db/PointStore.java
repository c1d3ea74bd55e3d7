package app.points.db;

import android.content.Context;

import java.sql.Connection;

import app.data.ServiceFactory;

/**
 * Common base of the local stores that the sync job handlers write to; SyncManager hands each
 * handler the store of its action group as this type.
 */
public abstract class PointStore {
    /**
     * Used only to look up the shared connection in getConnection.
     */
    public final Context context;

    public PointStore(Context context) {
        this.context = context;
    }

    /**
     * The app's shared H2 connection; it is not closed here, since every caller uses the same one.
     */
    public final Connection getConnection() {
        return ServiceFactory.getConnection(context);
    }
}
