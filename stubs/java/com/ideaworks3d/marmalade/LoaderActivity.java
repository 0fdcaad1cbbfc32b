// Stand-in for the Marmalade engine's LoaderActivity: the Activity that hosts the native game and shows its surface.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class LoaderActivity extends Activity {
    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
        View gameView = new View(this);
        gameView.setBackgroundColor(0xFF2E5E3A);
        setContentView(gameView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_Activity == this) {
            m_Activity = null;
        }
    }
}
