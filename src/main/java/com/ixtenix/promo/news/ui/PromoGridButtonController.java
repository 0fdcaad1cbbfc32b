/*
 * Shows the image of the recommended upcoming manual-news button in an ImageView sized from a
 * placeholder view, and forwards clicks to the ManualNewsInteraction. update() asks the news
 * manager for the current NewsContext, picks the recommended handler and redraws only when that
 * handler or its image array changes by reference. It falls back to a bundled default bitmap when
 * there is no image data or the data fails to decode. clicked() acts on whatever handler the last
 * update() chose, and clear() hides the image and forgets the handler so that the next update
 * redraws.
 */
package com.ixtenix.promo.news.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;

public class PromoGridButtonController {

    protected final String TAG = getClass().getSimpleName();

    private ManualNewsInteraction newsInteraction;

    private Context context;
    private ImageView gridImageView;
    private ImageView gridImageViewPlaceholder;
    private ManualNewsButtonHandler currentButtonHandler;
    private byte[] currentButtonImage;
    /**
     * Fallback shown when a handler has no image data or its data fails to decode.
     */
    private Bitmap defaultBitmap;
    private Bitmap gridBitmap;

    public PromoGridButtonController(Context context, ImageView gridImageView, ImageView gridImageViewPlaceholder, ManualNewsInteraction newsInteraction) {
        this.context = context;
        this.gridImageView = gridImageView;
        this.gridImageViewPlaceholder = gridImageViewPlaceholder;
        this.newsInteraction = newsInteraction;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off the resource keeps its pixel size instead of being scaled for screen
        // density.
        options.inScaled = false;
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_grid_button, options);
    }

    public boolean isShown() {
        // isShown also requires every ancestor to be visible, and it is false when there is no
        // image view.
        return gridImageView != null && gridImageView.isShown();
    }

    public void clear() {
        Logger.verbose(TAG, "clear");

        if (gridImageView != null) {
            gridImageView.setVisibility(View.GONE);
            gridImageView.setImageBitmap(null);
        }

        // Forgetting the handler means the next update with any handler counts as a change and
        // redraws.
        gridBitmap = null;
        currentButtonImage = null;
        currentButtonHandler = null;
    }

    protected void show(Bitmap bitmap) {
        Logger.debug(TAG, "width: " + bitmap.getWidth() + " --- height: " + bitmap.getHeight());
        if (gridImageView != null) {
            gridImageView.setImageBitmap(bitmap);
            gridImageView.setVisibility(View.VISIBLE);
            if (gridImageViewPlaceholder != null) {
                // A new listener is added on each call and removes itself only once the
                // placeholder has a non-zero size; until then it stays registered and runs again
                // on later layout passes.
                gridImageViewPlaceholder.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if ((gridImageViewPlaceholder.getWidth() > 0) && (gridImageViewPlaceholder.getHeight() > 0)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    gridImageViewPlaceholder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    gridImageViewPlaceholder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }

                            // The scale factor comes from a string resource, e.g. 0.8 turns a
                            // 200x100 placeholder into a 160x80 image.
                            float gridImageResize =
                                Float.parseFloat(context.getString(R.string.promoNewsImageResize));

                            final RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(
                                    (int) (gridImageViewPlaceholder.getWidth() * gridImageResize),
                                    (int) (gridImageViewPlaceholder.getHeight() * gridImageResize)
                                );

                            // Centres the image in its parent.
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            gridImageView.setLayoutParams(layoutParams);
                        }
                    }
                );
            }
        }
    }

    public void update() {
        if (newsInteraction != null) {
            NewsContext newsContext = newsInteraction.getNewsManager().getCurrentNewsContext();
            ManualNewsButtonHandler newButtonHandler;
            if (newsContext == null) {
                newButtonHandler = null;
            } else {
                newButtonHandler = newsInteraction.getRecommendedUpcomingButtonHandler(newsContext);
            }

            // Handlers are compared by identity, so an equal but new handler object still counts
            // as a change.
            if (newButtonHandler != currentButtonHandler) {
                currentButtonHandler = newButtonHandler;
                Logger.verbose(TAG, "New button handler");
                if (currentButtonHandler == null) {
                    clear();
                } else {
                    Logger.verbose(TAG, "New non-null button handler");
                    byte[] buttonImageData = currentButtonHandler.getButtonImageData();
                    // Byte arrays are compared by reference: the same array on a new handler keeps
                    // the image already shown, while missing data always takes the default path.
                    if (buttonImageData == null || buttonImageData != currentButtonImage) {
                        Logger.verbose(TAG, "New button image data");
                        currentButtonImage = buttonImageData;
                        if (currentButtonImage == null) {
                            Logger.verbose(TAG, "Bitmap error, setting default bitmap");
                            show(defaultBitmap);
                        } else {
                            Logger.verbose(TAG, "Setting bitmap");
                            gridBitmap = UnscaledBitmapLoader.decodeByteArray(currentButtonImage);
                            if (gridBitmap != null) {
                                show(gridBitmap);
                                // Only a successful decode reports the button as shown; the
                                // default fallback for missing data reports nothing.
                                newsInteraction.buttonShown(currentButtonHandler);
                            } else {
                                // A decode failure is reported with the context and handler, and
                                // the default image is shown in its place.
                                newsInteraction.buttonTextureLoadFailed(newsContext, currentButtonHandler);
                                show(defaultBitmap);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing until update() has chosen a handler, or after clear().
     */
    public void clicked() {
        if (newsInteraction != null) {
            if (currentButtonHandler != null) {
                newsInteraction.buttonClicked(currentButtonHandler);
            }
        }
    }
}
