/*
 * Carries one NMS request over a new TCP connection. The command is wrapped in a JSON NMS_Request,
 * padded, AES-encrypted and Base64-encoded, then sent as one line. The reply is read until it
 * decrypts and parses as an NMS_Response. request runs the steps in order: build, connect with up
 * to five tries, open streams, send with up to three tries, filter by type, then close.
 */
package com.bravalin.farhodomotica.comms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.kobjects.base64.Base64;

public class NMS_Handler {

	private static final String TAG = "NMS_Handler";

	// .. Configuración de encriptación AES 256
	private static final byte[] NMS_KEY_VALUE = "PLACEHOLDER_NMS_AES_KEY_32_BYTES".getBytes() ;
    private static final byte[] NMS_INIT_VECTOR = { 0,0 ,0 ,0 ,0 ,0 ,0 ,0, 0, 0,0 ,0 ,0, 0, 0, 0 };
	private static final String NMS_REQUEST_PASS = "<NMS_REQUEST_PASS>";
	private String idU;
	private AES256Cipher cipher;
	private InetAddress remoteAddress = null;
	private int remotePort = -1;

		
	protected NMS_Handler(String idU, InetAddress remoteAddress, int remotePort){
		this.idU = idU;
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		cipher = new AES256Cipher(NMS_INIT_VECTOR, NMS_KEY_VALUE);
	}

	/**
	 * The host name is resolved once here, and an unresolvable name throws to the caller.
	 */
	protected NMS_Handler(String idU, String remoteAddress, int remotePort) throws UnknownHostException {
		this(idU,InetAddress.getByName(remoteAddress),remotePort);
	}

	private NMS_Response send(String cmdEncrypted, PrintWriter out, BufferedReader in) {
		NMS_Response resp = null;
		try {
			char[] buf = new char[2048];
			out.println(cmdEncrypted);
			out.flush();
			StringBuilder sb = new StringBuilder();
			// The reply may come in several chunks, so each chunk is appended and the whole text
			// is tried again until it parses. A read timeout throws, is caught below and ends the
			// attempt with null.
			while( resp == null ) {
				int bRead = in.read(buf);
				if(bRead == -1) return null; // se cerró el socket
				sb.append(buf, 0, bRead);
				// A decode, decrypt or parse failure only means the reply is incomplete so far.
				try { resp = NMS_Response.fromJson( decrypt(sb.toString()) ); } catch(Exception e) { resp = null; }
			}
		} catch(Exception e){}
		return resp;
	}
	
	protected NMS_Response request( String msg, String valor ) {
		NMS_Response outResp = null;
		String reqEncrypted = null;

		try { reqEncrypted = buildNMSRequest(msg,valor); } catch(Exception e) { return null; }

		int retries = 5; Socket socketTCP = null;
		// The test runs before the decrement, so the body runs five times, and after the fifth
		// failure retries is 0.
		while( retries-- > 0 ) {
			try {
				socketTCP = new Socket();
				socketTCP.connect(new InetSocketAddress(remoteAddress, remotePort), Globals.TIMEOUT_REQUEST_NMS);
				// The same one-second limit bounds each read in send.
				socketTCP.setSoTimeout(Globals.TIMEOUT_REQUEST_NMS);
				break;
			} catch (Exception e) { }
			if( retries == 0 ) { return null; }
			try {Thread.sleep(50);} catch (Exception ex) { }
		}
		
		PrintWriter osw = null; BufferedReader br = null;
		try {
			OutputStream os = socketTCP.getOutputStream();
			osw = new PrintWriter(os, true);
			InputStream sr = socketTCP.getInputStream();
			br =  new BufferedReader(new InputStreamReader(sr));		
		} catch(Exception e ) {
			if(osw != null) osw.close();
			if(br != null) try {br.close();} catch (IOException ex) {}
			if(socketTCP != null && ! socketTCP.isClosed())
				try {socketTCP.close();} catch (IOException ex) { ex.printStackTrace(); }
			return null;
		}
		
		int send_retries = 3;
		try {
			// Only a null reply is retried, after SLEEP_BETWEEN_RETRIES_NMS ms, and the line is
			// resent on the same open socket. Any parsed reply ends the loop.
			while( send_retries-- > 0 ) {
				outResp = send(reqEncrypted,osw,br);
				if( outResp == null ) {
					try { Thread.sleep(Globals.SLEEP_BETWEEN_RETRIES_NMS); } catch (InterruptedException ex) { }
					continue; // sin respuesta: se reintenta
				}
				// ERROR and UNKNOWN replies become null, just like no reply, and are not retried.
				switch( outResp.getResponseType() ) {
					case GSAOK: case GSAEMPTY: // las respuestas GSAOK y GSAEMPTY las tratamos al más alto nivel:
					case IPOK: // respuesta tipo IPOK
					case NODATA: case AAT_OK: case AAT_ERROR: case AAT_FULL: case AAT_DEL:
						break;
					default: // ERROR o respuesta desconocida
						outResp = null;
				}
				break;
			}
		} catch( Exception e ) { outResp = null; }

		osw.close();
		try {br.close();} catch (IOException e) {}	
		if(socketTCP != null && ! socketTCP.isClosed())
			try {socketTCP.close();} catch (IOException e) { e.printStackTrace(); }
		return outResp;
	}
	
	private String buildNMSRequest( String cmmd, String vl) throws Exception {
		NMS_Request nq = new NMS_Request(idU,cmmd,vl,NMS_REQUEST_PASS);
		// JSON con id (usuario), ms (comando), vl (valor) y ps (clave), cifrado
		return encrypt(nq.toString());
	}

	private String encrypt( String req ) throws Exception {
		// 64 chars justify para NMS (padding).
		String reqPadded = "                                                                " + req;
		return Base64.encode(cipher.encrypt(reqPadded.getBytes()));
	}

	private String decrypt( String resp ) throws Exception {
		// trim removes the padding spaces before JSON parsing.
		return new String( cipher.decrypt(Base64.decode(resp)),"UTF-8").trim();
	}
	 
}
