/*
 * Holds one NMS request as user id, command, value and pass, and turns itself into JSON for
 * NMS_Handler to encrypt.
 */
package com.bravalin.farhodomotica.comms;

import com.google.gson.Gson;

public class NMS_Request {
	
	private String id,ms,vl,ps;
	
	public NMS_Request(){}
	
	public NMS_Request(String i, String m, String v, String p){
		id=i; ms=m; vl=v; ps=p;
	}
	
	public String NMSgetId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String NMSgetPs() {
		return ps;
	}
	
	public void NMSsetPs(String ps) {
		this.ps = ps;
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
	
	@Override
	public String toString() {
		Gson gson = new Gson();
    	// Gson writes the private fields under their own names, id, ms, vl and ps, and leaves null
    	// fields out by default.
    	return gson.toJson(this);
	}
	
}
