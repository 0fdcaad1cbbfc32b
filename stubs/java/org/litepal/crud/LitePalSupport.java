// Stand-in for LitePal's model base class (org.litepal.crud.LitePalSupport): save() inserts the object as a row.
package org.litepal.crud;

import android.util.Log;

public class LitePalSupport {
    public boolean save() {
        try {
            // This always inserts a new row, while LitePal's save updates a model that is already
            // saved.
            return org.litepal.LitePal.insert(this) != -1;
        } catch (Exception e) {
            Log.e("LitePal", "save failed", e);
            return false;
        }
    }
}
