/*
 * Sends a command and value to the NMS host and port from Globals through an NMS_Handler, and
 * reduces the reply to one string. A reply whose ms holds GSAOK or IPOK yields its vl, any other
 * reply yields its ms, and no reply yields null.
 */
package com.bravalin.farhodomotica.comms;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NMSConnection {
	
	private static final String LOG_TAG = "Acme Main Server (NMS)";
	private InetAddress mAddress;
	private int mPort;
	protected static final int RESP_MAX_SIZE = 1024;
	private NMS_Handler HandlerNMS = null;
	
	public NMSConnection(String idU) {
		try {
			HandlerNMS = new NMS_Handler(idU,Globals.HOST_NMS,Globals.PORT_NMS);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	private void setAddress(InetAddress address){
		mAddress = address;
	}
	
	private void setPort(int port){
		mPort = port;
	}

	public String sendtoNMSandRcvResp(String ms, String vl) {
		return NMSRequest(ms,vl);
	}

	private String NMSRequest(String ms, String vl) {
		NMS_Response response = HandlerNMS.request(ms,vl);
		if (response == null) {
			return null;
		} else {
			String respSTR = response.NMSgetMs();
			// indexOf matches the tag anywhere in ms, so an ms of GSAOK:3 still returns vl.
			if(respSTR.indexOf("GSAOK")>-1 || respSTR.indexOf("IPOK")>-1) {
				return response != null ? response.NMSgetVl() : null;
			}
			else {
				return response != null ? response.NMSgetMs() : null;
			}
		}
	}
}
