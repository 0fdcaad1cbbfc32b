package com.ixtenix.promo.news;

/**
 * The owner of the news screen: told when the screen closes and when a creative is clicked.
 */
public interface OnNewsController {
    void onNewsClosed(boolean isManual);

    /**
     * NewsPageFragment calls it after its own interaction's clicked().
     */
    void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler creativeHandler);
}
