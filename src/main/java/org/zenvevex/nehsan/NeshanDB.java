/*
 * Holds a handle to a native object built from a database object, two reflected fields and a byte
 * array, and asks native code for a JDBC Connection on that handle; the native library loads when
 * the class is initialized.
 */
package org.zenvevex.nehsan;

import java.lang.reflect.Field;
import java.sql.Connection;

public class NeshanDB {

    static {
        System.loadLibrary("neshan");
    }

    // Handle to the native database object
    public final long internalReference;

    public NeshanDB(Object db, Field function, Field key, byte[] data) {
        this.internalReference = init(db, function, key, data);
    }

    private native long init(Object db, Field function, Field key, byte[] data);

    private native Connection newConnection(long internalReference);

    public Connection getConnection() {
        return newConnection(internalReference);
    }

}
