/*
 * Holds an offer together with how it was shown and started: the click origin, a game wall
 * position, whether a video was offered, and the layout and unit types. All fields are final and
 * set only in the constructor, so an instance never changes after it is built.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/** An offer as it was shown: where, how, and how the user started it. */
public class AppOfferWithResult {

    private final AppOffer appOffer;
    private final Publisher.AppOfferStartOrigin clickOrigin;
    private final Pair<Integer, Integer> gameWallPosition;
    private final boolean videoOffered;
    private final GameWallConfiguration.LayoutType layoutType;
    private final GameWallConfiguration.UnitType unitType;

    /**
     * Takes every argument as given without checks, so nulls are stored and returned by the
     * getters unchanged.
     */
    public AppOfferWithResult(AppOffer appOffer, Publisher.AppOfferStartOrigin clickOrigin,
                              Pair<Integer, Integer> gameWallPosition, boolean videoOffered,
                              GameWallConfiguration.LayoutType layoutType, GameWallConfiguration.UnitType unitType) {
        this.appOffer = appOffer;
        this.clickOrigin = clickOrigin;
        this.gameWallPosition = gameWallPosition;
        this.videoOffered = videoOffered;
        this.layoutType = layoutType;
        this.unitType = unitType;
    }

    public AppOffer getAppOffer() {
        return appOffer;
    }

    public Publisher.AppOfferStartOrigin getClickOrigin() {
        return clickOrigin;
    }

    public Pair<Integer, Integer> getGameWallPosition() {
        return gameWallPosition;
    }

    public boolean isVideoOffered() {
        return videoOffered;
    }

    public GameWallConfiguration.LayoutType getLayoutType() {
        return layoutType;
    }

    public GameWallConfiguration.UnitType getUnitType() {
        return unitType;
    }
}
