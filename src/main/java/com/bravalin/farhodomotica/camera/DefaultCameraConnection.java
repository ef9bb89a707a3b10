/*
 * Builds and sends HTTP GET requests to camera CGI endpoints through an Apache HttpClient whose
 * connect and read timeouts are fixed when it is built. The user name and URL-encoded password are
 * kept as fields and added to every query string. Static helpers choose the host or stream URL
 * from the connection type. All request methods go through executeAndPrintLog, which turns
 * timeouts and some connection failures into a null response, so callers must expect null instead
 * of an exception.
 */
package com.bravalin.farhodomotica.camera;

import android.util.Log;

import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.dbentities.Camera;

import java.io.IOException;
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
import org.apache.http.params.HttpParams;

public class DefaultCameraConnection {
	/**
	 * The value is in milliseconds and is used for both the connect timeout and the socket read
	 * timeout.
	 */
	private static final int CONN_TIMEOUT = 20000;
	/**
	 * Sentinel value for the three-argument constructor that selects CONN_TIMEOUT, 20000 ms, in
	 * place of a caller-supplied value.
	 */
	public static final int DEFAULT_TIMEOUT = -1;

	private static final String LOG_TAG = "DefaultCameraConnection";
	private HttpClient hc;
	private String user = "";
	/**
	 * Stored already URL-encoded, so getPwd returns the encoded form and not what was passed to
	 * setPwd or the constructor.
	 */
	private String endcodedPwd = "";

	//------------------------------------------------------------------------
	public DefaultCameraConnection(String host, String password) {
		this.user = Camera.DEFAULT_USER;
		// The one-argument URLEncoder.encode uses the platform default charset.
		this.endcodedPwd = URLEncoder.encode(password);

		// HttpClient
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, CONN_TIMEOUT);
		this.hc = new DefaultHttpClient(httpParameters);
	}

	//------------------------------------------------------------------------
	public DefaultCameraConnection(String host, String password, int connTimeout) {
		this.user = Camera.DEFAULT_USER;
		this.endcodedPwd = URLEncoder.encode(password);

		// HttpClient
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		if (connTimeout==DEFAULT_TIMEOUT) {
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, CONN_TIMEOUT);
		}
		else {
			HttpConnectionParams.setConnectionTimeout(httpParameters, connTimeout);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, connTimeout);
		}
		this.hc = new DefaultHttpClient(httpParameters);
	}

	//------------------------------------------------------------------------
	public static String getConnectionAddress(UDPConnection udpConnection, Camera cam) {
		// GATEWAY_NODE_JS gives the remote public address, REMOTE gives the connection's own
		// address, and any other type falls back to the camera's local IP.
		switch (udpConnection.getConnectionType()) {
		case GATEWAY_NODE_JS:
			return udpConnection.getRemotePublicAddress();

		case REMOTE:
			return udpConnection.getAddressAsString();

		default:
			return cam.getIpAddress();
		}

	}

	//------------------------------------------------------------------------
	public static String getVideoStreamUrl(UDPConnection udpConnection, Camera cam) {
		// Uses the same mapping of connection type to host as getConnectionAddress, then appends
		// the videostream.cgi path and the camera's security query string.
		switch (udpConnection.getConnectionType()) {
		case REMOTE:
			return cam.getExternalURLForCamera(udpConnection.getAddressAsString())+"/videostream.cgi"+cam.getSecurityParamsRequest();
		case GATEWAY_NODE_JS:
			return cam.getExternalURLForCamera(udpConnection.getRemotePublicAddress())+"/videostream.cgi"+cam.getSecurityParamsRequest();
		default:
			return cam.getCameraURL()+"/videostream.cgi"+cam.getSecurityParamsRequest();
		}
	}

	//------------------------------------------------------------------------
	public HttpResponse getCameraParamsCGI(String host, int port) {
		HttpResponse res=null;

		String getRequest = "user="+user+"&pwd="+endcodedPwd;

		// The method returns null if the request fails, times out or cannot connect.
		HttpGet get = new HttpGet("http://"+host+":"+port+"/get_camera_params.cgi?"+getRequest);

		try {
			res = executeAndPrintLog(get);                    
		} catch (IOException e) {
			Log.e(LOG_TAG, "decoderControlCGI()", e);
		}

		return res;
	}

	//------------------------------------------------------------------------
	public HttpResponse getParamsCGI(String host, int port) {
		HttpResponse res=null;

		String getRequest = "user="+user+"&pwd="+endcodedPwd;

		HttpGet get = new HttpGet("http://"+host+":"+port+"/get_params.cgi?"+getRequest);

		try {
			res = executeAndPrintLog(get);                    
		} catch (IOException e) {}

		return res;
	}

	//------------------------------------------------------------------------
	public HttpResponse getStatusCGI(String host, int port) {
		HttpResponse res=null;

		String getRequest = "user="+user+"&pwd="+endcodedPwd;

		HttpGet get = new HttpGet("http://"+host+":"+port+"/get_status.cgi?"+getRequest);

		try {
			res = executeAndPrintLog(get);
		} catch (IOException e) {}

		return res;
	}

	//------------------------------------------------------------------------
	public HttpResponse reboot(String ipAddress, int port) {
		HttpResponse res=null;

		HttpGet get;
		// The bounds are exclusive: port 88 takes the CGIProxy.fcgi command form with a "usr"
		// parameter, while port 80 or 5000 takes the reboot.cgi form with "user".
		if (port<5000 && port>80) {
			String getRequest = "cmd=rebootSystem&usr="+user+"&pwd="+endcodedPwd;
			get = new HttpGet("http://"+ipAddress+":"+port+"/cgi-bin/CGIProxy.fcgi?"+getRequest);
		}
		else {
			String getRequest = "user="+user+"&pwd="+endcodedPwd;
			get = new HttpGet("http://"+ipAddress+":"+port+"/reboot.cgi?"+getRequest);
		}

		try {
			res = executeAndPrintLog(get);
		} catch (IOException e) {
			Log.e(LOG_TAG, "get_params.cgi", e);
		}

		return res;
	}

	//------------------------------------------------------------------------
	public HttpResponse setNetworkCGI(Camera camera, String gateway, String dns) {
		HttpResponse res=null;

		// The request goes to the camera's current address and port and sends that same IP back.
		// It uses a fixed /24 mask and a new port of BASE_PORT plus the last octet of the IP.
		// Gateway and DNS are inserted without URL encoding.
		String getRequest = "next_url=rebootme.htm&ip="+camera.getIpAddress() +
				"&mask=255.255.255.0"+
				"&gateway="+gateway +
				"&dns="+dns +
				"&port="+(Camera.BASE_PORT + camera.getLastIPField()) +
				"&user="+user +
				"&pwd="+endcodedPwd;
		HttpGet get = new HttpGet("http://"+camera.getIpAddress()+":"+camera.getPort()+"/set_network.cgi?"+getRequest);

		try {
			res = executeAndPrintLog(get);                    
		} catch (IOException e) {
			// Log only the path so the credentials in the query are not written out
			Log.e(LOG_TAG, get.getURI().getPath(), e);
		}

		return res;
	}

	//------------------------------------------------------------------------
	protected HttpResponse executeMovement(HttpGet get) throws ClientProtocolException, IOException {
		HttpResponse res=null;

		try {
			res = hc.execute(get);

			// The body is closed at once because only the request's effect matters, which frees
			// the connection for the next movement command.
			res.getEntity().getContent().close();

			// The flag is set on success and after each caught failure below. Any other
			// IOException reaches the caller without setting it.
			GlobalVars.movementReleased = true;

			return res;
		} catch (ConnectTimeoutException e) {
			// res is assigned only after execute returns, so the stream is closed here only when
			// the failure came after a response arrived.
			if (res != null)
				res.getEntity().getContent().close();
		} catch (SocketTimeoutException e) {
			if (res != null)
				res.getEntity().getContent().close();
		} catch (org.apache.http.conn.HttpHostConnectException e) {
			if (res != null)
				res.getEntity().getContent().close();
			Log.e(LOG_TAG, "HttpHostConnectException: "+e.getMessage());
		} catch (IllegalStateException e) {
			if (res != null)
				res.getEntity().getContent().close();
			Log.e(LOG_TAG, "IllegalStateException: "+e.getMessage());
		}

		GlobalVars.movementReleased = true;
		return null;
	}

	//------------------------------------------------------------------------
	protected HttpResponse executeAndPrintLog(HttpGet get) throws ClientProtocolException, IOException {
		// Connect and socket timeouts return null without logging, and host-connect and
		// illegal-state failures are logged and also return null. Any other IOException, such as a
		// ClientProtocolException, propagates to the caller.
		try {
			return hc.execute(get);
		} catch (ConnectTimeoutException e) {
		} catch (SocketTimeoutException e) {
		} catch (org.apache.http.conn.HttpHostConnectException e) {
			Log.e(LOG_TAG, "HttpHostConnectException: "+e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "IllegalStateException: "+e.getMessage());
		}
		return null;
	}

	//------------------------------------------------------------------------
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return endcodedPwd;
	}

	public void setPwd(String pwd) {
		// Encodes again on every set, so passing an already encoded value would encode it twice.
		this.endcodedPwd = URLEncoder.encode(pwd);;
	}
}
