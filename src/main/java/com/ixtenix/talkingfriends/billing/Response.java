/*
 * Pairs a server JSON body with its HTTP code. empty gives a blank object, while the constructor
 * also accepts the null body left by failed requests.
 */
package com.ixtenix.talkingfriends.billing;

import org.json.JSONObject;

public class Response {

	private final JSONObject responseBody;
	private final int responseCode;
	
	public Response(JSONObject responseBody, int responseCode) {
		this.responseBody = responseBody;
		this.responseCode = responseCode;
	}

	public static Response empty(int code) {
		return new Response(new JSONObject(), code);
	}

	public JSONObject getBody() {
		return responseBody;
	}
	
	public int getCode() {
		return responseCode;
	}
	
}
