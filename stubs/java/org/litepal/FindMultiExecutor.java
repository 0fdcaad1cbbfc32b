// Stand-in for LitePal's async find (org.litepal.FindMultiExecutor): runs the query and answers on the main looper.
package org.litepal;

import org.litepal.crud.callback.FindMultiCallback;

public class FindMultiExecutor<T> {
    private final Class<T> modelClass;
    private final String[] conditions;

    FindMultiExecutor(Class<T> modelClass, String[] conditions) {
        this.modelClass = modelClass;
        this.conditions = conditions;
    }

    public void listen(final FindMultiCallback<T> callback) {
        // Queries on the main looper; LitePal queries on a background thread.
        LitePal.MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onFinish(LitePal.find(modelClass, conditions));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
