package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

/**
 * Told which page is the primary (visible) one once its creative is set.
 */
public interface OnNewsViewController {
    void onPrimaryPage(NewsPageFragment currentPage);
}
