/*
 * Parses the JSON frequency-capping settings read by FrequencyCapHelper: whether capping is on,
 * whether stored impressions are reset, an ordered slot plan of offer types and a position limit.
 * The fields are set once in the constructor and only read afterwards.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequencyCappingConfiguration implements NonObfuscatable {

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_RESET = "reset";
    private static final String KEY_SLOT_PLAN = "slotPlan";
    private static final String KEY_MAX_POSITIONS = "maxPositions";

    private boolean enabled;
    private boolean reset;
    /**
     * Null only when the constructor got no JSON; otherwise a list, empty when the key is absent.
     */
    private List<OfferType> slotPlan;
    private int maxPositions;

    public FrequencyCappingConfiguration(JSONObject configJ) {
        if (configJ != null) {
            enabled = configJ.optBoolean(KEY_ENABLED, false);
            reset = configJ.optBoolean(KEY_RESET, false);
            slotPlan = new ArrayList<>(5);
            if (configJ.has(KEY_SLOT_PLAN)) {
                try {

                    JSONArray slotPlanJ = configJ.getJSONArray(KEY_SLOT_PLAN);
                    for (int i = 0; i < slotPlanJ.length(); i++) {
                        // Any name other than AD_UNIT or PROMO_UNIT (letter case counts) throws
                        // IllegalArgumentException. On that or a JSON error, slots parsed so far
                        // are kept.
                        SlotType slot = SlotType.valueOf(slotPlanJ.getString(i));
                        // AD_UNIT maps to REGULAR and PROMO_UNIT to CROSS_PROMO, keeping the JSON
                        // order.
                        if (slot.equals(SlotType.AD_UNIT)) {
                            slotPlan.add(OfferType.REGULAR);
                        } else {
                            slotPlan.add(OfferType.CROSS_PROMO);
                        }
                    }

                } catch (JSONException | IllegalArgumentException e) {
                    Logger.error("FrequencyCappingConfiguration", e, "Failed to parse slot plan");
                }
            }

            // Read even when slot plan parsing failed; defaults to 15 when the key is missing.
            maxPositions = configJ.optInt(KEY_MAX_POSITIONS, 15);
        } else {
            // No JSON yields a disabled configuration with a null slot plan and zero positions.
            enabled = false;
            reset = false;
            slotPlan = null;
            maxPositions = 0;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReset() {
        return reset;
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter this configuration.
     */
    public List<OfferType> getSlotPlan() {
        return slotPlan;
    }

    public int getMaxPositions() {
        return maxPositions;
    }

    @Override
    public String toString() {
        return "FrequencyCappingConfiguration [enabled=" + enabled + ", reset=" + reset + ", slotPlan="
                + slotPlan + ", maxPositions=" + maxPositions + "]";
    }

    public enum OfferType {
        REGULAR,
        CROSS_PROMO
    }

    /**
     * Names accepted in the JSON slot plan; they stay private and callers only see OfferType.
     */
    private enum SlotType {
        AD_UNIT,
        PROMO_UNIT
    }

}
