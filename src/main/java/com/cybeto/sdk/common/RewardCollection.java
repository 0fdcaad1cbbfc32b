package com.cybeto.sdk.common;

import java.util.ArrayList;
import java.util.Collection;

/** A snapshot of rewards: the given collection is copied, so callers may reuse theirs. */
public class RewardCollection extends ArrayList<Reward> {

    public RewardCollection(Collection<Reward> rewards) {
        // The copy constructor takes the elements, not the list. A null collection throws
        // NullPointerException.
        super(rewards);
    }

}
