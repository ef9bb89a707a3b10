/*
 * Builds and sends CGI HTTP GET requests to a camera, putting a user name and a URL-encoded
 * password in every query string. Each request goes through executeAndPrintLog on one shared
 * DefaultHttpClient, which turns timeouts and refused connections into a null response. The query
 * methods pass that response to getValorOfClave, which extracts one XML element's text and folds
 * status, missing data and login failures into a CGIreturnVal code. reboot and setNetworkCGI
 * instead return the raw response, which may be null. getConnectionAddress chooses the host to
 * contact from the UDP link type.
 */
package com.bravalin.farhodomotica.camera;

import android.util.Log;

import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.dbentities.Camera;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HDCameraConnection_CGI {

	private static final String LOG_TAG = "HDCameraConnection_CGI";

	/**
	 * Shared by every request made through this instance; its timeouts are fixed when it is
	 * constructed.
	 */
	private HttpClient hc;

	/**
	 * Sentinel for the three-argument constructor, meaning "use CONN_TIMEOUT".
	 */
	public final static int DEFAULT_TIMEOUT = -1;
	/**
	 * Milliseconds, applied both to connecting and to socket reads.
	 */
	private static final int CONN_TIMEOUT = 10000;

	private String user = "";
	/**
	 * Holds the password already URL-encoded, e.g. "a b&c" is stored as "a+b%26c"; setPwd encodes
	 * its argument the same way.
	 */
	private String endcodedPwd = "";

	/**
	 * @param ip
	 * @param pwd
	 */
	public HDCameraConnection_CGI(String ip, String pwd) {
		super();
		// The user starts as Camera.DEFAULT_USER, and only setUser changes it. The ip argument is
		// not kept, since every request method takes its own address.
		this.user = Camera.DEFAULT_USER;
		this.endcodedPwd = URLEncoder.encode(pwd);

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, CONN_TIMEOUT);
		this.hc = new DefaultHttpClient(httpParams);
	}

	/**
	 * @param ip
	 * @param pwd
	 * @param timeout timeout in ms, or DEFAULT_TIMEOUT
	 */
	public HDCameraConnection_CGI(String ip, String pwd, int timeout) {
		super();
		this.user = Camera.DEFAULT_USER;
		this.endcodedPwd = URLEncoder.encode(pwd);

		BasicHttpParams httpParams = new BasicHttpParams();
		// Any value other than DEFAULT_TIMEOUT is used as given for both timeouts, e.g. 3000
		// allows 3 s to connect and 3 s per read.
		switch (timeout) {
		case DEFAULT_TIMEOUT:
			HttpConnectionParams.setConnectionTimeout(httpParams, CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, CONN_TIMEOUT);
			break;
		default:
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			break;
		}
		this.hc = new DefaultHttpClient(httpParams);
	}

	/**
	 * REMOTE links use the UDP connection's own address, GATEWAY_NODE_JS links use the remote
	 * public address, and every other type uses the camera's stored IP.
	 */
	public static String getConnectionAddress(UDPConnection udpc, Camera cam) {
		switch (udpc.getConnectionType()) {
		case REMOTE:
			return udpc.getAddressAsString();
		case GATEWAY_NODE_JS:
			return udpc.getRemotePublicAddress();
		default:
			return cam.getIpAddress();
		}
	}

	/**
	 * Asks for P2P info and accepts the uid element only if it is longer than 23 characters; a
	 * shorter value comes back as 404 with empty data.
	 */
	public CGIreturnVal hdCameraCGI_getUID(String address, int port) {
		String services = "/cgi-bin/CGIProxy.fcgi?usr=" + user + "&pwd=" + endcodedPwd
				+ "&cmd=getP2PInfo";
		HttpGet get = new HttpGet("http://" + address + ":" + port + services);

		HttpResponse response;
		try {
			response = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "getUID", e);
			return retornarERROR();
		}

		return getValorOfClave(response, "uid", 23);
	}

	public CGIreturnVal hdCameraCGI_getName(String address, int port) {
		String services = "/cgi-bin/CGIProxy.fcgi?usr=" + user + "&pwd=" + endcodedPwd
				+ "&cmd=getDevInfo";
		HttpGet get = new HttpGet("http://" + address + ":" + port + services);

		HttpResponse response;
		try {
			response = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "getNAME", e);
			return retornarERROR();
		}

		// devName must be at least two characters long.
		return getValorOfClave(response, "devName", 1);
	}

	public CGIreturnVal hdCameraCGI_getEstadoMotionDetector(String address, int port) {
		String services = "/cgi-bin/CGIProxy.fcgi?usr=" + user + "&pwd=" + endcodedPwd
				+ "&cmd=getDevState";
		HttpGet get = new HttpGet("http://" + address + ":" + port + services);

		HttpResponse response;
		try {
			response = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "getMOTION", e);
			return retornarERROR();
		}

		// A minimum length of 0 means any non-empty value, such as "0", is accepted.
		return getValorOfClave(response, "motionDetectAlarm", 0);
	}
	
	/**
	 * Resetea la HDCamera a los valores de fabrica
	 */
	public CGIreturnVal hdCameraCGI_restoreToFactoryDefaults(String address, int port) {
		String services = "/cgi-bin/CGIProxy.fcgi?usr=" + user + "&pwd=" + endcodedPwd
				+ "&cmd=restoreToFactorySetting";
		HttpGet get = new HttpGet("http://" + address + ":" + port + services);

		HttpResponse response;
		try {
			response = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "resetCam", e);
			return retornarERROR();
		}

		return getValorOfClave(response, "result", 0);
	}

	/**
	 * Returns a returnVal with the generic error code
	 */
	public CGIreturnVal retornarERROR() {
		// 400 with empty data marks a request that threw IOException before any response.
		return new CGIreturnVal(HttpURLConnection.HTTP_BAD_REQUEST, "");
	}

	/**
	 * @param response
	 * @param clave
	 * @param logitudMinima
	 * @return retorna el Valor de la clave proporcionada
	 */
	public CGIreturnVal getValorOfClave(HttpResponse response, String clave,
										  int logitudMinima) {
		// Starts as 404, which is also the result when a 200 body holds neither the element nor
		// the result -2 marker. Returns null only if reading the body fails.
		CGIreturnVal retorno = new CGIreturnVal(HttpURLConnection.HTTP_NOT_FOUND, "");
		// executeAndPrintLog returns null on a timeout or refused connection, and that is reported
		// here as 408.
		if (response == null) {
			retorno.setReturnCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
			retorno.setReturnData("");
		} else { // hay respuesta
			switch (response.getStatusLine().getStatusCode()) {

			case HttpURLConnection.HTTP_OK: // solo valido para XML
				// Obtenemos el XML recibido y cerramos la conexion http
				String xml = null;
				try {
					xml = EntityUtils.toString(response.getEntity(), "utf-8");
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				// A body containing <result>-2</result> is treated as bad credentials (401), even
				// if the element is present. The value starts clave.length()+2 characters after
				// the opening '<': "<devName>Cam1</devName>" yields "Cam1", which returns 200 with
				// minimum length 1.
				if (xml.contains("<" + clave + ">") && !xml.contains("<result>-2</result>")) {
					String pwd_return = xml.substring(
							xml.indexOf("<" + clave + ">") + clave.length() + 2,
							xml.indexOf("</" + clave + ">"));

					// The value must be strictly longer than the minimum, so with logitudMinima 1
					// a one-character name is rejected as 404.
					if (pwd_return.length() > logitudMinima) {
						retorno.setReturnCode(200);
						retorno.setReturnData(pwd_return);
					} else { // longitud invalida
						retorno.setReturnCode(HttpURLConnection.HTTP_NOT_FOUND);
						retorno.setReturnData("");
					}
				} else if (xml.contains("<result>-2</result>")) {
					retorno.setReturnCode(HttpURLConnection.HTTP_UNAUTHORIZED);
					retorno.setReturnData("");
				}
				break;

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				retorno.setReturnCode(HttpURLConnection.HTTP_UNAUTHORIZED);
				retorno.setReturnData("");
				break;
			default:
				retorno.setReturnCode(HttpURLConnection.HTTP_NOT_FOUND);
				retorno.setReturnData("");
				break;
			}
		}
		return retorno;
	}

	/**
	 * Unlike the query methods, this returns the raw response. It is null when the request timed
	 * out, failed to connect or threw IOException.
	 */
	public HttpResponse reboot(String address, int port) {
		String get_params = "/reboot.cgi?user=" + user + "&pwd=" + endcodedPwd;

		HttpGet get = new HttpGet("http://" + address + ":" + port + get_params);

		HttpResponse response = null;
		try {
			response = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "get_params.cgi", e);
		}

		return response;
	}

	/**
	 * Fija la configuracion de red de la camara
	 * 
	 * @param cam
	 * @param gateway
	 * @param dns
	 */
	public HttpResponse setNetworkCGI(Camera cam, String gateway, String dns) {
		String get_params = "/set_network.cgi?next_url=rebootme.htm&ip="
				+ cam.getIpAddress() + "&mask=255.255.255.0&gateway=" + gateway
				+ "&dns=" + dns + "&port="
				+ (Camera.BASE_PORT + cam.getLastIPField()) + "&user=" + user + "&pwd="
				+ endcodedPwd;

		HttpGet get = new HttpGet("http://" + cam.getIpAddress() + ":"
				+ cam.getPort() + get_params);

		HttpResponse response = null;
		try {
			response = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "set_network.cgi", e);
		}

		return response;
	}

	/**
	 * Connect and socket timeouts, HttpHostConnectException and IllegalStateException are
	 * swallowed and each yields null. Other IOExceptions, including ClientProtocolException, reach
	 * the caller.
	 */
	protected HttpResponse executeAndPrintLog(HttpGet get)
			throws ClientProtocolException, IOException {
		try {
			return hc.execute(get);
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			// timeouts return null
		} catch (HttpHostConnectException e) {
			Log.e(LOG_TAG, "HttpHostConnectException: " + e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "IllegalStateException: " + e.getMessage());
		}

		return null;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Returns the encoded form, not the password as it was given.
	 */
	public String getPwd() {
		return endcodedPwd;
	}

	public void setPwd(String pwd) {
		this.endcodedPwd = URLEncoder.encode(pwd);
	}

}
