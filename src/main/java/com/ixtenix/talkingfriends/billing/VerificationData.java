/*
 * Holds two spending totals read from the rVD.pI object of a verification response.
 * parseVerificationResponse returns null when either key is missing or not numeric, and throws
 * NullPointerException for a null response.
 */
package com.ixtenix.talkingfriends.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationData {

	private double moneySpentInRequestedApp;
	private double moneySpentInAllApps;
	
	public static VerificationData parseVerificationResponse(JSONObject response) {
		
		VerificationData data = null;
		
		try {
			data = new VerificationData();
			
			JSONObject purchasesInfo = response.getJSONObject("rVD").getJSONObject("pI");
			data.moneySpentInRequestedApp = purchasesInfo.getDouble("mSIRA");
			data.moneySpentInAllApps = purchasesInfo.getDouble("mSIAAs");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return data;
	}

	public double getMoneySpentInRequestedApp() {
		return moneySpentInRequestedApp;
	}

	public double getMoneySpentInAllApps() {
		return moneySpentInAllApps;
	}
	
}
