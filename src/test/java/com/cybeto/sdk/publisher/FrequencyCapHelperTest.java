/*
 * Checks how FrequencyCapHelper orders and trims app offers. Disabled capping returns the list
 * untouched. The slot plan and maxPositions pick and order the offers that are not connected, with
 * connected offers appended after them. Saved impressions weight an offer's score by its
 * probabilities, and reset forgets them. A second test builds a whole PublisherConfiguration to
 * show that slot plan parsing stops at an unrecognized name without failing the configuration. The
 * helpers build offers and configurations from JSON written with single quotes.
 */
package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel.AppOffersState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Frequency capping: configuration, impression counts, slot plan, position cap. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrequencyCapHelperTest {

    private static AppOffer offer(String json, AppOffer.State state) throws Exception {
        // Single quotes become double quotes, so the JSON literals stay readable in the tests.
        return new AppOfferImpl(new PublisherConfiguration.Advertiser(new JSONObject(json.replace('\'', '"'))), state);
    }

    private static String ids(List<AppOffer> offers) {
        List<String> res = new ArrayList<String>();
        for (AppOffer o : offers) {
            res.add(o.getId());
        }
        return res.toString();
    }

    private static FrequencyCappingConfiguration config(String json) throws Exception {
        return new FrequencyCappingConfiguration(new JSONObject(json.replace('\'', '"')));
    }

    @Test
    public void impressionsSlotPlanAndCapOrderOffers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppOffer a = offer("{'id':'A','score':3,'freqCapProbabilities':[1,0.1]}", AppOffer.State.NOT_CONNECTED);
        List<AppOffer> offers = Arrays.asList(a,
                offer("{'id':'B','score':2}", AppOffer.State.NOT_CONNECTED),
                offer("{'id':'X','score':1,'offerType':'CROSS_PROMO'}", AppOffer.State.NOT_CONNECTED),
                offer("{'id':'C','score':9}", AppOffer.State.CONNECTED));
        FrequencyCapHelper helper = new FrequencyCapHelper(context);

        helper.setConfiguration(config("{'enabled':false}"));
        // assertSame: with capping disabled, the very same list object comes back.
        assertSame(offers, helper.adjustAppOffersOrder(offers, AppOffersState.ALL));

        helper.setConfiguration(config("{'enabled':true,'slotPlan':['AD_UNIT','PROMO_UNIT'],'maxPositions':3}"));
        // the cross-promo offer beyond the plan back-fills; connected offers come last
        assertEquals("[A, B, X, C]", ids(helper.adjustAppOffersOrder(offers, AppOffersState.ALL)));
        // NOT_CONNECTED_ONLY drops the connected C despite its top score of 9.
        assertEquals("[A, B, X]", ids(helper.adjustAppOffersOrder(offers, AppOffersState.NOT_CONNECTED_ONLY)));

        // one impression of A weighs its score 3 by 0.1
        FrequencyCapHelper.saveAppOffersImpressions(context, Arrays.asList(new AppOfferWithResult(a, null, null, false, null, null)));
        // B at 2 now leads A at 0.3. A still comes before X at 1 because X only fills the plan's
        // promo slot.
        assertEquals("[B, A, X, C]", ids(helper.adjustAppOffersOrder(offers, AppOffersState.ALL)));
        assertEquals(0.3, a.getAdjScore(), 1e-9);

        // two positions; reset forgets the impressions
        helper.setConfiguration(config("{'enabled':true,'reset':true,'slotPlan':['AD_UNIT','PROMO_UNIT'],'maxPositions':2}"));
        // With A's impressions forgotten, the order follows score again. Only two positions are
        // filled, so X is left out, and the connected C still follows them.
        assertEquals("[A, B, C]", ids(helper.adjustAppOffersOrder(offers, AppOffersState.ALL)));
    }

    @Test
    public void unknownOrMiscasedSlotNameEndsTheSlotPlanWithoutFailingTheConfiguration() throws Exception {
        PublisherConfiguration conf = new PublisherConfiguration(RuntimeEnvironment.getApplication(), new JSONObject(
                "{'frequencyCapping':{'enabled':true,'slotPlan':['PROMO_UNIT','ad_unit','AD_UNIT']}}".replace('\'', '"')), 0);
        FrequencyCappingConfiguration fc = conf.getFrequencyCappingConfiguration();
        // PROMO_UNIT appears as CROSS_PROMO in the parsed plan.
        assertEquals("[CROSS_PROMO]", fc.getSlotPlan().toString());
        // maxPositions is not given, and the configuration reports 15.
        assertEquals(15, fc.getMaxPositions());
    }
}
