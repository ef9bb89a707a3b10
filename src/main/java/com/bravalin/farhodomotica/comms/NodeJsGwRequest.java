/*
 * Holds three strings, and toString gives their JSON with Gson, using the field names id, ms and
 * ps as keys.
 */
package com.bravalin.farhodomotica.comms;

import com.google.gson.Gson;

public class NodeJsGwRequest {
	
	private String id,ms,ps;
	
	public NodeJsGwRequest(String i, String m, String p){
		id=i; ms=m; ps=p;
	}
	
	@Override
	public String toString() {
		Gson gson = new Gson();
    	return gson.toJson(this);
	}
	
}
