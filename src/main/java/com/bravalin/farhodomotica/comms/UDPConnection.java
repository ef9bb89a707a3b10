/*
 * Sends text commands over UDP to a host and port stored in the instance and reads back text
 * replies, with retry loops and timeouts. Each exchange method opens its own DatagramSocket, sends
 * through the private sendDatagram, reads through receiveMsg, closes the socket, and returns a
 * reply string or null. When the connection type is GATEWAY_NODE_JS, sendDataAndRcvResp and
 * sendRFAndWaitResp pass the data to a NodeJsGwHandler instead, and sendDataAndWaitResp and
 * sendDataAndWaitExpected return "OPER" at once. The target is set by the constructors,
 * setServerURL or setServerUrlGw, and the last one also writes the shared
 * Globals.IN_USE_PnPserver.
 */
package com.bravalin.farhodomotica.comms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Holds one target endpoint; every exchange opens a fresh local socket, so no socket outlives a
 * single call.
 */
public class UDPConnection {

	/**
	 * Only GATEWAY_NODE_JS changes behaviour in this class; LAN and REMOTE both take the direct
	 * UDP path.
	 */
	public enum ConnType {
	    LAN,
	    REMOTE,
	    GATEWAY_NODE_JS;
	}

	private static final String LOG_TAG = "UDPConnection";

	protected static final int RESP_MAX_SIZE = 1024;
	private ConnType connectionType = ConnType.LAN;
	private InetAddress mAddress;
	private int mPort;
	/**
	 * Built from the Globals server and port at construction time; it stays null if that host
	 * cannot be resolved.
	 */
	private NodeJsGwHandler serverPnP_handler = null;
	private int nodeServerUsed = 0;			//public NodeJS server used
	/**
	 * Static, so the first instance that learns the public address fills it for every instance.
	 */
	private static String remotePublicAddress;



	/**
	 * Leaves mAddress null, mPort 0 and the type LAN, so setServerURL or setServerUrlGw must run
	 * before any direct send or getAddressAsString.
	 */
	public UDPConnection (String gwName, int nodeServerUsed) {
		this.nodeServerUsed = nodeServerUsed;

		try{
			serverPnP_handler = new NodeJsGwHandler(gwName, Globals.IN_USE_PnPserver, Globals.IN_USE_PnPport);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The DNS lookup runs first, so an unknown serverURL throws before the handler is built and no
	 * object is returned.
	 */
	public UDPConnection(String gwName, int nodeServerUsed, int port, String serverURL, ConnType connType) throws UnknownHostException {
		this.nodeServerUsed = nodeServerUsed;

		setAddress(InetAddress.getByName(serverURL));
		setPort(port);
		setConnType(connType);

		try{
			serverPnP_handler = new NodeJsGwHandler(gwName, Globals.IN_USE_PnPserver, Globals.IN_USE_PnPport);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indexes 1 to 5 each pick a server, and any other value falls back to the same server as 1;
	 * for example, 7 takes the default branch.
	 */
	public void setServerUrlGw(int nodeServerUsed){

		this.nodeServerUsed = nodeServerUsed;
		switch (nodeServerUsed) {
			case 1:
				Globals.IN_USE_PnPserver = "203.0.113.10";
				break;
			case 2:
				Globals.IN_USE_PnPserver = "203.0.113.20";
				break;
			case 3:
				Globals.IN_USE_PnPserver = "203.0.113.30";
				break;
			case 4:
				Globals.IN_USE_PnPserver = "203.0.113.40";
				break;
			case 5:
				Globals.IN_USE_PnPserver = "203.0.113.50";
				break;
			default:
				Globals.IN_USE_PnPserver = "203.0.113.10";
				break;
		}
		// Un servidor de pruebas se indica con la propiedad bravalin.gateway
		Globals.IN_USE_PnPserver = System.getProperty("bravalin.gateway", Globals.IN_USE_PnPserver);
		try {
			setAddress(InetAddress.getByName(Globals.IN_USE_PnPserver));
			// Points this instance and its handler at the same resolved host, so the direct and
			// gateway paths stay in step.
			serverPnP_handler.setAddress(InetAddress.getByName(Globals.IN_USE_PnPserver));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// The port comes from Globals and is not changed by the switch above.
		setPort(Globals.IN_USE_PnPport);
		setConnType(ConnType.GATEWAY_NODE_JS);
	}


	public void setServerURL(String serverURL, int port, ConnType connType) throws UnknownHostException {

		setAddress(InetAddress.getByName(serverURL));
		setPort(port);
		setConnType(connType);

	}

	private void setAddress(InetAddress address){
		mAddress = address ;
	}

	private void setPort(int port){
		mPort = port ;
	}

	private void setConnType(ConnType connType) {
		connectionType = connType ;
	}

	public ConnType getConnectionType(){return connectionType;}
	
	/**
	 * Needs an address to have been set; with the address still null this call throws.
	 */
	public String getAddressAsString() {
		return mAddress.getHostAddress();
	}

	public int getPort() {
		return mPort;
	}

	// send a datagram and close connection
	public void sendDatagram(String message) throws IOException {
		// Fire-and-forget: no reply is read, a SocketException is only printed, and other
		// IOExceptions from send propagate after the finally block closes the socket.
		DatagramSocket s = null ;
		
		try {
			s = new DatagramSocket() ;
			byte[] buffer = message.getBytes();
			DatagramPacket socketPacket;
			socketPacket = new DatagramPacket(buffer, buffer.length , mAddress, mPort);
			s.send(socketPacket);
			
		} catch (SocketException e) {
			e.printStackTrace();
		} finally {
			
			if (s != null){
				try {
					s.close();
				} catch (Exception e) {}
			}
		}
	}
	

	
	/**
	 * Sends from the caller's socket so the reply arrives on the same local port that receiveMsg
	 * then listens on.
	 */
	private void sendDatagram(DatagramSocket socket, String message) throws IOException {
		byte[] buffer = message.getBytes();
		socket.send (new DatagramPacket(buffer, buffer.length , mAddress, mPort));
	}


	
	/**
	 * Blocks until a datagram arrives or the socket timeout raises SocketTimeoutException;
	 * datagrams longer than 1024 bytes are cut to 1024.
	 */
	private static String receiveMsg(DatagramSocket socket) throws IOException{
		byte[] buffer = new byte[1024] ; //buffer here 1024
		DatagramPacket rcvPacket = new DatagramPacket(buffer, buffer.length);
		socket.receive(rcvPacket);
		// The last received byte is dropped, so a 5-byte datagram gives its first 4 characters; an
		// empty datagram gives length -1 and throws, which callers catch as a generic Exception.
		return new String(rcvPacket.getData(), 0, rcvPacket.getLength() - 1);
	}
	

	
	/**
	 * Makes maxRetries receive attempts: the first waits the given timeout, later ones 5000 ms,
	 * and a timeout on the final attempt returns null.
	 */
	private static String receiveMsgAsString(DatagramSocket socket,int maxRetries, int timeout) throws IOException {

		String msgRx = "";

		try {
			socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		byte[] buffer = new byte[1024];
		DatagramPacket rcvPacket = new DatagramPacket(buffer, buffer.length);

		for (int i=1; i<=maxRetries;i++){
			try {
				socket.receive(rcvPacket);
				msgRx = new String(rcvPacket.getData(), 0, rcvPacket.getLength() -1);
			}
			catch (SocketTimeoutException e) {
				if (i==1){
					try {
						socket.setSoTimeout(5000); // set the timer in 5 seg
					}
					catch (SocketException se) {
						se.printStackTrace();
						return null;
					}
				}
				if (i==maxRetries){
					return null;
				}
			}
		}
		return msgRx;
	}

	public String sendDataAndRcvResp(String data) {
		// Defaults to 5 attempts with a 5000 ms first wait.
		return sendDataAndRcvResp(data, 5, 5000);
	}

	public String sendDataAndRcvResp(String data, int maxRetries, int delay) {

		DatagramSocket socket = null;
		String msg = null;
		boolean reTry = false;

		try {
			socket = new DatagramSocket();      // For 2 way comms

		} catch (java.net.SocketException e) {
			e.printStackTrace();
			return null;
		}

		// Gateway connections go through the NodeJS handler
		if (connectionType == ConnType.GATEWAY_NODE_JS){
			try { socket.close(); } catch (Exception e2) {}
			msg = gwNodeJsRequest(data);
			return msg;
		}

		try {
			// A 1 ms timeout lets the drain loop below end almost at once when nothing is queued.
			socket.setSoTimeout(1);
		} catch (SocketException e) {
			e.printStackTrace();
		}

		byte[] buffer = new byte[1024];
		DatagramPacket rcvPacket = new DatagramPacket(buffer, buffer.length);
		msg = "";

		// Drain pending datagrams until the short timeout expires
		while (true) {
			try {
				socket.receive(rcvPacket);
				msg = new String(rcvPacket.getData(), 0, rcvPacket.getLength() - 1);
			}
			catch (Exception e) {
				break;
			}
		}

		try {
			socket.setSoTimeout(delay); // set the response timeout
		} catch (SocketException e) {
			e.printStackTrace();
		}

		int i = 0;
		boolean finished = false;
		// Each pass sends data again and waits for one reply; timeouts on every pass give
		// maxRetries sends and then null.
		while (i<=maxRetries && !finished){
			i++;
			try {
				sendDatagram(socket, data);
				msg = receiveMsg(socket);
				// Replies starting with OPER or ER are retried while attempts remain; with
				// maxRetries 5, an ER on the fifth send is returned as is.
				if ( (msg.startsWith("OPER") || msg.startsWith("ER")) && i< maxRetries){
					continue;
				}
				finished = true;
			}
			catch (Exception e) {
				if (e instanceof SocketTimeoutException) { reTry= true;}
				else { reTry = false;}
				// After the first failure the wait is fixed at 5000 ms, whatever delay was passed.
				if (i==1){
					try {
						socket.setSoTimeout(5000); // set the timer in 5 seg
					}
					catch (SocketException se) {
						se.printStackTrace();
						msg = null;
					}
				}
				if (i==maxRetries){
					msg = null;
					finished = true;
				}
			}
		}

		if (socket != null)	try { socket.close(); } catch (Exception e2) {}

		return msg;
	}

	/**
	 * Runs a small exchange: the first reply must start with OPOK, and after a timeout it polls
	 * with "OPRR/", confirms with "OPRS/" once the echo of dataTx arrives, and maps the outcome to
	 * "OPOK", "OPER" or null.
	 */
	public String sendDataAndWaitResp(String dataTx, int maxRetries, int delay) {

		DatagramSocket socket = null;
		String respondRx = "";
		String dataSend = "";
		boolean reTry = false;
		boolean finished = false;
		int retryNumber = 0;

		try {
			socket = new DatagramSocket();      // For 2 way comms

		} catch (java.net.SocketException e) {
			e.printStackTrace();
			return null;
		}

		// Gateway connections are not supported here
		if (connectionType == ConnType.GATEWAY_NODE_JS){
			if (socket != null)	try { socket.close(); } catch (Exception e2) {}
			return "OPER";
		}

		try {
			socket.setSoTimeout(delay); // set the response timeout
		} catch (SocketException e) {
			e.printStackTrace();
		}


		// Intentar enviar. Esperar la respuesta
		/*
		 * Si no recibo, intentar despertar el nodo
		 * Esperar el numero de segundos para recoger el ACK
		 */

		retryNumber = 0;
		dataSend = dataTx;
		int stepTX = 0;

		while (retryNumber<maxRetries && !finished){
			retryNumber++;
			try {
				sendDatagram(socket, dataSend);
				respondRx = receiveMsg(socket);
				// stepTX is 0 for the first reply, 1 after the first attempt timed out, and 2
				// after "OPRS/" has been sent.
				switch (stepTX){
					case 0:					// Check for receiving ACK
						if (!respondRx.startsWith("OPOK")) respondRx = "OPER";
						finished = true;
						break;
					case 1:					// Check for receiving RSP and put retryNumber to 1
						// An echo of dataTx resets retryNumber to 0, giving the confirmation step
						// a full budget of attempts.
						if (respondRx.contains(dataTx)){
							dataSend = "OPRS/";
							stepTX = 2;
							retryNumber = 0;
						}
						else {
							// A reply that is neither the echo nor OPOK or OPER sends dataTx
							// again, judged as a first reply.
							if (!respondRx.contains("OPOK") && !respondRx.contains("OPER")){
								stepTX = 0;
								dataSend = dataTx;
							}
							else if (respondRx.contains("OPOK")){
								finished = true;
								respondRx = "OPOK";
							}
							else {
								finished = true;
								respondRx = "OPER";
							}
						}
						break;
					case 2:					// Check for receiving OPRSOPOK
						if (respondRx.contains("OPRSOPOK")) respondRx = "OPOK";
						else {
							respondRx = "OPER";
						}
						finished = true;
						break;
					default:
						respondRx = "OPER";
						finished = true;
						break;
				}
			}
			catch (Exception e) {
				if (e instanceof SocketTimeoutException) { reTry= true;}
				else { reTry = false;}
				// Only a failure on the first attempt switches to polling; later failures keep the
				// current step.
				if (retryNumber == 1){stepTX = 1;}
				try {
					// Polling waits are shortened to 500 ms.
					socket.setSoTimeout(500);
				}
				catch (SocketException se) {
					se.printStackTrace();
					respondRx = null;
					break;
				}

				if (retryNumber==maxRetries){
					respondRx = null;
					break;
				}
				else{dataSend = "OPRR/";}
			}
		}

		try { socket.close(); } catch (Exception e2) {}

		return respondRx;
	}

	/**
	 * Works like sendDataAndWaitResp but succeeds on the expected prefix and returns the reply
	 * from its first occurrence; for example, expected "ST" and reply "xxST12" in step 2 give
	 * "ST12".
	 */
	public String sendDataAndWaitExpected(String dataTx, int maxRetries, int delay, String expected) {

		DatagramSocket socket = null;
		String respondRx = "";
		String dataSend = "";
		boolean reTry = false;
		boolean finished = false;
		int retryNumber = 0;

		try {
			socket = new DatagramSocket();      // For 2 way comms

		} catch (java.net.SocketException e) {
			e.printStackTrace();
			return null;
		}

		// Gateway connections are not supported here
		if (connectionType == ConnType.GATEWAY_NODE_JS){
			if (socket != null)	try { socket.close(); } catch (Exception e2) {}
			return "OPER";
		}

		try {
			socket.setSoTimeout(delay); // set the response timeout
		} catch (SocketException e) {
			e.printStackTrace();
		}


		// Intentar enviar. Esperar la respuesta
		/*
		 * Si no recibo, intentar despertar el nodo
		 * Esperar el numero de segundos para recoger el ACK
		 */

		retryNumber = 0;
		dataSend = dataTx;
		int stepTX = 0;

		// If attempts run out without a match and without a timeout on the last one, the last
		// reply is returned unchanged, so callers must check that it starts with expected.
		while (retryNumber<maxRetries && !finished){
			retryNumber++;
			try {
				sendDatagram(socket, dataSend);
				respondRx = receiveMsg(socket);
				switch (stepTX){
					case 0: // Check for receiving expected
						if (respondRx.startsWith(expected)) {respondRx = respondRx.substring(respondRx.indexOf(expected)); finished = true;}
						break;
					case 1:					// Check for receiving RSP and put retryNumber to 1
						if (respondRx.contains(dataTx)){
							dataSend = "OPRS/";
							stepTX = 2;
							retryNumber = 0;
						}
						else {
							if (!respondRx.contains(expected)) {
								stepTX = 0;
								dataSend = dataTx;
							}
							else { respondRx = respondRx.substring(respondRx.indexOf(expected)); finished = true;}
						}
						break;
					case 2:					// Check for receiving expected
						if (respondRx.contains(expected)) {respondRx = respondRx.substring(respondRx.indexOf(expected)); finished = true;}
						break;
					default:
						respondRx = "OPER";
						finished = true;
						break;
				}
			}
			catch (Exception e) {
				if (e instanceof SocketTimeoutException) { reTry= true;}
				else { reTry = false;}
				if (retryNumber == 1){stepTX = 1;}
				try {
					socket.setSoTimeout(500);
				}
				catch (SocketException se) {
					se.printStackTrace();
					respondRx = null;
					break;
				}

				if (retryNumber==maxRetries){
					respondRx = null;
					break;
				}
				else{dataSend = "OPRR/";}
			}
		}

		try { socket.close(); } catch (Exception e2) {}

		return respondRx;
	}

	/**
	 * The same send, poll and confirm exchange as sendDataAndWaitResp, using "OK" and "ER" as
	 * results and a 200 ms polling wait.
	 */
	public String sendRFAndWaitResp(String data, int maxTries, int timeOut) {
		DatagramSocket socket = null;
		String rcv = "";

		try {
			socket = new DatagramSocket();      // For 2 way comms
		} catch (java.net.SocketException e) {
			e.printStackTrace();
			return null;
		}

		// Gateway connections go through the NodeJS handler
		if (connectionType == ConnType.GATEWAY_NODE_JS){
			try { socket.close(); } catch (Exception e2) {}
			rcv = gwNodeJsRequest(data);
			return rcv;
		}

		try {
			socket.setSoTimeout(timeOut); // set the response timeout
		} catch (SocketException e) {
			e.printStackTrace();
		}

		String dataSend = data;
		String rcvCheckOK = "OK";
		int retryNumber = 0;
		int stepTX = 0;
		boolean finished = false;

		while (retryNumber<maxTries && !finished){
			retryNumber++;
			try {
				sendDatagram(socket, dataSend);
				rcv = receiveMsg(socket);
				switch (stepTX){
					case 0:					// Check for receiving ACK
						finished = true;
						// A first reply starting with OK is returned in full rather than reduced
						// to "OK".
						if (rcv.startsWith(rcvCheckOK)){
							break;
						}
						rcv = "ER";
						break;
					case 1:					// Check for receiving RSP and put retryNumber to 1
						if (rcv.contains(data)){
							dataSend = "OPRS/";
							stepTX = 2;
							retryNumber = 0;
						}
						else {
							if (!rcv.contains(rcvCheckOK) && !rcv.contains("ER")){
								stepTX = 0;
								dataSend = data;
							}
							else if (rcv.contains(rcvCheckOK)){
								rcv = "OK";
								finished = true;
							}
							else {
								rcv = "ER";
								finished = true;
							}
						}
						break;
					case 2:					// Check for receiving OK
						finished = true;
						if (rcv.contains(rcvCheckOK)){
							rcv = "OK";
							break;
						}
						rcv = "ER";
						break;
					default:
						rcv = "ER";
						finished = true;
						break;
				}
			}
			catch (Exception e){
				// The retry counter is reset to 0 when the echo of data arrives, as in the other
				// exchange methods.
				if (retryNumber == 1) {stepTX = 1;}
				try{ socket.setSoTimeout(200);}
				catch (SocketException se) {
					se.printStackTrace();
					rcv = null;
					break;
				}

				if (retryNumber==maxTries) {
					rcv = null;
					break;
				}
				else dataSend = "OPRR/";
			}
		}

		if (socket != null)	try { socket.close(); } catch (Exception e2) {}
		return rcv;
	}

		
	
	/**
	 * Send the data through the NodeJS gateway handler. Returns the response rc, or null.
	 * */
	private String gwNodeJsRequest(String data){

		NodeJsGwResponse rcv = serverPnP_handler.request(data);
		String msg = null;
		if (rcv != null){
			msg = rcv.getRc();
		}
		return msg;
	}


	// Return remote public IP address from host server
	public String getRemotePublicAddress() {
		// Caches lazily: a null reply or a failed lookup leaves the cache empty, so the next call
		// asks again.
		if (remotePublicAddress == null){
			String gwResponse = sendDataAndRcvResp("OPIP/");
			try {
				// The reply goes through InetAddress.getByName, which returns a literal address as
				// is but may trigger a DNS lookup for a host name.
				if (gwResponse != null) remotePublicAddress = InetAddress.getByName( gwResponse ).getHostAddress();
			} catch (Exception e) {}
		}

		return remotePublicAddress ;
	}
}
