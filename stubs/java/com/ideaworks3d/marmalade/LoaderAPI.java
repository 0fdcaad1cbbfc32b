// Stand-in for the Marmalade engine's LoaderAPI: gives the activity that hosts the game.
package com.ideaworks3d.marmalade;

public class LoaderAPI {
    public static LoaderActivity getActivity() {
        return LoaderActivity.m_Activity;
    }
}
