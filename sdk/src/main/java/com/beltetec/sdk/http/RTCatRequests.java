/*
 * Posts JSON bodies through HttpClient.send to a sessions endpoint and to a per-session tokens
 * endpoint, always sending the one header map the constructor fills with the key, the secret and a
 * JSON content type. getSession and getToken each return the "uuid" field of the reply. A reply
 * without that field, or any exception thrown while building, sending or parsing, becomes null, so
 * callers cannot tell these failures apart.
 */
package com.beltetec.sdk.http;

import java.util.HashMap;

import org.json.JSONObject;

public class RTCatRequests {
	private static final String APIKEY_HEADER = "X-RTCAT-APIKEY";

    private static final String SECRET_HEADER = "X-RTCAT-SECRET";
    private HashMap headers = new HashMap();
    private String baseUrl = null;
    private String apiKey;
    private String apiSecret;
    public RTCatRequests(String baseUrl,String apiKey,String apiSecret){
    	this.baseUrl = baseUrl;
    	this.apiKey = apiKey;
    	this.apiSecret = apiSecret;
    	headers.put(APIKEY_HEADER, apiKey);
    	headers.put(SECRET_HEADER, apiSecret);
    	headers.put("Content-Type","application/json");
    }
    public RTCatRequests(String apiKey,String apiSecret){
    	// The two-argument form uses the built-in base URL; endpoint URLs append "/sessions" to
    	// it, then "/{session id}/tokens" for tokens.
    	this("https://api.media-service.example:443/v0.3",apiKey,apiSecret);
    }
    public String getTokenUrl(String session_uuid) {
        return getSessionUrl() + "/" + session_uuid + "/tokens";
    }
    public String getSessionUrl() {
        return baseUrl + "/sessions";
    }

    public String getSession(String type) {
    	JSONObject data = new JSONObject();
    	try {
    	data.put("type", type);
    	String body = data.toString();
    	String resultJSON = HttpClient.send(getSessionUrl(),headers,body);
		JSONObject result = new JSONObject(resultJSON);
    	if(!result.has("uuid")) return null;
    	return result.getString("uuid");
    	}catch(Exception e){
    		return null;
    	}
    }
    
    public String getToken(String session_id,String type) {
    	JSONObject data = new JSONObject();
    	try {
        	data.put("session_id", session_id);
        	data.put("type", type);
        	String body = data.toString();
        	String url = getTokenUrl(session_id);
        	String resultJSON = HttpClient.send(url,headers,body);
    		JSONObject result = new JSONObject(resultJSON);
        	if(!result.has("uuid")) return null;
        	return result.getString("uuid");
    	} catch(Exception e){
    		return null;
    	}
    }

}
