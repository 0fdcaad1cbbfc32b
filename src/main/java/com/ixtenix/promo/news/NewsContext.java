package com.ixtenix.promo.news;

/**
 * One news: its data and the preparer of its creatives.
 */
public class NewsContext {
    /**
     * Both are set once. NewsManager compares contexts by reference, so each instance stands for
     * one news.
     */
    private final NewsData data;
    private final NewsPreparer preparer;

    public NewsContext(NewsData data, NewsPreparer preparer) {
        this.data = data;
        this.preparer = preparer;
    }

    public NewsData getData() {
        return data;
    }

    public NewsPreparer getPreparer() {
        return preparer;
    }
}
