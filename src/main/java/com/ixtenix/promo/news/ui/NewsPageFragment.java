package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.R;

/**
 * One page of the news pager: the creative's background image with its overlay. With auto-adjust,
 * the page works out the width the image takes at the pager's height; an image wider than the
 * pager is panoramic and is cropped to the pager.
 */
public class NewsPageFragment implements View.OnClickListener {
    private final NewsInteraction newsInteraction;
    private final NewsContext newsContext;
    private final NewsCreativeHandler creativeHandler;
    private final OnNewsController callback;
    private OnNewsPageController pageCallback;
    private boolean autoAdjustView;

    private View view;
    private ImageView backgroundView;
    private int adjustedWidth;
    private boolean panoramicView;
    private boolean shown;

    public NewsPageFragment(Activity activity, NewsInteraction newsInteraction, NewsContext newsContext,
                            NewsCreativeHandler creativeHandler, OnNewsController callback) {
        this.newsInteraction = newsInteraction;
        this.newsContext = newsContext;
        this.creativeHandler = creativeHandler;
        this.callback = callback;
    }

    public void setPageCallback(OnNewsPageController pageCallback) {
        this.pageCallback = pageCallback;
    }

    public void setAutoAdjustView(boolean autoAdjustView) {
        this.autoAdjustView = autoAdjustView;
    }

    /** Inflates the page and adds it to the container. */
    public View createView(LayoutInflater inflater, final ViewGroup container) {
        view = inflater.inflate(R.layout.news_page, container, false);
        backgroundView = view.findViewById(R.id.news_page_background);
        // Kept for the layout listener, which needs its size.
        final Bitmap background = decode(creativeHandler.getBackgroundImageData(), backgroundView);
        if (creativeHandler.shouldUseOverlayImage()) {
            decode(creativeHandler.getOverlayImageData(), view.findViewById(R.id.news_page_overlay));
        }
        view.setOnClickListener(this);
        container.addView(view);

        if (pageCallback != null) {
            // The page's size is known once it is laid out; the pager is resized after that pass.
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed at once, so only the first layout sets the width; later layouts keep
                    // it.
                    v.removeOnLayoutChangeListener(this);
                    // A zero-height layout or an image that did not decode leaves the width and
                    // panoramic flag as they were.
                    if (autoAdjustView && background != null && bottom > top) {
                        // Multiplying before dividing keeps precision. A 1200×600 image on a page
                        // 900 tall gives 1200 × 900 / 600 = 1800, panoramic next to a 1080-wide
                        // pager; an 800×1000 image gives 720, which becomes adjustedWidth.
                        int width = background.getWidth() * (bottom - top) / background.getHeight();
                        panoramicView = width > container.getWidth();
                        adjustedWidth = panoramicView ? 0 : width;
                    }
                    // Posted so the pager is resized after this layout pass, not during it.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (panoramicView) {
                                backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                pageCallback.onPanoramicCreativeSet(NewsPageFragment.this);
                            } else {
                                pageCallback.onCreativeSet(NewsPageFragment.this);
                            }
                        }
                    });
                }
            });
        }
        return view;
    }

    /** A creative that is no image is noted in the pager's creative errors. */
    private Bitmap decode(byte[] data, ImageView imageView) {
        Bitmap bitmap = UnscaledBitmapLoader.decodeByteArray(data);
        if (bitmap == null) {
            if (NewsPagerController.creativeErrors != null) {
                // The error is keyed by the creative's id.
                NewsPagerController.creativeErrors.put(creativeHandler.getCreativeData().getId(), true);
            }
            return null;
        }
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        newsInteraction.clicked(newsContext, creativeHandler);
        if (callback != null) {
            callback.onNewsCreativeClicked(newsInteraction, newsContext, creativeHandler);
        }
    }

    public boolean isViewFromObject(View v) {
        // Matched by identity, not by equality.
        return v == view;
    }

    /** The first time the page is the visible one, it counts as shown. */
    public void setUserVisibleHint(boolean visible) {
        // Reported once per page instance, however often it becomes visible again.
        if (visible && !shown) {
            shown = true;
            newsInteraction.shown(newsContext, creativeHandler);
        }
    }

    public void invalidatePanoramic() {
        panoramicView = false;
    }

    public boolean isPanoramicView() {
        return panoramicView;
    }

    /** 0 when the page keeps the pager's width. */
    public int getAdjustedWidth() {
        return adjustedWidth;
    }
}
