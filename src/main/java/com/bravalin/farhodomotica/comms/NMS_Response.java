/*
 * Holds an NMS reply parsed from JSON with fields id, ms and vl, and classifies it by its ms text.
 */
package com.bravalin.farhodomotica.comms;

import com.google.gson.Gson;

public class NMS_Response {
	
	private String id,ms,vl;
	
	public NMS_Response(){}
	
	public NMS_Response(String i, String m){
		id=i; ms=m; vl=vl;
	}

	public String NMSgetId() {
		return id;
	}

	public void NMSsetId(String id) {
		this.id = id;
	}

	public String NMSgetMs() {
		return ms;
	}

	public void NMSsetMs(String ms) {
		this.ms = ms;
	}

	public String NMSgetVl() {
		return vl;
	}

	public void NMSsetVl(String vl) {
		this.vl = vl;
	}

	public NMS_ResponseMessage.Type getResponseType() {
		return NMS_ResponseMessage.getType(ms);
	}

	/**
	 * Malformed JSON gives null instead of an exception, so callers must check for null.
	 */
	public static NMS_Response fromJson(String jsonResponse){
		NMS_Response response = null;
		try {
			response = new Gson().fromJson(jsonResponse, NMS_Response.class);
		} catch (Exception e) { /* catch Gson parse exception */}
		return response;
	}
	
}
