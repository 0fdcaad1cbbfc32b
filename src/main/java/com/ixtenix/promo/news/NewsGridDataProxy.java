package com.ixtenix.promo.news;

import java.util.Date;

/**
 * Hands news state to the next grid request.
 */
public interface NewsGridDataProxy {
    /**
     * The time a news was last shown, for the next grid request.
     */
    void updateNewsTimestamp(Date lastNewsShownTime);
}
