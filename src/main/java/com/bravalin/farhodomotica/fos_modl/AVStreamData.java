package com.bravalin.farhodomotica.fos_modl;

/**
 * Structure holding an AV stream frame and its metadata.
 * 
 */
public class AVStreamData
{
	public int frameType;		
	public int isKeyFrame;
	public int videoFormat;
	public int videoWidth;
	public int videoHeight;
	public int reserve1;
	public int reserve2;
	public int reserve3;
	public int reserve4;
	/**
	 * The length is held separately in dataLen rather than taken from the array.
	 */
	public byte[] data;
	public int dataLen;
}
