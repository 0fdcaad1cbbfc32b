// Stand-in for LitePal's callback of an async find (org.litepal.crud.callback.FindMultiCallback).
package org.litepal.crud.callback;

import java.util.List;

public interface FindMultiCallback<T> {
    void onFinish(List<T> list);
}
