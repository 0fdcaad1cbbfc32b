// Stand-in for LitePal's async update/delete (org.litepal.UpdateOrDeleteExecutor): runs it and answers on the main looper.
package org.litepal;

import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class UpdateOrDeleteExecutor {
    interface Action {
        int run();
    }

    private final Action action;

    UpdateOrDeleteExecutor(Action action) {
        this.action = action;
    }

    public void listen(final UpdateOrDeleteCallback callback) {
        LitePal.MAIN.post(new Runnable() {
            @Override
            public void run() {
                // The delete runs on the main thread here, while LitePal runs it in the
                // background.
                callback.onFinish(action.run());
            }
        });
    }
}
