/*
 * Adds nothing to PointDelete and deletes points exactly the same way.
 */
package app.sync.point;

import android.content.Context;

public class PointDeleteLegacy extends PointDelete {

    public PointDeleteLegacy(Context context) {
        super(context);
    }
}
