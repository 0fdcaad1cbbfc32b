/*
 * Keeps the process-wide consent state for ad providers: a grid of consent settings and a map of
 * per-provider consents keyed by id. Both are cached in memory and saved as JSON in a private
 * SharedPreferences file through the shared Jackson mapper. onReceiveNewGrid rebuilds the provider
 * map from a new grid, carrying over the saved answers for ids already known. The getters load the
 * grid and the map from preferences on first use. The public queries combine the stored age-gate
 * result with per-provider checks to decide whether the consent screen must appear and which
 * providers it lists, and setConsentProviders records the user's answers and fires an event on the
 * main thread.
 */
package com.ixtenix.funnetworks.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentTool {

    private static final String SHARED_PREFERENCES_NAME = "consent_preferences";

    static final String SHARED_PREF_GRID = "grid";
    static final String SHARED_PREF_CONSENT_PROVIDERS = "consent_providers";
    static final String SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE = "has_been_shown";

    private static final String TAG = ConsentTool.class.getSimpleName();

    /**
     * Returned by getMainTag; the next two are the provider ids that hasAppsFlyerConsent requires.
     */
    private static String MAIN_GRID_TAG = "iGC";
    private static String FB_CUSTOM_AUDIENCES = "FbCustomAudiences";
    private static String AD_WORDS = "AdWords";

    /**
     * Reads and writes fields of any visibility, ignores unknown JSON properties so stored data
     * with extra keys still loads, and accepts null for primitive fields instead of failing.
     */
    public static ObjectMapper mapper = new ObjectMapper()
            .setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ConsentTool singleton;

    private Context mContext;
    /**
     * In-memory caches; null means not loaded yet, and the getters below fill them from
     * preferences.
     */
    ConsentGrid cachedGrid;
    HashMap<String, ConsentProvider> cachedAdNetworks;

    private ConsentTool(Context context) {
        mContext = context;
    }

    public String getMainTag() {
        return MAIN_GRID_TAG;
    }

    public void onReceiveNewGrid(JSONObject newGridData) {
        Logger.debug(TAG, "Received new grid data: " + newGridData.toString());

        try {
            // If parsing throws, this assignment never happens: the previous grid and provider map
            // stay untouched and only an error is logged.
            cachedGrid = new ConsentGrid(newGridData);

            try {
                // apply() writes asynchronously; a serialization failure is only logged and the
                // new grid is still used in memory.
                mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(SHARED_PREF_GRID, mapper.writeValueAsString(cachedGrid)).apply();
            } catch (IOException e) {
                Logger.error(TAG, "Unable to save (serialize) new grid data: " + newGridData.toString());
            }

            // Map existing adNetwork consents to new grid
            HashMap<String, ConsentProvider> idMappedProviders = new HashMap<String, ConsentProvider>();

            List<ConsentProvider> newConsentProviders = new ArrayList<ConsentProvider>(cachedGrid.getConsentForAdNetworks());
            for (ConsentProvider consent : newConsentProviders) {
                // Loads the old map from preferences on the first pass; later passes hit the
                // cache.
                ConsentProvider existingConsent = getConsentProviders().get(consent.getId());
                if(existingConsent != null){
                    // Example: if the stored map holds id "X" answered true at time T, the new
                    // grid's "X" entry gets T, the shown flag and true; ids new to the grid keep
                    // the grid's defaults.
                    consent.setConsentTimestamp(existingConsent.getConsentTimestamp());
                    consent.setShown(existingConsent.hasConsentBeenShownBefore());
                    consent.setConsentProvided(existingConsent.getConsentProvided());
                }
                
                idMappedProviders.put(consent.getId(), consent);
            }

            // The map is rebuilt only from grid entries, so providers missing from the new grid
            // are dropped here.
            setConsentProvidersHashMap(idMappedProviders);

        } catch (JSONException e) {
            Logger.error(TAG, "Unable to parse new grid data: " + newGridData.toString());
        }
    }

    ConsentGrid getGrid() {
        if (cachedGrid == null) {
            try {
                // Any deserialization failure lands in the catch below, which falls back to a new
                // default grid; the log line allows for a null result.
                cachedGrid = mapper.readValue(mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(SHARED_PREF_GRID, ""), ConsentGrid.class);

                Logger.debug(
                        TAG,
                        "Restored grid from file: "
                                + ((cachedGrid != null) ? cachedGrid.toString() : "NULL"));

            } catch (IOException e) {
                Logger.error(TAG, "Unable to read (deserialize) saved grid. Creating new default grid", e);
                cachedGrid = new ConsentGrid();
            }
        }
        return cachedGrid;
    }

    void setConsentProvidersHashMap(HashMap<String, ConsentProvider> idMappedProviders) {
        // The cache is replaced before saving, so memory holds the new map even when the write
        // fails.
        cachedAdNetworks = idMappedProviders;

        try {
            mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(SHARED_PREF_CONSENT_PROVIDERS, mapper.writeValueAsString(idMappedProviders)).apply();
        } catch (IOException e) {
            Logger.error(TAG,
                    "Unable to serialize and save consents for ad providers. Changed consents are lost.",
                    e);
        }

        Logger.debug(TAG, "Saved consent for ad providers: " + idMappedProviders.values());
    }

    HashMap<String, ConsentProvider> getConsentProviders() {
        if (cachedAdNetworks != null) {
            return cachedAdNetworks;
        }

        // A null default separates "never saved" from a saved value.
        final String consentGridString = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(SHARED_PREF_CONSENT_PROVIDERS, null);

        if (consentGridString != null) {
            try {
                cachedAdNetworks = mapper.readValue(consentGridString, new TypeReference<HashMap<String, ConsentProvider>>() {
                });

                Logger.debug(TAG, "Restored contents for ad providers from file: "+cachedAdNetworks);
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to read stored consents for ad providers", e);
            }
        } else {
            Logger.debug(TAG, "No saved content for ad providers");
        }

        // If providers are still null then there was an error reading data or they were never saved. Create an empty map
        if (cachedAdNetworks == null) {
            cachedAdNetworks = new HashMap<String, ConsentProvider>();
        }

        return cachedAdNetworks;
    }

    /**
     * Set to true by setConsentProviders; read to tell a first showing from a repeat.
     */
    boolean hasConsentToolBeenShownBefore(){
        return mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE, false);
    }

    void saveConsentToolBeenShownBefore(boolean been){
         mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(SHARED_PREF_CONSENT_BEEN_SHOWN_BEFORE, been).apply();
    }

    /**
     * Returns on the first failing provider; an empty map gives false. Validity depends on both
     * the grid's valid period and its base time.
     */
    boolean isAnyInvalidConsent(){
        for(ConsentProvider provider : getConsentProviders().values()){
            if(!provider.isConsentValid(getGrid().getConsentValidPeriod(), getGrid().getConsentBaseTime(), mContext)){
                Logger.debug(TAG, "Consent for: '"+provider+"' invalid. Valid period: '"+getGrid().getConsentValidPeriod()+"' ConsentBaseTime: '"+getGrid().getConsentBaseTime()+"'");
                return true;
            }
        }
        
        return false;
    }

    /**
     * Same scan as above, checking only expiry against the valid period.
     */
    boolean isAnyExpiredConsent(){
        for(ConsentProvider provider : getConsentProviders().values()){
            if(provider.isExpired(getGrid().getConsentValidPeriod(),mContext)){
                Logger.debug(TAG, "Consent for: '"+provider+"' expired. Valid period: '"+getGrid().getConsentValidPeriod()+"'");
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan, checking only the consent time against the grid's base time.
     */
    boolean isAnyBeforeBaseTimeConsent(){
        for(ConsentProvider provider : getConsentProviders().values()){
            if(!provider.isConsentTimeValid(getGrid().getConsentBaseTime())){
                Logger.debug(TAG, "Consent for: '"+provider+"' invalid. ConsentBaseTime: '"+getGrid().getConsentBaseTime()+"'");
                return true;
            }
        }

        return false;
    }

    /**
     * True when any provider has never been presented to the user.
     */
    boolean isAnyNotShownConsents(){
        for(ConsentProvider provider : getConsentProviders().values()){
            if(!provider.hasConsentBeenShownBefore()){
                Logger.debug(TAG, "Consent '"+provider+"' not shown before");
                return true;
            }
        }

        return false;
    }

    //-----------------------------------  PUBLIC API ---------------
    public static ConsentTool getInstance(Context context) {
        // The instance is created once with the first caller's application context; contexts
        // passed later are ignored.
        if (singleton == null) {
            synchronized (ConsentTool.class) {
                if (singleton == null) {
                    singleton = new ConsentTool(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    /**
     * Three-state answer for mustShowConsentTool; getValue gives callers a stable number.
     */
    public enum ShowConsent{
        DONT_SHOW(0),
        SHOW_FIRST_TIME(1),
        SHOW_NOT_FIRST_TIME(2);

        private final int value;

        ShowConsent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Deprecated
    public ShowConsent mustShowConsentTool(){
        ShowConsent answer;
        // Reduces the flag set to three states: SHOW picks first or repeat showing from the saved
        // flag, anything else is DONT_SHOW.
        EnumSet<ConsentToolShow> show = getShowConsentTool();
        if(ConsentToolShow.isShow(show)){
            boolean hasBeenShownBefore = hasConsentToolBeenShownBefore();
            if(hasBeenShownBefore){
                answer = ShowConsent.SHOW_NOT_FIRST_TIME;
            } else {
                answer = ShowConsent.SHOW_FIRST_TIME;
            }
            Logger.debug(TAG, "mustShowConsentTool returning: '"+answer.name()+"'");
        } else {
            Logger.debug(TAG, "AgeGate not passed - Don't show consent tool");
            answer = ShowConsent.DONT_SHOW;
        }

        return answer;
    }

    public EnumSet<ConsentToolShow> getShowConsentTool() {
        // A failed age gate skips all provider checks and returns NO_SHOW with AGE_GATE_FAIL.
        if(!AgeGateInfo.getStoredAgeGatePassed(mContext)){
            Logger.debug(TAG, "mustShowConsentTool - AgeGate not passed. Don't show consent tool");
            return EnumSet.of(ConsentToolShow.NO_SHOW, ConsentToolShow.AGE_GATE_FAIL);
        }

        // Reasons collect first; example: one provider never shown and the screen never shown
        // before gives {NEW_PROVIDER, SHOW, FIRST_TIME}. An empty provider map gives {NO_SHOW}.
        EnumSet<ConsentToolShow> answer = EnumSet.noneOf(ConsentToolShow.class);

        if(isAnyBeforeBaseTimeConsent()){
            Logger.debug(TAG, "mustShowConsentTool - Invalid consent time. Show consent tool");
            answer.add(ConsentToolShow.INVALID_CONSENT_TIME);
        }

        if(isAnyExpiredConsent()) {
            Logger.debug(TAG, "mustShowConsentTool - Expired consent. Show consent tool");
            answer.add(ConsentToolShow.EXPIRED_CONSENT_TIME);
        }

        if(isAnyNotShownConsents()){
            Logger.debug(TAG, "mustShowConsentTool - New provider. Show consent tool");
            answer.add(ConsentToolShow.NEW_PROVIDER);
        }

        if(!answer.isEmpty()){
            answer.add(ConsentToolShow.SHOW);
            if(!hasConsentToolBeenShownBefore()){
                answer.add(ConsentToolShow.FIRST_TIME);
            }
        } else {
            Logger.debug(TAG, "mustShowConsentTool - Don't show consent tool");
            answer = EnumSet.of(ConsentToolShow.NO_SHOW);
        }

        return answer;
    }

    @Deprecated
    public List<ConsentProvider> providerListForConsent(ConsentFromSceneType sceneType){
        return getProviderListForConsent(sceneType);
    }

    public List<ConsentProvider> getProviderListForConsent(ConsentFromSceneType sceneType){
        List<ConsentProvider> consentProviders;

        if(AgeGateInfo.getStoredAgeGatePassed(mContext)){
            // The list is new, but its elements are the cached objects, so setting them false
            // below changes the entries held in the cached map.
            consentProviders = new ArrayList<ConsentProvider>(getConsentProviders().values());

            // Any invalid consent returns every provider with its answer reset to false, whatever
            // the scene.
            if(isAnyInvalidConsent()){
                for(ConsentProvider provider : consentProviders){
                    provider.setConsentProvided(false);
                }
            } else {
                // SETTINGS lists every provider; MAIN and any other scene keep only providers not
                // shown before.
                switch(sceneType){
                    case MAIN:
                        consentProviders = Util.filter(consentProviders, getGrid().getConsentValidPeriod(), unseenFilter);
                        break;
                    case SETTINGS:
                        break;
                    default:
                        consentProviders = Util.filter(consentProviders, getGrid().getConsentValidPeriod(), unseenFilter);
                        break;
                }
            }

            Logger.debug(TAG, "Providing consent ad provider list: "+consentProviders);
        } else {
            Logger.debug(TAG, "AgeGate not passed - getProviderListForConsent returning empty");
            consentProviders = new ArrayList<ConsentProvider>();
        }

        return consentProviders;
    }

    /**
     * Ignores its second argument; only the shown flag decides.
     */
    private Util.IPredicate<ConsentProvider, Long> unseenFilter = new Util.IPredicate<ConsentProvider, Long>() {
        @Override
        public boolean apply(ConsentProvider object, Long arg) {
            return !object.hasConsentBeenShownBefore();
        }
    };

    public void setConsentProviders(List<ConsentProvider> consentForProviders) {
        Logger.debug(TAG, "Received consents for ad providers: "+consentForProviders);

        // Edits the cached map in place rather than a copy.
        HashMap<String, ConsentProvider> idMappedProviders = getConsentProviders();

        if(consentForProviders != null) {
            // Every submitted provider gets the same timestamp and replaces the stored entry with
            // its id; ids not submitted keep their stored entries. With a null list nothing
            // changes, yet the map is still saved, the shown flag set and the event fired.
            long now = Util.getVerifiedCurrentTimestamp(mContext);
            for(ConsentProvider consentProvider : consentForProviders){
                idMappedProviders.put(consentProvider.getId(), consentProvider);
                consentProvider.setConsentTimestamp(now);
                consentProvider.setShown(true);
            }
        }

        setConsentProvidersHashMap(idMappedProviders);

        saveConsentToolBeenShownBefore(true);

        // Posting to the main looper runs event listeners on the UI thread whichever thread called
        // this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().fireEvent(-1300);
            }
        });
    }

    /**
     * False whenever the age gate has not been passed, even if the grid requires consent.
     */
    public boolean isConsentRequired(){
        return  AgeGateInfo.getStoredAgeGatePassed(mContext) && getGrid().isConsentRequired();
    }

    public boolean haveConsentForProvider(String consentProviderId) {
        boolean consentValid;
        ConsentProvider provider;

        // Short-circuit means the lookup and assignment happen only after the age gate passes; an
        // unknown id gives false.
        if(AgeGateInfo.getStoredAgeGatePassed(mContext)
                && (provider = getConsentProviders().get(consentProviderId)) != null) {

            Logger.debug(TAG, "Asking for provider: '"+consentProviderId+"' consent: "+provider);
            consentValid = provider.hasValidConsent(getGrid().getConsentValidPeriod(), getGrid().getConsentBaseTime(), mContext);
        } else {
            Logger.debug(TAG, "AgeGate not passed or null provider - haveConsentForProvider: 'false'");
            consentValid = false;
        }

        return consentValid;
    }

    public boolean hasAppsFlyerConsent(){
        Logger.debug(TAG, "Asking for Apps flyer consent");
        // Both providers must hold valid consent; each call checks the age gate again.
        return  AgeGateInfo.getStoredAgeGatePassed(mContext) &&
                haveConsentForProvider(FB_CUSTOM_AUDIENCES)
                && haveConsentForProvider(AD_WORDS);
    }

    public boolean isGdprCountry(){
        // Unlike isConsentRequired, this ignores the age gate.
        return getGrid().isConsentRequired();
    }
}
