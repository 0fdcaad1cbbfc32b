// Stand-in for the channel SDK plugin's page tracking class: records the pages, sends nothing.
package com.evlato.sdk.track;

public class TrackGA {
    private static String sPage;

    public static void onPageStart(android.content.Context context, String page) {
        sPage = page;
    }

    public static void onPageEnd() {
        sPage = null;
    }
}
