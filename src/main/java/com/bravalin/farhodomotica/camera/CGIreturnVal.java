/*
 * Mutable holder that pairs an integer return code with a string payload; both are set in the
 * constructor and can be replaced through the setters.
 */
package com.bravalin.farhodomotica.camera;

public class CGIreturnVal {
	private int codeReturn;
	private String dataReturn;
	
	public CGIreturnVal(int Code, String Data){
		codeReturn = Code;
		dataReturn = Data;
	}
	
	public int getReturnCode(){
		return codeReturn;
	}
	
	public void setReturnCode(int Code){
		codeReturn = Code;
	}
	
	public String getReturnData(){
		return dataReturn;
	}
	
	public void setReturnData(String Data){
		dataReturn = Data;
	}

}
