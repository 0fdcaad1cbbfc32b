/*
 * Loads a promo creative's media through pooled handlers, either one video or a background image
 * plus an optional overlay, and merges their asynchronous progress into a single TaskFeedback. The
 * constructor picks the handlers, and prepareAsync checks canPrepare under the instance lock
 * before starting them. With an overlay, the first* fields record whichever image task ends first,
 * and the second task reports the combined outcome: an error wins over a cancel, and a cancel wins
 * over a finish. The status methods combine the child handlers' states the same way.
 */
package com.ixtenix.promo.news.creative;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Handler for Creatives (loading and preparing).
 */
public class PromoCreativeHandler {

    /**
     * Taken from the runtime class, so subclasses log under their own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private PromoCreativeData creativeData;
    private PromoCreativeImageHandler backgroundImageHandler;
    private PromoCreativeImageHandler overlayImageHandler;
    /**
     * When non-null, the image handlers stay null, and each status check tests this field first.
     */
    private PromoCreativeImageHandler videoHandler;

    /**
     * Set by prepare and not reset in this class; it blocks repeat preparation unless forceUpdate
     * is passed.
     */
    private boolean preparingRequested;

    /**
     * Used only when an overlay exists: they record the first start and the first terminal outcome
     * of the two image tasks, so the caller sees a single callback of each kind.
     */
    private boolean firstStarted;
    private boolean firstCanceled;
    private boolean firstFinished;
    private Exception firstError;

    // Construction and preparing
    // ---------------------------------------------------------------------

    public PromoCreativeHandler(PromoCreativeData creativeData, PromoCreativeImageHandlerPool imageHandlerPool, String cacheDirPath) {
        // Spring's Assert throws IllegalArgumentException on null.
        Assert.notNull(creativeData, "data must not be null");

        this.creativeData = creativeData;

        if (this.creativeData.getVideoUrl() != null) {
            // A video URL takes precedence, and any image URLs are then ignored.
            videoHandler = imageHandlerPool.getOrCreate(creativeData.getVideoUrl(), cacheDirPath);
        } else {
            backgroundImageHandler = imageHandlerPool.getOrCreate(creativeData.getBackgroundImageUrl(), cacheDirPath);
            // The overlay is used only when its URL has non-whitespace text.
            if (StringUtils.hasText(creativeData.getOverlayImageUrl())) {
                overlayImageHandler = imageHandlerPool.getOrCreate(creativeData.getOverlayImageUrl(), cacheDirPath);
            }
        }
    }

    /**
     * Checking and starting under one lock keeps two callers from both starting. A refused caller
     * still gets onStart followed by onCancel, delivered outside the lock.
     */
    public void prepareAsync(final TaskFeedback feedback, final boolean forceUpdate) {
        synchronized (this) {
            if (canPrepare(forceUpdate)) {
                prepare(feedback, forceUpdate);
                return;
            }
        }

        // Cannot prepare, report as started and canceled
        if (feedback != null) {
            feedback.onStart();
            feedback.onCancel();
        }
    }

    /**
     * A ready creative is always refused, even with force. Otherwise force allows preparation, and
     * without force a done or already requested creative is refused. Example: not ready and done
     * without force gives false, while with force it gives true.
     */
    public boolean canPrepare(boolean forceUpdate) {
        synchronized (this) {
            if (isReady()) {
                return false;
            }

            if (forceUpdate) {
                return true;
            }

            if (isDone() || preparingRequested) {
                return false;
            }

            return true;
        }
    }

    protected void prepare(final TaskFeedback feedback, final boolean forceUpdate) {
        // Flagged before any handler starts, so a concurrent canPrepare without force refuses.
        preparingRequested = true;

        // Cleared so a forced re-prepare does not inherit the previous run's outcome.
        firstStarted = false;
        firstCanceled = false;
        firstFinished = false;
        firstError = null;

        // Also used for the video task; with no overlay, every check method passes its event
        // straight through.
        TaskFeedback<byte[]> backgroundFeedback = new TaskFeedback<byte[]>() {

            @Override
            public void onStart() {
                Log.d(TAG, "Started preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl() + " - " + creativeData.getVideoUrl());
                checkStartedAndCallback(feedback);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Canceled preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl() + " - " + creativeData.getVideoUrl());
                checkCanceledAndCallback(feedback);
            }

            @Override
            public void onFinish(byte[] result) {
                Log.d(TAG, "Finished preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl() + " - " + creativeData.getVideoUrl());
                checkFinishedAndCallback(feedback);
            }

            @Override
            public void onError(Exception exception) {
                Log.d(TAG, "Error preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl() + " - " + creativeData.getVideoUrl(), exception);
                checkErrorAndCallback(feedback, exception);
            }

        };

        if (videoHandler != null) {
            videoHandler.prepareAsync(backgroundFeedback, forceUpdate);
        } else {
            backgroundImageHandler.prepareAsync(backgroundFeedback, forceUpdate);

            // Overlay image
            if (shouldUseOverlayImage()) {
                // Reports through the same check methods as the background task, so the two
                // outcomes merge.
                TaskFeedback<byte[]> overlayFeedback = new TaskFeedback<byte[]>() {

                    @Override
                    public void onStart() {
                        Log.d(TAG, "Started preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());
                        checkStartedAndCallback(feedback);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Canceled preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());
                        checkCanceledAndCallback(feedback);
                    }

                    @Override
                    public void onFinish(byte[] result) {
                        Log.d(TAG, "Finished preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());
                        checkFinishedAndCallback(feedback);
                    }

                    @Override
                    public void onError(Exception exception) {
                        Log.w(TAG, "Error preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl(), exception);
                        checkErrorAndCallback(feedback, exception);
                    }

                };

                overlayImageHandler.prepareAsync(overlayFeedback, forceUpdate);
            }
        }
    }

    /**
     * Without an overlay, onStart is forwarded directly. With one, only the first caller under the
     * lock forwards it.
     */
    protected void checkStartedAndCallback(TaskFeedback feedback) {
        if (feedback != null) {
            if (!shouldUseOverlayImage()) {
                feedback.onStart();
                return;
            }

            synchronized (this) {
                if (firstStarted) {
                    return;
                } else {
                    firstStarted = true;
                }
            }

            feedback.onStart();
        }
    }

    protected void checkCanceledAndCallback(TaskFeedback feedback) {
        if (feedback != null) {
            if (!shouldUseOverlayImage()) {
                feedback.onCancel();
                return;
            }

            boolean shouldCallback = false;
            synchronized (this) {
                // The first terminal event of the two tasks only records itself; the second one
                // delivers the callback. Example: background finishes (firstFinished set), then
                // overlay cancels, so the feedback receives onCancel.
                if (!firstCanceled && !firstFinished && firstError == null) {
                    firstCanceled = true;
                } else {
                    shouldCallback = true;
                }
            }

            if (shouldCallback) {
                // An error recorded by the first task takes precedence over this cancel.
                if (firstError != null) {
                    feedback.onError(firstError);
                } else {
                    feedback.onCancel();
                }
            }
        }
    }

    private void checkFinishedAndCallback(TaskFeedback feedback) {
        if (feedback != null) {
            if (!shouldUseOverlayImage()) {
                feedback.onFinish(null);
                return;
            }

            boolean shouldCallback = false;
            synchronized (this) {
                // Example: overlay errors first and firstError is recorded; when the background
                // then finishes, the feedback receives onError with that first error instead of
                // onFinish.
                if (!firstCanceled && !firstFinished && firstError == null) {
                    firstFinished = true;
                } else {
                    shouldCallback = true;
                }
            }

            if (shouldCallback) {
                if (firstError != null) {
                    feedback.onError(firstError);
                } else if (firstCanceled) {
                    feedback.onCancel();
                } else {
                    feedback.onFinish(null);
                }
            }
        }
    }

    private void checkErrorAndCallback(TaskFeedback feedback, Exception exception) {
        if (feedback != null) {
            if (!shouldUseOverlayImage()) {
                feedback.onError(exception);
                return;
            }

            boolean shouldCallback = false;
            synchronized (this) {
                if (!firstCanceled && !firstFinished && firstError == null) {
                    firstError = exception;
                } else {
                    shouldCallback = true;
                }
            }

            if (shouldCallback) {
                // If the first task finished or canceled, this error is reported; if the first
                // also failed, its earlier exception is reported.
                feedback.onError(firstError != null ? firstError : exception);
            }
        }
    }

    // Proxy props
    // -------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Calls the synchronized status methods, so it takes the instance lock.
        return String.format("[PromoCreativeHandler: CreativeData=%s, ShouldUseOverlayImage=%b, IsPreparing=%b, IsDone=%b, IsReady=%b]", creativeData, shouldUseOverlayImage(), isPreparing(), isDone(), isReady());
    }

    public byte[] getBackgroundImageData() {
        return backgroundImageHandler.getImageData();
    }

    public byte[] getOverlayImageData() {
        // Null when there is no overlay.
        return shouldUseOverlayImage() ? overlayImageHandler.getImageData() : null;
    }

    public boolean shouldUseOverlayImage() {
        return overlayImageHandler != null;
    }

    public String getVideoUriString() {
        // File path of the video's cache, or null without a video handler or cache.
        return videoHandler != null && videoHandler.getCache() != null ? videoHandler.getCache().getFilePath() : null;
    }

    /**
     * False once done; otherwise true if prepare has been called, whatever the handlers' progress.
     */
    public boolean isPreparing() {
        synchronized (this) {
            if (isDone()) {
                return false;
            }
            return preparingRequested;
        }
    }

    /**
     * Video mode depends only on the video handler; image mode needs the background and, if
     * present, the overlay to be done.
     */
    public boolean isDone() {
        synchronized (this) {
            if (videoHandler != null) {
                return videoHandler.isDone();
            }
            if (!backgroundImageHandler.isDone()) {
                return false;
            }
            if (!shouldUseOverlayImage()) {
                return true;
            }
            return overlayImageHandler.isDone();
        }
    }

    /**
     * Uses the same combination as isDone, applied to readiness.
     */
    public boolean isReady() {
        synchronized (this) {
            if (videoHandler != null) {
                return videoHandler.isReady();
            }
            if (!backgroundImageHandler.isReady()) {
                return false;
            }
            if (!shouldUseOverlayImage()) {
                return true;
            }
            return overlayImageHandler.isReady();
        }
    }

    // Getters
    // -------------------------------------------------------------------------------------

    public PromoCreativeData getCreativeData() {
        return creativeData;
    }

    public PromoCreativeImageHandler getBackgroundImageHandler() {
        return backgroundImageHandler;
    }

    public PromoCreativeImageHandler getOverlayImageHandler() {
        return overlayImageHandler;
    }

    public PromoCreativeImageHandler getVideoHandler() {
        return videoHandler;
    }

}
