/*
 * Reorders a list of app offers for display, using stored per-offer impression counts to adjust
 * each offer's score and a configured slot plan to decide which kinds of offers take which
 * positions. adjustAppOffersOrder is the entry point: it rescores offers from the counts that
 * saveAppOffersImpressions records, then fillSlotPlan runs splitOffersBySlotPlan,
 * sortOffersByGroup and the fill steps, in that order, over three lists held in fields.
 * setConfiguration must be called with a non-null configuration before ordering does anything,
 * since isEnabled is false without one. Connected offers are kept out of the slot filling and may
 * be appended after the filled positions.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesFrequencyCapHelper;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FrequencyCapHelper {

    /**
     * Uses the runtime class name, so a subclass logs under its own name rather than this class's.
     */
    protected final String TAG = this.getClass().getName();

    /**
     * May be null; impressions then read as an empty map and a reset request is ignored.
     */
    private Context context;
    /**
     * Null until setConfiguration is called; fillSlotPlan and splitOffersBySlotPlan read it
     * without a null check, so they rely on adjustAppOffersOrder having passed its isEnabled test
     * first.
     */
    private FrequencyCappingConfiguration configuration;

    /**
     * Working lists rebuilt by splitOffersBySlotPlan on every fill: regular offers, cross-promo
     * offers picked for cross-promo slots, and back-fill offers. They are state shared by split,
     * sort and fill, so calls on one instance must not overlap.
     */
    private List<AppOffer> adOffers;
    private List<AppOffer> xpOffers;
    private List<AppOffer> bfOffers;

    public FrequencyCapHelper(Context ctx) {
        context = ctx;
    }

    /**
     * Records impressions through the shared-preferences store and returns its result; a null
     * context or a null or empty list writes nothing and returns false.
     */
    public static boolean saveAppOffersImpressions(Context context, List<AppOfferWithResult> offers) {
        boolean r;

        if (context != null && offers != null && !offers.isEmpty()) {
            SharedPreferencesFrequencyCapHelper helper = new SharedPreferencesFrequencyCapHelper(context);
            r = helper.saveAppOffersImpressions(offers);
        } else {
            r = false;
        }

        return r;
    }

    /**
     * Maps offer id to stored impression count; with no context it returns an empty map, so every
     * offer is then scored as unseen.
     */
    private Map<String, Integer> getAppOffersImpressions() {
        Map<String, Integer> r;
        if (context != null) {
            SharedPreferencesFrequencyCapHelper helper = new SharedPreferencesFrequencyCapHelper(context);
            r = helper.getAppOffersImpressions();
        } else {
            r = new HashMap<String, Integer>();
        }

        return r;
    }

    /**
     * The argument must be non-null, since isReset is called on it. A reset flag wipes all stored
     * impression counts at once, so every offer later starts again from zero impressions.
     */
    public void setConfiguration(FrequencyCappingConfiguration configuration) {
        this.configuration = configuration;

        if (this.configuration.isReset() && context != null) {
            // reset all stored impressions info
            SharedPreferencesFrequencyCapHelper helper = new SharedPreferencesFrequencyCapHelper(context);
            helper.reset();
        }
    }

    /**
     * False until a configuration has been set.
     */
    public boolean isEnabled() {
        return (configuration != null ? configuration.isEnabled() : false);
    }

    /**
     * Returns the input list itself, unchanged, when it is null or empty, when capping is
     * disabled, or when state is CONNECTED_ONLY. Otherwise it returns a new list of filled offers,
     * possibly followed by connected offers. Offers are rescored in place, so anyone holding the
     * same offer objects sees the new adjusted scores.
     */
    public List<AppOffer> adjustAppOffersOrder(List<AppOffer> offers, AppOffersModel.AppOffersState state) {
        List<AppOffer> resOffers;

        if (offers != null && !offers.isEmpty() && isEnabled()
                && !state.equals(AppOffersModel.AppOffersState.CONNECTED_ONLY)) {

            Logger.debug(TAG, "adjustAppOffersOrder start");

            // Shallow copy: the caller's list is not reordered, but the offer objects themselves
            // are shared.
            ArrayList<AppOffer> tmpOffers = new ArrayList<AppOffer>(offers);

            // get offers impressions
            Map<String, Integer> impressions = getAppOffersImpressions();

            for (Iterator<AppOffer> i = tmpOffers.iterator(); i.hasNext(); ) {
                AppOffer offer = i.next();

                // Every offer must be an AppOfferImpl, otherwise this cast throws
                // ClassCastException.
                AppOfferImpl offerImpl = (AppOfferImpl)offer;

                // update score using impressions
                if (impressions.containsKey(offer.getId())) {
                    // The impression count selects the probability the offer carries for that
                    // count, and both go to updateScore to compute the adjusted score used later
                    // by sorting and filling.
                    final int impCnt = impressions.get(offerImpl.getId());
                    final double impProb = offerImpl.getFreqCapProbImpForIdx(impCnt);

                    // update offer score
                    offerImpl.updateScore(impCnt, impProb);

                    Logger.debug(TAG, "adjusting score for {0} , score: {1} , impressions: {2} , adjScore: {3}",
                            offer.getId(), offer.getScore(), impCnt, offer.getAdjScore());
                } else {
                    // An offer with no stored impressions is scored with zero impressions and
                    // probability 1.0.
                    offerImpl.updateScore(0, 1.0);
                    Logger.debug(TAG, "using score for {0} , score: {1}",
                            offer.getId(), offerImpl.getScore());
                }
            }

            // fill offers
            resOffers = fillSlotPlan(tmpOffers);

            // add connected offers if needed
            if (state.equals(AppOffersModel.AppOffersState.NOT_CONNECTED_ONLY)
                    || state.equals(AppOffersModel.AppOffersState.PENDING_INSTALL_ONLY)
                    || state.equals(AppOffersModel.AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL)) {
                // For these three states only non-connected offers are returned, since
                // splitOffersBySlotPlan already dropped connected ones.
                Logger.debug(TAG, "Adjusted returns offers without connected");
            } else {
                Logger.debug(TAG, "Adjusted returns offers with connected");
                // Any other state appends every connected offer from the original list, in its
                // original order, after the filled positions; these are not counted against
                // maxPositions.
                for (Iterator<AppOffer> i = offers.iterator(); i.hasNext(); ) {
                    AppOffer offer = i.next();

                    if (offer.getState().equals(AppOffer.State.CONNECTED)) {
                        resOffers.add(offer);
                    }
                }
            }

            Logger.debug(TAG, "adjustAppOffersOrder done");
        } else {
            resOffers = offers;
        }

        return resOffers;
    }

    // protected
    // helper functions

    protected List<AppOffer> fillSlotPlan(ArrayList<AppOffer> offers) {

        Logger.debug(TAG, "fillSlotPlan start");

        // The argument is only the initial capacity; a negative maxPositions makes this
        // constructor throw IllegalArgumentException.
        ArrayList<AppOffer> resOffers = new ArrayList<AppOffer>(configuration.getMaxPositions());

        // Order matters: the split builds the three lists, the sort orders each one, and only then
        // are the iterators below taken.
        splitOffersBySlotPlan(offers);

        sortOffersByGroup();

        // Each iterator is shared by the slot-plan loop and the later fill loops, so an offer
        // taken or skipped in one phase is never seen again in a later one.
        Iterator<AppOffer> adOffersIt = adOffers.iterator();
        Iterator<AppOffer> xpOffersIt = xpOffers.iterator();
        Iterator<AppOffer> bfOffersIt = bfOffers.iterator();

        // first fill using slotPlan
        if (configuration.getSlotPlan() != null && !configuration.getSlotPlan().isEmpty()) {
            Logger.debug(TAG, "fillSlotPlan has items");
            List<FrequencyCappingConfiguration.OfferType> sp = configuration.getSlotPlan();
            for (Iterator<FrequencyCappingConfiguration.OfferType> spIt = sp.iterator(); spIt.hasNext(); ) {
                FrequencyCappingConfiguration.OfferType spItem = spIt.next();
                // Each slot tries at most one offer from each list, in a fixed order per slot
                // type; an offer with a non-positive adjusted score that is not in test mode is
                // dropped, not put back.
                switch (spItem) {
                    case REGULAR:
                        Logger.debug(TAG, "Fill ad slot");
                        if (adOffersIt.hasNext()) {
                            AppOffer fillOffer = adOffersIt.next();
                            if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                                resOffers.add(fillOffer);
                                Logger.debug(TAG, "filled ad offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                                // This break leaves the switch and ends the slot; without it the
                                // slot would go on to the next list and could add a second offer.
                                break;
                            } else {
                                Logger.debug(TAG, "skipped ad offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                            }
                        }
                        if (xpOffersIt.hasNext()) {
                            AppOffer fillOffer = xpOffersIt.next();
                            if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                                resOffers.add(fillOffer);
                                Logger.debug(TAG, "filled xp offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(TAG, "skipped xp offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                            }
                        }
                        if (bfOffersIt.hasNext()) {
                            AppOffer fillOffer = bfOffersIt.next();
                            if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                                resOffers.add(fillOffer);
                                Logger.debug(TAG, "filled bf offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(TAG, "skipped bf offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                            }
                        }
                        // Reached when all three lists were exhausted or their next offers were
                        // rejected; the slot stays empty and the result is just shorter.
                        Logger.debug(TAG, "No offer to fill");
                        break;
                    // Cross-promo slots prefer the cross-promo list, then regular, then back-fill.
                    case CROSS_PROMO:
                        Logger.debug(TAG, "Fill xp slot");
                        if (xpOffersIt.hasNext()) {
                            AppOffer fillOffer = xpOffersIt.next();
                            if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                                resOffers.add(fillOffer);
                                Logger.debug(TAG, "filled xp offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(TAG, "skipped xp offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                            }
                        }
                        if (adOffersIt.hasNext()) {
                            AppOffer fillOffer = adOffersIt.next();
                            if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                                resOffers.add(fillOffer);
                                Logger.debug(TAG, "filled ad offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(TAG, "skipped ad offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                            }
                        }
                        if (bfOffersIt.hasNext()) {
                            AppOffer fillOffer = bfOffersIt.next();
                            if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                                resOffers.add(fillOffer);
                                Logger.debug(TAG, "filled bf offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(TAG, "skipped bf offer {0} adjScore {1}",
                                        fillOffer.getId(), fillOffer.getAdjScore());
                            }
                        }
                        Logger.debug(TAG, "No offer to fill");
                        break;
                }

                // The limit is checked only after a slot is processed, so a maxPositions of 0
                // still lets one offer in.
                if (resOffers.size() >= configuration.getMaxPositions()) {
                    Logger.debug(TAG, "Filled enough offers");
                    break;
                }
            }
        } else {
            Logger.debug(TAG, "fillSlotPlan no items");
            // then fill the rest of the offer list
            while (adOffersIt.hasNext()) {
                AppOffer fillOffer = adOffersIt.next();
                if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                    resOffers.add(fillOffer);
                    Logger.debug(TAG, "filled ad offer {0} adjScore {1}",
                            fillOffer.getId(), fillOffer.getAdjScore());
                } else {
                    break;
                }

                if (resOffers.size() >= configuration.getMaxPositions()) {
                    Logger.debug(TAG, "Filled enough offers");
                    break;
                }
            }
        }

        // Runs after either branch and resumes the ad iterator where the earlier phase left it,
        // past any offer already rejected.
        if (resOffers.size() < configuration.getMaxPositions()) {
            Logger.debug(TAG, "Fill additional ad offers");
            // fill additional regular offers
            while (adOffersIt.hasNext()) {
                AppOffer fillOffer = adOffersIt.next();
                if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                    resOffers.add(fillOffer);
                    Logger.debug(TAG, "filled ad offer {0} adjScore {1}",
                            fillOffer.getId(), fillOffer.getAdjScore());
                } else {
                    break;
                }

                if (resOffers.size() >= configuration.getMaxPositions()) {
                    Logger.debug(TAG, "Filled enough offers");
                    break;
                }
            }
        }

        // Back-fill offers come last; cross-promo offers still left in the xp list after the slot
        // plan are not added by any later phase.
        if (resOffers.size() < configuration.getMaxPositions()) {
            Logger.debug(TAG, "Fill additional bf offers");
            // last fill with back-fill offers
            while (bfOffersIt.hasNext()) {
                AppOffer fillOffer = bfOffersIt.next();
                if (fillOffer.getAdjScore() > 0 || fillOffer.getTestMode()) {
                    resOffers.add(fillOffer);
                    Logger.debug(TAG, "filled bf offer {0} adjScore {1}",
                            fillOffer.getId(), fillOffer.getAdjScore());
                } else {
                    break;
                }

                if (resOffers.size() >= configuration.getMaxPositions()) {
                    Logger.debug(TAG, "Filled enough offers");
                    break;
                }
            }
        }

        Logger.debug(TAG, "fillSlotPlan done, offers: {0}", resOffers.size());

        return resOffers;
    }

    /**
     * Pairs slot plan entries with input offers by position, before any sorting, to choose each
     * offer's list; offers beyond the plan's length are split by type alone. Example: plan
     * [REGULAR, CROSS_PROMO, REGULAR] gives xpCnt 1, and offers [R1, C1, C2, R2] put R1 in ad, C1
     * in xp, C2 in bf (quota used) and R2 in ad.
     */
    protected void splitOffersBySlotPlan(ArrayList<AppOffer> offers) {
        Logger.debug(TAG, "splitOffersBySlotPlan");

        // check slotPlan and offers
        int xpCnt = 0;
        // xpCnt caps how many cross-promo offers can enter the xp list: one per CROSS_PROMO slot
        // in the plan.
        if (configuration.getSlotPlan() != null) {
            for (Iterator<FrequencyCappingConfiguration.OfferType> spI =
                     configuration.getSlotPlan().iterator(); spI.hasNext(); ) {
                FrequencyCappingConfiguration.OfferType spItem = spI.next();
                if (spItem.equals(FrequencyCappingConfiguration.OfferType.CROSS_PROMO)) {
                    xpCnt += 1;
                }
            }
        }
        Logger.debug(TAG, "xPromo slots cnt {0}", xpCnt);

        // The lists are replaced, not cleared, so nothing from an earlier call is carried over.
        adOffers = new ArrayList<AppOffer>();
        xpOffers = new ArrayList<AppOffer>();
        bfOffers = new ArrayList<AppOffer>();
        AppOffer offer;
        Iterator<AppOffer> offersIt = offers.iterator();
        List<FrequencyCappingConfiguration.OfferType> sp = configuration.getSlotPlan();
        if (sp != null && !sp.isEmpty()) {
            boolean xpSelected = false;
            for (Iterator<FrequencyCappingConfiguration.OfferType> spI = sp.iterator(); spI.hasNext(); ) {
                FrequencyCappingConfiguration.OfferType spItem = spI.next();
                // Each slot consumes one offer; a connected offer uses up its slot without
                // entering any list, so the next offer is paired with the next slot.
                if (offersIt.hasNext()) {
                    offer = offersIt.next();
                    // skip connected offers
                    if (offer.getState().equals(AppOffer.State.CONNECTED)) {
                        Logger.debug(TAG, "skipped connected {0}", offer.getId());
                        continue;
                    }
                } else {
                    Logger.debug(TAG, "Used all offers");
                    break;
                }

                switch (spItem) {
                    case REGULAR:
                        Logger.debug(TAG, "Check with ad slot");
                        // A regular offer always goes to ad, whatever the slot type.
                        if (offer.getOfferType().equals(FrequencyCappingConfiguration.OfferType.REGULAR)) {
                            adOffers.add(offer);
                            Logger.debug(TAG, "add regular {0}", offer.getId());
                        } else if (xpCnt > xpOffers.size()) {
                            xpOffers.add(offer);
                            Logger.debug(TAG, "add xpromo {0}", offer.getId());
                        } else {
                            bfOffers.add(offer);
                            Logger.debug(TAG, "add back fill {0}", offer.getId());
                        }
                        break;

                    case CROSS_PROMO:
                        Logger.debug(TAG, "Check with xp slot");
                        if (offer.getOfferType().equals(FrequencyCappingConfiguration.OfferType.REGULAR)) {
                            adOffers.add(offer);
                            Logger.debug(TAG, "add regular {0}", offer.getId());
                            // Once a regular offer lands on a cross-promo slot, later cross-promo
                            // offers at cross-promo slots go to bf for the rest of this walk; at
                            // regular slots they can still go to xp.
                            xpSelected = true;

                        } else if (!xpSelected && xpCnt > xpOffers.size()) {
                            xpOffers.add(offer);
                            Logger.debug(TAG, "add xpromo {0}", offer.getId());
                            break;
                        } else {
                            bfOffers.add(offer);
                            Logger.debug(TAG, "add back fill {0}", offer.getId());
                        }
                        break;
                }
            }
        }

        // all remaining go to a corresponding list
        Logger.debug(TAG, "adding remaining offers");
        while (offersIt.hasNext()) {
            offer = offersIt.next();
            // skip connected offers
            if (offer.getState().equals(AppOffer.State.CONNECTED)) {
                Logger.debug(TAG, "skipped connected {0}", offer.getId());
                continue;
            }

            // Past the plan, cross-promo offers go to back-fill, never to xp.
            switch (offer.getOfferType()) {
                case REGULAR:
                    adOffers.add(offer);
                    Logger.debug(TAG, "add regular {0}", offer.getId());
                    break;
                case CROSS_PROMO:
                    bfOffers.add(offer);
                    Logger.debug(TAG, "add back fill {0}", offer.getId());
                    break;
            }
        }

        Logger.debug(TAG, "splitOffersBySlotPlan done");
    }

    /**
     * All three groups use priority as the tie-breaker.
     */
    protected void sortOffersByGroup() {
        Logger.debug(TAG, "sortOffersByGroup ads");
        sortGroup(adOffers, true);
        Logger.debug(TAG, "sortOffersByGroup xp");
        sortGroup(xpOffers, true);
        Logger.debug(TAG, "sortOffersByGroup bf");
        sortGroup(bfOffers, true);
    }

    /**
     * Sorts in place: highest adjusted score first and, when comparePriority is set, lower
     * priority number first on equal scores; if either offer is in test mode the pair is ordered
     * by priority alone. Example: scores 0.8 and 0.5 put 0.8 first; two offers at 0.5 with
     * priorities 3 and 1 put priority 1 first. Null or empty groups are left as they are.
     */
    protected void sortGroup(List<AppOffer> group, final boolean comparePriority) {
        if (group != null && !group.isEmpty()) {
            Logger.debug(TAG, "sortGroup");

            Collections.sort(group, new Comparator<AppOffer>() {
                @Override
                public int compare(AppOffer lhs, AppOffer rhs) {
                    if (!lhs.getTestMode() && !rhs.getTestMode())
                        if (comparePriority && lhs.getAdjScore() == rhs.getAdjScore()) {
                            return lhs.getPriority() - rhs.getPriority();
                        } else {
                            return (lhs.getAdjScore() < rhs.getAdjScore() ? 1 : -1);
                        }
                    else {
                        return (lhs.getPriority() - rhs.getPriority());
                    }
                }
            });
        }
    }

}
