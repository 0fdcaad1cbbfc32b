/*
 * Reads the iap.cfg asset as UTF-8 JSON and turns its array into a map from each entry's id to a
 * map of its string fields.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IAPSample {
	/**
	 * Sizes the buffer with available() and fills it with one read(); on any failure it returns
	 * the initial empty string, which the parse in getPriceList rejects, leaving the map empty.
	 */
	private static String loadIAPFromAssets(Context context) {
		String json = "";

		try {
			InputStream is = context.getAssets().open("iap.cfg");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			json = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Throwable e) {
		}
		return json;
	}
	
	 public static Map<String, Map<String, String>> getPriceList(Activity activity) {
		 
		 Map<String, Map<String,String>> priceList = new HashMap<String, Map<String,String>>();
		 try {
			 String json = IAPSample.loadIAPFromAssets(activity);
			 Log.e("pay_debug","IAPSample json form asstes: " + json);
			 JSONArray jsonIAP = new JSONArray(json);
			 

			 // Every listed key is required; a missing one throws JSONException, which ends the
			 // loop while keeping the entries already added.
			 for (int i = 0; i < jsonIAP.length(); i++) {
				 Map<String, String> item = new HashMap<String, String>();

				 String id = jsonIAP.getJSONObject(i).getString("id");
				 String price = jsonIAP.getJSONObject(i).getString("price");
				 String name = jsonIAP.getJSONObject(i).getString("name");
				 String miId = jsonIAP.getJSONObject(i).getString("miId");
				 String bdId = jsonIAP.getJSONObject(i).getString("bdId");
				 String lenovoId = jsonIAP.getJSONObject(i).getString("lenovoId");
				 String sms_id = jsonIAP.getJSONObject(i).getString("sms_id");
				 String migu_id = jsonIAP.getJSONObject(i).getString("migu_id");
				 String unipay_id = jsonIAP.getJSONObject(i).getString("unipay_id");
				 String egame_id = jsonIAP.getJSONObject(i).getString("egame_id");

				 item.put("price", price);
				 item.put("name", name);
				 item.put("miId", miId);
				 item.put("bdId", bdId);
				 item.put("lenovoId", lenovoId);
				 item.put("sms_id", sms_id);
				 item.put("migu_id", migu_id);
				 item.put("unipay_id", unipay_id);
				 item.put("egame_id", egame_id);

				 // The optional mm_id key is found by a substring search on the entry's JSON text,
				 // so the text "mm_id" inside any value also passes this check.
				 if (jsonIAP.getJSONObject(i).toString().contains("mm_id")) {
					 String mm_id = jsonIAP.getJSONObject(i).getString("mm_id");
					 item.put("mm_id", mm_id);
				 } 
				 
				 // When two entries share an id, the later one replaces the earlier.
				 priceList.put(id, item);
			 }

		 } catch (JSONException e) {
			 e.printStackTrace();
			 Log.e("pay_debug","IAPSample Exception in getPriceList: " + e);
		 }
		 Log.e("pay_debug","IAPSample the priceList map: " + priceList.toString());
		 return priceList;
	 }
}
