/*
 * Plays one offer's video full screen and reports each playback step to the ad unit manager.
 * onCreate gets the offer and the unit and global video settings from AdUnitManager, wires the
 * buttons and player listeners, and sets the video URI. Preparation starts playback. A main-thread
 * handler then polls progress every 250 ms, turning on the video click at the unit's percent,
 * until completion or an error shows the end layout. From the end layout, replay restarts the
 * video and the offer button hands the offer to the manager. The flags ended and clickEnabled and
 * the last percent are shared by all these paths.
 */
package com.cybeto.sdk.adunit;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.ixtenix.talkingtomcamp.R;

import java.util.concurrent.Callable;

/**
 * Plays the current offer of a video ad unit (extra "adUnitId"), then shows the end screen with
 * the offer. Every step is reported to the unit's manager.
 */
public class Bee7VideoUnitActivity extends Activity {

    /** What the activity reports; percentages are of the video played. */
    public interface Bee7VideoUnitInterface {
        void onVideoStart(String adUnitId, AppOfferWithResult offer);

        /**
         * isTerminated is true when the user closed at 90 % or more before the end, and false on
         * natural completion.
         */
        void onVideoEnd(int percentPlayed, boolean isTerminated, String adUnitId, AppOfferWithResult offer);

        void onError(String error, boolean isVideoDisabled, String adUnitId, AppOfferWithResult offer, int percentProgress);

        void onVideoMute(boolean status, String adUnitId, AppOfferWithResult offer);

        /**
         * A null offer with 0 percent means onCreate found nothing to show.
         */
        void onClose(String adUnitId, AppOfferWithResult offer, int percentProgressCompleted);

        /** onFinished is called once the offer has been opened or failed to open. */
        void onEndScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> onFinished);

        void onVideoScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> onFinished);

        void onVideoReplay(String adUnitId, AppOfferWithResult offer);

        void onPause(int percentProgressCompleted, String adUnitId, AppOfferWithResult offer);

        void onResume(String adUnitId);

        void onDestroy(String adUnitId);

        /** The video has played far enough for a click on it to open the offer. */
        void onVideoClickEnabled(String adUnitId, AppOfferWithResult offer, int percent);
    }

    private static final String TAG = Bee7VideoUnitActivity.class.getName();
    /**
     * Four progress polls per second.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Bound to the main looper so the polling runnable can touch the progress bar and video view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same singleton that supplies the offer in onCreate also receives every report.
     */
    private final Bee7VideoUnitInterface listener = AdUnitManager.getInstance();
    private String adUnitId;
    private AppOfferWithResult offer;
    private VideoView videoView;
    private ProgressBar progressBar;
    private ProgressBar spinner;
    private Button muteButton;
    private View endLayout;
    private MediaPlayer player;
    private boolean muted;
    /**
     * True from completion or error until replay. It stops the polling chain and blocks clicks on
     * the video.
     */
    private boolean ended;
    /**
     * Set once per activity. Replay does not clear it, so the click stays enabled on a replayed
     * video.
     */
    private boolean clickEnabled;
    private int clickEnabledPercent;
    /**
     * Last computed percent played, 0 to 100, reported in pause, close, end and error calls.
     */
    private int percent;

    /**
     * Reposts itself until ended is set, which gives one polling chain per playback.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (!ended) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Given to the manager as onFinished. It hides the spinner that the click showed.
     */
    private final Callable<Void> hideSpinner = new Callable<Void>() {
        @Override
        public Void call() {
            spinner.setVisibility(View.GONE);
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adUnitId = getIntent().getStringExtra("adUnitId");
        AdUnitManager manager = AdUnitManager.getInstance();
        AppOffer appOffer = manager.getCurrentAppOffer(adUnitId);
        PublisherConfiguration.VideoAdUnitConfig unitConfig = manager.getVideoAdUnitConfig(adUnitId);
        GameWallConfiguration.VideoPrequalGlobalConfig globalConfig = manager.getVideoPrequalGlobalConfig();
        // On any failed lookup, close is reported and the activity finishes. offer stays null, so
        // back, resume and pause skip their reports.
        if (appOffer == null || unitConfig == null || globalConfig == null) {
            Logger.error(TAG, "No offer to show in {0}", adUnitId);
            listener.onClose(adUnitId, null, 0);
            finish();
            return;
        }
        // Wraps the offer with a fixed start origin, a fullscreen layout and the video unit type,
        // the form every listener call takes.
        offer = new AppOfferWithResult(appOffer, Publisher.AppOfferStartOrigin.DEFAULT_BTN, new Pair<Integer, Integer>(0, 0),
                true, GameWallConfiguration.LayoutType.FULLSCREEN, GameWallConfiguration.UnitType.VIDEO);
        clickEnabledPercent = unitConfig.getClickEnabledPercent();
        // Only the flag is set here; the volume is applied once the player is prepared.
        muted = globalConfig.isMuted();

        setContentView(R.layout.bee7_video_unit_layout);
        videoView = findViewById(R.id.bee7_video_unit_video_frame);
        progressBar = findViewById(R.id.bee7_video_unit_video_progress_bar);
        spinner = findViewById(R.id.bee7_video_unit_progress_bar);
        muteButton = findViewById(R.id.bee7_video_unit_video_mute);
        endLayout = findViewById(R.id.bee7_video_unit_end_layout);
        ((TextView) findViewById(R.id.bee7_video_unit_offer_name)).setText(appOffer.getName());
        muteButton.setText(muted ? R.string.bee7_video_unit_sound_on : R.string.bee7_video_unit_mute);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag. With no prepared player yet, onPrepared applies the flag
                // later.
                muted = !muted;
                applyVolume();
                muteButton.setText(muted ? R.string.bee7_video_unit_sound_on : R.string.bee7_video_unit_mute);
                listener.onVideoMute(muted, adUnitId, offer);
            }
        });
        findViewById(R.id.bee7_video_unit_close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        findViewById(R.id.bee7_video_unit_offer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays visible until the manager calls hideSpinner.
                spinner.setVisibility(View.VISIBLE);
                listener.onEndScreenClick(adUnitId, offer, hideSpinner);
            }
        });
        findViewById(R.id.bee7_video_unit_replay_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoReplay(adUnitId, offer);
                endLayout.setVisibility(View.GONE);
                // ended and percent are cleared before startPlaying so the polling runnable keeps
                // reposting itself.
                ended = false;
                percent = 0;
                videoView.seekTo(0);
                startPlaying();
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the video counts only after the click percent is reached and while
                // the video is still playing.
                if (clickEnabled && !ended) {
                    spinner.setVisibility(View.VISIBLE);
                    listener.onVideoScreenClick(adUnitId, offer, hideSpinner);
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player is kept for volume changes; onResume also treats a non-null player as
                // "prepared".
                player = mp;
                applyVolume();
                startPlaying();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Forced to 100 because the last poll may lag by up to 250 ms, for example a poll
                // at 97 just before the end.
                percent = 100;
                progressBar.setProgress(percent);
                end();
                listener.onVideoEnd(percent, false, adUnitId, offer);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                end();
                listener.onError("Video error " + what + "/" + extra, false, adUnitId, offer, percent);
                // Returning true marks the error as handled by this listener, so the completion
                // listener is not called as well.
                return true;
            }
        });
        // Preparation runs asynchronously; onPrepared starts playback.
        videoView.setVideoURI(Uri.parse(appOffer.getVideoUrl()));
    }

    /**
     * Used both after preparation and on replay. Removing before posting keeps a single polling
     * chain.
     */
    private void startPlaying() {
        videoView.start();
        listener.onVideoStart(adUnitId, offer);
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    private void end() {
        // Set before the callbacks are removed so that a runnable already running does not repost
        // itself.
        ended = true;
        handler.removeCallbacks(progressRunnable);
        endLayout.setVisibility(View.VISIBLE);
    }

    private void applyVolume() {
        if (player != null) {
            try {
                // Both channels are set to 0 or full. A player state that refuses the call is
                // logged and ignored.
                player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            } catch (IllegalStateException e) {
                Logger.debug(TAG, e, "Can't set volume");
            }
        }
    }

    /** Percent played; the click is enabled once it reaches the unit's click percent (0: never). */
    private void updateProgress() {
        int duration = videoView.getDuration();
        // Duration is not positive until the length is known; percent then keeps its old value.
        if (duration > 0) {
            // Computed in long to avoid int overflow. Example: 15,000 ms of 60,000 ms gives 100 ×
            // 15,000 / 60,000 = 25.
            percent = (int) (100L * videoView.getCurrentPosition() / duration);
            progressBar.setProgress(percent);
            // Example: with a click percent of 30, the first poll at 31 enables the click and
            // reports 31, once.
            if (!clickEnabled && clickEnabledPercent > 0 && percent >= clickEnabledPercent) {
                clickEnabled = true;
                listener.onVideoClickEnabled(adUnitId, offer, percent);
            }
        }
    }

    /** A close at 90 % or more before the end ends the video as terminated first. */
    private void close() {
        // Example: a close at 95 % reports onVideoEnd(95, true) and then onClose(95); a close at
        // 50 % reports only onClose.
        if (!ended && percent >= 90) {
            listener.onVideoEnd(percent, true, adUnitId, offer);
        }
        listener.onClose(adUnitId, offer, percent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With a null offer, onCreate has already reported the close and finished, so the default
        // back behaviour applies.
        if (offer != null) {
            close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (offer != null) {
            listener.onResume(adUnitId);
            // Playback restarts only when the player is prepared and the video has not ended;
            // before preparation, onPrepared starts it.
            if (player != null && !ended) {
                videoView.start();
                handler.post(progressRunnable);
            }
        }
    }

    @Override
    protected void onPause() {
        if (offer != null) {
            // Progress is computed once more before pausing so that onPause reports the current
            // percent.
            updateProgress();
            handler.removeCallbacks(progressRunnable);
            videoView.pause();
            listener.onPause(percent, adUnitId, offer);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops polling before the views go away. onDestroy is reported even when no offer was
        // shown.
        handler.removeCallbacks(progressRunnable);
        listener.onDestroy(adUnitId);
        super.onDestroy();
    }
}
