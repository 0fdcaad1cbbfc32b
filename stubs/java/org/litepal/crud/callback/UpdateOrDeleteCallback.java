// Stand-in for LitePal's callback of an async update or delete (org.litepal.crud.callback.UpdateOrDeleteCallback).
package org.litepal.crud.callback;

public interface UpdateOrDeleteCallback {
    void onFinish(int rowsAffected);
}
