package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

/**
 * The grid button image of a manual news creative.
 */
public class ManualNewsButtonHandler {
    private final PromoCreativeImageHandler imageHandler;

    /** Without a URL the button has no image of its own. */
    public ManualNewsButtonHandler(String imageUrl, PromoCreativeImageHandlerPool imageHandlerPool, String cacheDirPath) {
        // Button images shared between creatives share one handler through the pool.
        imageHandler = imageUrl == null ? null : imageHandlerPool.getOrCreate(imageUrl, cacheDirPath);
    }

    /** onDone runs once the image has ended, loaded or not. */
    public void prepare(final Runnable onDone) {
        // Runs onDone on the caller's thread at once; otherwise it runs on the main thread later.
        if (imageHandler == null || imageHandler.isReady()) {
            onDone.run();
            return;
        }
        imageHandler.prepareAsync(new TaskFeedback<byte[]>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                onDone.run();
            }

            @Override
            public void onFinish(byte[] result) {
                onDone.run();
            }

            @Override
            public void onError(Exception exception) {
                onDone.run();
            }
        }, false);
    }

    /** Null when there is no image or it did not load. */
    public byte[] getButtonImageData() {
        return imageHandler == null ? null : imageHandler.getImageData();
    }
}
