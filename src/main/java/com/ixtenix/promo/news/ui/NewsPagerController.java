/*
 * Shows a news overlay inside an activity and drives it until it closes. The constructor reads the
 * current news context and its creative handlers, then builds either a looping swipeable pager
 * with a radio-button indicator or a single video player, adds close and arrow controls, and
 * reports the opening to the interaction object. Clicks and touches on the controls route through
 * onClick and onTouch. Closing reports video progress, detaches the layout from the activity's
 * placeholder, and notifies both the interaction and the callback. onPrimaryPage resizes the pager
 * and scales the controls for each page, and onPause and onResume pass lifecycle events on to the
 * video.
 */
package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsVideoController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPagerAdapter;

import java.util.HashMap;
import java.util.List;

public class NewsPagerController implements View.OnClickListener, View.OnTouchListener, OnNewsViewController {

    /**
     * Static, so it is shared by every instance and by any code that reads it through the class;
     * each construction replaces it with a fresh empty map, discarding entries from an earlier
     * overlay.
     */
    public static HashMap<String, Boolean> creativeErrors;
    /**
     * Taken from the context's preparer in the constructor; when it is null or empty, the overlay
     * is removed and none of the view setup runs.
     */
    private List<NewsCreativeHandler> creativeHandlers;

    private Activity activity;
    private OnNewsController callback;

    private NewsViewPagerAdapter newsViewPagerAdapter;
    private View newsPagerLayout;
    private View newsPagerContainer;
    private NewsViewPager viewPager;

    private ImageView imageClose;
    private ImageView imageArrowLeft;
    private ImageView imageArrowRight;
    private RadioButton[] arrayRadioButton;
    private Animation scaleInAnimation;

    private NewsInteraction newsInteraction;
    private NewsContext newsContext;

    /**
     * landscapeMark is a resource flag; landscapeSpecialMode is true only when that flag is set
     * and the news data is not in landscape mode, and it changes touch handling, arrow visibility
     * and page resizing.
     */
    private boolean landscapeMark;
    private boolean landscapeSpecialMode;
    /**
     * Gate for handleVideoClick, cleared for 300 ms after each accepted click so rapid taps report
     * only once.
     */
    private boolean videoClickEnabled;

    /**
     * These video fields are assigned only by initializeVideo, so in pager mode they stay null;
     * closeNewsPager, onPause and onResume check videoView for null for that reason.
     */
    private NewsVideoView videoView;
    private ImageView videoSound;
    private ImageView videoViewBg;
    private NewsCreativeHandler videoCreativeHandler;

    /**
     * Setup order matters: the context must be read before its handlers, and the pager must exist
     * before the navigation controls, which may disable swiping on it. With no handlers, only
     * removeView runs, and opened is never reported.
     */
    public NewsPagerController(Activity activity, OnNewsController callback, View newsPagerLayout, NewsInteraction newsInteraction) {
        this.activity = activity;
        this.newsPagerLayout = newsPagerLayout;
        this.newsPagerContainer = newsPagerLayout.findViewById(R.id.view_pager_container);
        this.newsInteraction = newsInteraction;
        this.callback = callback;

        landscapeMark = activity.getResources().getBoolean(R.bool.promoNewsLandscapeMark);

        creativeErrors = new HashMap<>();

        newsContext = newsInteraction.getNewsManager().getCurrentNewsContext();
        creativeHandlers = newsContext.getPreparer().getCreativeHandlers();
        if (creativeHandlers != null && !creativeHandlers.isEmpty()) {
            landscapeSpecialMode = landscapeMark && !newsContext.getData().isLandscapeMode();
            // In special mode the whole layout listens for touches and gets a black background
            // whose alpha comes from a fractional string resource; for example, "0.5" gives (int)
            // 127.5 = 127 out of 255.
            if (landscapeSpecialMode) {
                newsPagerLayout.setOnTouchListener(this);

                newsPagerLayout.setBackgroundColor(Color.BLACK);
                newsPagerLayout
                        .getBackground()
                        .setAlpha((int) (Float.parseFloat(activity.getString(R.string.promoNewsLandscapeOpacity)) * 255));
            }

            // The indicator array is built only in pager mode; in video mode arrayRadioButton
            // stays null, but no page-change listener is registered then, so nothing reads it.
            if (!newsContext.getData().isVideoMode()) {
                initializeViewPager(newsPagerContainer);
                initializeViewPagerIndicator(newsPagerContainer);
            } else {
                initializeVideo(newsPagerContainer);
            }
            // Runs in both modes; viewPager is non-null here because initializeVideo also looks it
            // up, which allows setViewPagerSwipable in the single-item case.
            initializeNavigationControls(newsPagerContainer);

            // Both scale axes use the same resource factor, and the layout gets this as a touch
            // listener so that onTouch sees touches outside the pager.
            if (newsInteraction.isNonClassicEnabled()) {
                newsPagerContainer.setScaleX(Float.parseFloat(activity.getString(R.string.promoNewsNonClassicScaleFactor)));
                newsPagerContainer.setScaleY(Float.parseFloat(activity.getString(R.string.promoNewsNonClassicScaleFactor)));
                newsPagerLayout.setOnTouchListener(this);
            }

            // Reached only after the views are built, so opened is paired with the closed call in
            // closeNewsPager.
            newsInteraction.opened(newsContext);
        } else {
            Log.d("NewsVideoView", "no handlers");
            removeView();
        }
    }

    private void initializeViewPager(final View newsPagerContainer) {
        final boolean isSwipingEnabled = newsContext.getData().isSwipingEnabled();

        // initialize ViewPager Adapter
        newsViewPagerAdapter = new NewsViewPagerAdapter(activity, newsInteraction, newsContext, creativeHandlers, callback);
        // Both branches register this controller for onPrimaryPage; only when the landscape flag
        // is set does the adapter also learn whether to auto-adjust page views.
        if (landscapeMark) {
            newsViewPagerAdapter.setViewCallback(this);
            newsViewPagerAdapter.setAutoAdjustView(landscapeSpecialMode);
        } else {
            newsViewPagerAdapter.setViewCallback(this);
        }

        // initialize ViewPager
        this.viewPager = newsPagerContainer.findViewById(R.id.view_pager_news);
        viewPager.setAdapter(this.newsViewPagerAdapter);
        // Deferred with post so that the first setCurrentItem runs on a later pass of the message
        // loop, after the adapter set above is in place.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // enable viewPager looping: multiply to get endless looping
                // and divide by two to start in the middle of that big number
                int itemNumber = newsViewPagerAdapter.getItems().size() * NewsViewPagerAdapter.LOOPS_COUNT / 2;

                // start at upcoming handler
                NewsCreativeHandler upcomingHandler = newsInteraction.getUpcomingCreativeHandler(newsContext);
                List<NewsCreativeHandler> adapterItems = newsViewPagerAdapter.getItems();
                // Searches the adapter items for the upcoming handler with equals and offsets the
                // middle position by its index; the offset is applied only while it stays below
                // getCount, and if no item matches, the pager starts at the plain middle position.
                for (int i = 0; i < adapterItems.size(); i++) {
                    if (adapterItems.get(i).equals(upcomingHandler)) {
                        int fixedIndex = itemNumber + i;
                        if (fixedIndex < newsViewPagerAdapter.getCount()) {
                            itemNumber = itemNumber + i;
                            break;
                        }
                    }
                }
                // do not animate first setCurrentItem()
                NewsViewPagerAdapter.IS_INITIALIZED = true;
                viewPager.setCurrentItem(itemNumber, false);
            }
        });
        viewPager.setViewPagerSwipable(isSwipingEnabled);
        // A factor of 4.0 stretches the scroll animation used by the arrow buttons' smooth
        // setCurrentItem calls.
        viewPager.setScrollDurationFactor(4.0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Pager positions run over many loops, so they are mapped back to an item index
                // first; the bounds check keeps the index inside the indicator array.
                int realPosition = newsViewPagerAdapter.getRealPosition(position);
                if (realPosition < arrayRadioButton.length) {
                    // keep indicator in sync
                    arrayRadioButton[realPosition].setChecked(true);
                }
            }

            public void onPageScrollStateChanged(int scrollState) {
            }
        });
    }

    /**
     * Builds one radio button per adapter item; the buttons are not clickable, so only
     * onPageSelected and the initial check below change which one is selected.
     */
    private void initializeViewPagerIndicator(View newsPagerContainer) {
        // check the number of assets
        int nrOfItems = newsViewPagerAdapter.getItems().size();
        arrayRadioButton = new RadioButton[nrOfItems];

        RadioGroup radioGroup = new RadioGroup(activity);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < nrOfItems; i++) {

            final RadioButton radioButton = new RadioButton(activity);
            radioButton.setClickable(false);
            radioButton.setButtonDrawable(R.drawable.indicator_selector);
            arrayRadioButton[i] = radioButton;
            radioGroup.addView(radioButton);

            // not on last radio button:
            if (!(i == nrOfItems - 1)) {
                // set margin based on nrOfItems
                // fewer than 5 items: 24dp margin
                // 5 or more items: 16dp margin
                int marginRightDp = 24;
                // Example: at density 2.0, four items give 24 × 2 = 48 px and six items give 16 ×
                // 2 = 32 px; the last button gets no right margin, so the row has no trailing gap.
                if (nrOfItems >= 5) {
                    marginRightDp = 16;
                }
                // convert dp value to pixel value
                float density = activity.getResources().getDisplayMetrics().density;
                int marginRightPx = (int) (marginRightDp * density);

                // apply the margins
                RadioGroup.LayoutParams radioButtonLayoutParams = (RadioGroup.LayoutParams) radioButton
                        .getLayoutParams();
                radioButtonLayoutParams.rightMargin = marginRightPx;
                radioButton.setLayoutParams(radioButtonLayoutParams);
            }

        }
        // check first radio button
        arrayRadioButton[0].setChecked(true);

        LinearLayout layoutIndicator = newsPagerContainer.findViewById(R.id.view_pager_indicator);
        layoutIndicator.addView(radioGroup);
    }

    /**
     * Each control gets both listeners: onTouch plays the press animation and returns false, so
     * that onClick still performs the action.
     */
    private void initializeNavigationControls(View newsPagerContainer) {
        scaleInAnimation = AnimationUtils.loadAnimation(activity, R.anim.navigation_scale_in);

        imageClose = newsPagerContainer.findViewById(R.id.image_close);
        imageClose.setOnTouchListener(this);
        imageClose.setOnClickListener(this);

        imageArrowLeft = newsPagerContainer.findViewById(R.id.image_arrow_left);
        imageArrowLeft.setOnTouchListener(this);
        imageArrowLeft.setOnClickListener(this);

        imageArrowRight = newsPagerContainer.findViewById(R.id.image_arrow_right);
        imageArrowRight.setOnTouchListener(this);
        imageArrowRight.setOnClickListener(this);

        if (landscapeSpecialMode || newsContext.getData().isVideoMode()) {
            imageArrowLeft.setVisibility(View.GONE);
            imageArrowRight.setVisibility(View.GONE);
        }

        // show the close button right away for manual news, otherwise after a delay
        if (newsInteraction.getNewsManager() instanceof ManualNewsManager) {
            imageClose.setVisibility(View.VISIBLE);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageClose.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }

        // Runs after the special-mode and video hiding, so a single creative never shows arrows or
        // an indicator, and swiping is turned off as well.
        if (creativeHandlers.size() <= 1) {
            imageArrowLeft.setVisibility(View.GONE);
            imageArrowRight.setVisibility(View.GONE);
            newsPagerContainer.findViewById(R.id.view_pager_indicator).setVisibility(View.GONE);
            viewPager.setViewPagerSwipable(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_close) {
            closeNewsPager();
        } else if (view.getId() == R.id.image_arrow_left) {
            // Arrows are disabled briefly before moving one position; the looping adapter keeps
            // positions ±1 valid in practice, since the pager starts in the middle of the loop
            // range.
            temporaryDisableNavigationControls();
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else if (view.getId() == R.id.image_arrow_right) {
            temporaryDisableNavigationControls();
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else if (view.getId() == R.id.news_video_texture || view.getId() == R.id.news_video_bg) {
            handleVideoClick();
        } else if (view.getId() == R.id.news_image_sound) {
            handleVideoSound();
        }
    }

    /**
     * Re-enables both arrows after 300 ms, which limits how quickly repeated taps can queue page
     * moves.
     */
    private void temporaryDisableNavigationControls() {
        // disable arrows
        imageArrowLeft.setEnabled(false);
        imageArrowRight.setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // enable arrows
                imageArrowLeft.setEnabled(true);
                imageArrowRight.setEnabled(true);
            }
        }, 300);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // handle navigation controls
        View clickedView = null;

        // Maps the touched view back to its field so that the animation is applied to the control
        // itself.
        if (view.getId() == R.id.image_close) {
            clickedView = imageClose;
        } else if (view.getId() == R.id.image_arrow_left) {
            clickedView = imageArrowLeft;
        } else if (view.getId() == R.id.image_arrow_right) {
            clickedView = imageArrowRight;
        } else if (view.getId() == R.id.news_view_pager) {
            /*
             * clicking outside of pager, so close pager unless in landscapeSpecialMode
             */
            if (!landscapeSpecialMode) {
                closeNewsPager();
            }
            return true;
        }

        if (clickedView == null) {
            // we're not interested in this view, so return right away
            return false;
        }

        // do animating based on action type
        int actionType = event.getAction();
        // DOWN starts the scale-in press feedback, and UP or CANCEL clears it so that the control
        // does not stay shrunk after a cancelled gesture.
        if (actionType == MotionEvent.ACTION_DOWN) {
            clickedView.startAnimation(scaleInAnimation);
        } else if (actionType == MotionEvent.ACTION_UP || actionType == MotionEvent.ACTION_CANCEL) {
            clickedView.clearAnimation();
        }
        return false;
    }

    public void closeNewsPager() {

        // Duration and progress are read for videoClosed before videoView.close() runs; in pager
        // mode videoView is null and this block is skipped.
        if (newsContext.getData().isVideoMode() && videoView != null) {
            if (newsInteraction != null && newsContext != null && videoCreativeHandler != null) {
                newsInteraction.videoClosed(
                        newsContext, videoView.getDuration(), videoView.getCurrentProgress(), videoCreativeHandler);
            }

            videoView.close();
        }

        // The view is detached first, and the closed report and callback follow; the callback
        // learns whether the manager is the manual one.
        removeView();

        newsInteraction.closed(newsContext);

        if (callback != null) {
            boolean isManual = newsInteraction.getNewsManager() instanceof ManualNewsManager;
            callback.onNewsClosed(isManual);
        }
    }

    /**
     * Used both by closeNewsPager and by the constructor's no-handler path; it does nothing if the
     * activity has no placeholder group.
     */
    private void removeView() {
        ViewGroup group = activity.findViewById(R.id.softViewPlaceholder);
        if (group != null) {
            group.removeView(newsPagerLayout);
        }
    }

    /**
     * The interaction decides whether leaving the activity ends the overlay; if not, a running
     * video is only paused, and onResume resumes it.
     */
    public void onPause() {
        if (newsInteraction != null) {
            if (newsInteraction.shouldCloseOnPause(newsContext)) {
                closeNewsPager();
            } else if (newsContext != null && newsContext.getData().isVideoMode() && videoView != null) {
                videoView.pause();
            }
        }
    }

    public void onResume() {
        if (newsContext != null && newsContext.getData().isVideoMode() && videoView != null) {
            videoView.resume();
        }
    }

    /*
     * callback stuff
     */
    @Override
    public void onPrimaryPage(NewsPageFragment currentPage) {
        // Panoramic pages just hide the arrows; otherwise a positive adjusted width narrows the
        // pager and scales the controls by the landscape factor, and a zero or negative width
        // restores full width and a scale of 1, except in special mode.
        if (currentPage != null) {
            if (currentPage.isPanoramicView()) {
                imageArrowLeft.setVisibility(View.GONE);
                imageArrowRight.setVisibility(View.GONE);
            } else if (viewPager != null) {
                int adjustedWidth = currentPage.getAdjustedWidth();
                if (adjustedWidth > 0) {
                    // The new params are copied from the current RelativeLayout params, so
                    // positioning rules and margins are kept and only the width changes.
                    LayoutParams layoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) viewPager.getLayoutParams());
                    layoutParams.width = adjustedWidth;
                    viewPager.setLayoutParams(layoutParams);

                    final float scaleF = Float.parseFloat(activity.getString(R.string.promoNewsLandscapeScaleFactor));
                    scaleControls(scaleF);

                    // show arrows in landscape special mode when there is more than one item
                    if (landscapeSpecialMode) {
                        if (creativeHandlers.size() > 1) {
                            imageArrowLeft.setVisibility(View.VISIBLE);
                            imageArrowRight.setVisibility(View.VISIBLE);
                        }
                    }
                } else { // no adjusted width
                    if (!landscapeSpecialMode) {
                        LayoutParams layoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) viewPager.getLayoutParams());
                        layoutParams.width = LayoutParams.MATCH_PARENT; // reset width in order to have the viewpager in fullscreen
                        viewPager.setLayoutParams(layoutParams);

                        scaleControls(1.0f);
                    }
                }
            }
        }
    }

    /**
     * Scales the close button, both arrows and the indicator container together, so that the
     * controls keep matching proportions for one factor.
     */
    protected void scaleControls(final float scaleF) {
        scaleView(imageClose, scaleF);
        scaleView(imageArrowLeft, scaleF);
        scaleView(imageArrowRight, scaleF);

        // Radio buttons
        LinearLayout layoutIndicator = newsPagerContainer.findViewById(R.id.view_pager_indicator);
        scaleView(layoutIndicator, scaleF);
    }

    protected void scaleView(View view, float scaleFactor) {
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
    }

    /**
     * Hides the pager, picks the upcoming handler once for the whole video session, and starts
     * playback with callbacks that report events and update the background and sound views.
     */
    private void initializeVideo(View newsPagerContainer) {
        Log.d("NewsVideoView", "initializeVideo");

        this.viewPager = newsPagerContainer.findViewById(R.id.view_pager_news);
        viewPager.setVisibility(View.GONE);

        this.videoViewBg = newsPagerContainer.findViewById(R.id.news_video_bg);
        this.videoSound = newsPagerContainer.findViewById(R.id.news_image_sound);

        videoCreativeHandler = newsInteraction.getUpcomingCreativeHandler(newsContext);
        videoClickEnabled = true;

        newsPagerContainer.findViewById(R.id.news_video_container).setVisibility(View.VISIBLE);

        videoView = newsPagerContainer.findViewById(R.id.news_video_texture);

        videoView.start(videoCreativeHandler.getVideoUriString(), new OnNewsVideoController() {
            @Override
            public void onStarted() {
                // shown and videoStarted are both reported when playback actually starts, not when
                // the view is built.
                if (newsInteraction != null && newsContext != null && videoCreativeHandler != null) {
                    newsInteraction.shown(newsContext, videoCreativeHandler);
                    newsInteraction.videoStarted(newsContext, videoView.getDuration(), videoCreativeHandler);
                }
            }

            @Override
            public void onProgress(int duration) {
            }

            @Override
            public void onError(int where) {
                // Posts closeNewsPager to the Handler of the thread that runs onError, so the
                // overlay closes after this callback returns instead of inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        closeNewsPager();
                    }
                });
            }

            @Override
            public void onCompleted(Bitmap frame) {
                // The last frame replaces the video surface; the background image keeps this
                // controller as its click listener, so taps after completion still reach
                // handleVideoClick.
                videoViewBg.setImageBitmap(frame);
                videoViewBg.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                videoSound.setVisibility(View.GONE);

                if (newsInteraction != null && newsContext != null && videoCreativeHandler != null) {
                    newsInteraction.videoCompleted(newsContext, videoView.getDuration(), videoCreativeHandler);
                }
            }

            @Override
            public void onSound(boolean muted) {
                // The icon mirrors the muted state reported by the video view and becomes visible
                // on the first report.
                if (muted) {
                    videoSound.setImageResource(R.drawable.news_sound_off);
                } else {
                    videoSound.setImageResource(R.drawable.news_sound_on);
                }

                videoSound.setVisibility(View.VISIBLE);
            }
        });
        // All three views route to onClick, which sends the texture and background to
        // handleVideoClick and the sound icon to handleVideoSound.
        videoView.setOnClickListener(this);
        videoViewBg.setOnClickListener(this);
        videoSound.setOnClickListener(this);
    }

    private void handleVideoClick() {
        // When the gate is open, it closes it for 300 ms, then notifies the callback and reports
        // videoClicked with the current duration and progress.
        if (videoClickEnabled) {
            videoClickEnabled = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoClickEnabled = true;
                }
            }, 300);


            /*
             * notify listener
             */
            if (callback != null && videoCreativeHandler != null) {
                callback.onNewsCreativeClicked(newsInteraction, newsContext, videoCreativeHandler);
            }
            if (newsInteraction != null && newsContext != null && videoCreativeHandler != null) {
                newsInteraction.videoClicked(
                        newsContext, videoView.getDuration(), videoView.getCurrentProgress(), videoCreativeHandler);
            }
        }
    }

    private void handleVideoSound() {
        // Only asks the video view to toggle sound; the icon updates later through the onSound
        // callback.
        videoView.handleVideoSound();
    }
}
