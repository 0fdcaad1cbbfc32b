/*
 * Counts how many times each offer id has been shown, with one int entry per id in a private
 * preferences file. saveAppOffersImpressions reads the current counts through
 * getAppOffersImpressions, adds one for each offer in the batch and commits them together, and
 * reset clears every count.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stored impression count per offer id. */
public class SharedPreferencesFrequencyCapHelper {

    public static final String PREF_FREQ_CAP = "bee7FreqCapImpressions";

    private final SharedPreferences prefs;

    public SharedPreferencesFrequencyCapHelper(Context context) {
        prefs = context.getSharedPreferences(PREF_FREQ_CAP, Context.MODE_PRIVATE);
    }

    public boolean saveAppOffersImpressions(List<AppOfferWithResult> offers) {
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, Integer> counts = getAppOffersImpressions();
        for (AppOfferWithResult offer : offers) {
            if (offer != null && offer.getAppOffer() != null) {
                String id = offer.getAppOffer().getId();
                // An id that appears twice in one batch is counted twice, because counts is
                // updated along with the editor: a stored 3 becomes 5.
                int cnt = (counts.containsKey(id) ? counts.get(id) : 0) + 1;
                counts.put(id, cnt);
                editor.putInt(id, cnt);
            }
        }
        return editor.commit();
    }

    public Map<String, Integer> getAppOffersImpressions() {
        Map<String, Integer> res = new HashMap<String, Integer>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Entries of any other type are skipped, so the map holds only int counts.
            if (e.getValue() instanceof Integer) {
                res.put(e.getKey(), (Integer) e.getValue());
            }
        }
        return res;
    }

    public void reset() {
        prefs.edit().clear().commit();
    }
}
