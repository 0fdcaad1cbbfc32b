package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

/**
 * Told by a page when its creative is set, as a plain or as a panoramic (wider than the pager) one.
 */
public interface OnNewsPageController {
    /**
     * Called from a post after the page's first layout, at most once per page.
     */
    void onCreativeSet(NewsPageFragment page);

    void onPanoramicCreativeSet(NewsPageFragment page);
}
