/*
 * Maps the ms text of an NMS reply to a Type, with null or unmatched text giving UNKNOWN.
 */
package com.bravalin.farhodomotica.comms;

public class NMS_ResponseMessage {
	
	protected final static String NODATA = "NODATA";
	protected final static String AAT_OK = "AAT_OK";
	protected final static String AAT_ERROR = "AAT_ERROR";
	protected final static String ERROR = "ERROR";
	protected final static String AAT_FULL = "AAT_FULL";
	protected final static String AAT_DEL = "AAT_DEL";
	protected final static String GSAOK = "GSAOK";
	protected final static String GSAEMPTY = "GSAEMPTY";
	protected final static String IPOK = "IPOK";
	
	/**
	 * The first three tags must match exactly and the rest only as prefixes, all case-sensitive.
	 * AAT_OK followed by extra text gives UNKNOWN, while AAT_FULL followed by text still gives
	 * AAT_FULL.
	 */
	public static Type getType(String msg){
		if( msg == null ) return Type.UNKNOWN;
		if( msg.equals(NODATA) ) return Type.NODATA;
		if( msg.equals(AAT_OK) ) return Type.AAT_OK;
		if( msg.equals(AAT_ERROR) ) return Type.AAT_ERROR;
		if( msg.startsWith(ERROR) ) return Type.ERROR;
		if( msg.startsWith(AAT_FULL) ) return Type.AAT_FULL;
		if( msg.startsWith(AAT_DEL) ) return Type.AAT_DEL;
		if( msg.startsWith(GSAOK) ) return Type.GSAOK;
		if( msg.startsWith(GSAEMPTY) ) return Type.GSAEMPTY;
		if( msg.startsWith(IPOK) ) return Type.IPOK;
		return Type.UNKNOWN;
	}

	public enum Type {
		NODATA,AAT_OK,AAT_ERROR,ERROR,AAT_FULL,AAT_DEL,GSAOK,GSAEMPTY,IPOK,UNKNOWN
	}
}
