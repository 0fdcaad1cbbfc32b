/*
 * Loads key/value settings from the TrackSdkConfig.properties asset into a process-wide map once,
 * and also writes them as a JSON object string to the "config" shared preferences under
 * "config_keys". Only init assigns the preferences, so it must run before saveConfigIds or
 * getConfigKeys. get reads the static map and returns null before loading or for unknown keys.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserConfig  {
	private static GetUserConfig instance;
	/**
	 * Static, so once it is non-null every later init call skips loading, even if the asset read
	 * failed.
	 */
	private static Map configValues;
	private Context context = null;
    private SharedPreferences pref;
    private static final String CONFIG_KEYS = "config_keys";
	
	public static final String	SINGLE	   = "single";
	public static final String      APP_ID	= "app_id";
	public static final String		APP_KEY	= "app_key";
	public static final String		CHANNEL_ID	= "channel_id";
	public static final String		STORE_NAME	= "store_name";
	public static final String		PLATFORM_ID	= "platform_id";
	
	private GetUserConfig(){

	}
	public static GetUserConfig getInstance(){
		if(instance == null){
			instance = new GetUserConfig();
		}
		return instance;		
	}

	public void init(Context context){
		this.context = context;
		if (configValues == null) {
	    	configValues = new HashMap<String, String>();
	        // pref is assigned only on this first load.
	        pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	    		String propertiesName = "TrackSdkConfig.properties";
	    		try (InputStream in = context.getAssets().open(propertiesName)) {
	    			Properties p = new Properties();
	    			p.load(in);

	    			Iterator it = p.entrySet().iterator();
	    			JSONObject data = new JSONObject();
	    			while (it.hasNext()) {

	    				Map.Entry entry = (Map.Entry) it.next();

	    				// On a read or JSON error midway, the map keeps the entries added so far
	    				// and the preferences are not written.
	    				configValues.put(entry.getKey(), entry.getValue());
	    				data.put((String) entry.getKey(), entry.getValue());
	    			}
	    			saveConfigIds(data.toString());
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    	}

	}
	
	public String get(String key) {
		if (configValues != null) {
			return (String) configValues.get(key);
		}
		return null;
	}	
	
	public void saveConfigIds(String require_config_keys) {
        SharedPreferences.Editor et = pref.edit();
        et.putString(CONFIG_KEYS, require_config_keys);
        // commit writes synchronously on the calling thread.
        et.commit();
    }
	
	public String getConfigKeys() {
        return pref.getString(CONFIG_KEYS, "");
    }
}
