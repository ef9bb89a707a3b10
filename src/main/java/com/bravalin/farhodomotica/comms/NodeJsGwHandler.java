/*
 * Sends one command to a remote gateway over TCP and waits for its final answer. request builds
 * the payload through buildResquest, which wraps the command with idU and a fixed password in a
 * NodeJsGwRequest and passes it through encrypt. It then connects with up to ten attempts and
 * calls send repeatedly on the same connection. send writes the encrypted line and keeps reading
 * until the text received so far decrypts and parses as a NodeJsGwResponse. The reply type drives
 * the loop: a change of progress state renews the retry budget, while TIMEOUT, an unlisted type or
 * a RETURN echoing the command ends it.
 */
package com.bravalin.farhodomotica.comms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.kobjects.base64.Base64;

public class NodeJsGwHandler {

    private static final String TAG = "NodeJsGwHandler";
    private static final byte[] KEY_VALUE = "12345678901234567890123456789012".getBytes();
    private static final byte[] INIT_VECTOR = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    /**
     * One cipher built from the fixed key and vector serves both encrypt and decrypt, so the
     * gateway must use the same pair.
     */
    private AES256Cipher cipher = new AES256Cipher(INIT_VECTOR, KEY_VALUE);

    /**
     * Password placed inside every request built by buildResquest.
     */
    private static final String RESQUEST_PASS = "Clave1";

    private String idU;
    private InetAddress remoteAddress = null;
    private int remotePort = -1;

    protected NodeJsGwHandler(String idU, InetAddress address, int port) {
        this.idU = idU;
        remoteAddress = address;
        remotePort = port;
    }

    /**
     * The host name is resolved once here, so an unknown name fails at construction with
     * UnknownHostException rather than inside request.
     */
    public NodeJsGwHandler(String idU, String address, int port) throws UnknownHostException {
        this(idU, InetAddress.getByName(address), port);
    }

    /**
     * Only the address can change later; the port stays the one given at construction. The new
     * address is used from the next connect in request.
     */
    public void setAddress(InetAddress addr) {
        remoteAddress = addr;
    }

    /**
     * Returns null on end of stream or on any I/O error, including the read timeout set in
     * request, so the caller sees a failed read as no answer.
     */
    private NodeJsGwResponse send(final String data, PrintWriter printer, BufferedReader reader) {
        try {
            printer.println(data);
            printer.flush();

            char[] buf = new char[2048];

            StringBuilder sb = new StringBuilder();
            NodeJsGwResponse response = null;
            while (response == null) {
                int s = reader.read(buf);
                if (s == -1) // end of stream
                    return null;

                sb.append(buf, 0, s);
                // The whole accumulated text is retried after each read, so a reply split over
                // several reads parses once its last piece arrives; failures on partial text are
                // swallowed and reading continues.
                try { response = NodeJsGwResponse.fromJson(decrypt(sb.toString())); } catch (Exception e) { }
            }
            return response;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the gateway's final response for req, or null when the request cannot be built, no
     * connection opens, the gateway reports TIMEOUT, any exception occurs, or the retry budget
     * runs out.
     */
    public NodeJsGwResponse request(final String req) {
        // More than three consecutive null replies end the loop: the fourth makes
        // sameResponseCount 4, which exceeds this limit.
        final int CONSECUTIVE_REPEATED_ANSWER_MAX = 3;
        // Bound on sends since the last state change; resets set retries back to 0, so the total
        // number of sends can exceed this value.
        final int REQUEST_MAX = 285;

        String resquest;

        try {
            resquest = buildResquest(req);
        } catch (Exception e) {
            return null;
        }

        Socket socket = null;

        // Try to open the socket
        for (int retries = 0; retries < 10; retries++) {
            try {
                socket = new Socket();
                // The same timeout bounds the connect and, through setSoTimeout, each read inside
                // send.
                socket.connect(new InetSocketAddress(remoteAddress, remotePort), Globals.TIMEOUT_REQUEST_GW_NODE_JS); // Open socket
                socket.setSoTimeout(Globals.TIMEOUT_REQUEST_GW_NODE_JS);
                break;
            } catch (Exception e) {
            }

            // Return on last retry
            if (retries + 1 == 10)
                return null;

            // Wait before retrying
            try {
                // Attempts are spaced 50 ms apart; after the tenth failure request returns null.
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }

        // Try to open reader & writer
        PrintWriter printer = null;
        BufferedReader reader = null;
        try {
            // Autoflush is on, and send also flushes after each line.
            printer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        } catch (Exception e) {
            // Return if failed to open them
            if (printer != null)
                printer.close();

            if (reader != null)
                try { reader.close(); } catch (IOException e1) { }

            if (socket != null && !socket.isClosed())
                try { socket.close(); } catch (IOException e1) { e1.printStackTrace(); }

            return null;
        }

        NodeJsGwResponse response;

        // Starting as DELIVERED means a first DELIVERED reply does not reset retries, and neither
        // does a BUSY1 that follows it.
        NodeJsGwResponseMessage.Type prevMsg = NodeJsGwResponseMessage.Type.DELIVERED;
        int sameResponseCount = 0;
        try {
            for (int retries = 1; retries <= REQUEST_MAX; ++retries) {
                try {
                    response = send(resquest, printer, reader);

                    if (response == null) {
                        // No answer counts as a repeated answer
                        ++ sameResponseCount;
                    } else {
                        // A change of state restarts the retry count
                        switch (response.getResponseType()) {
                            case TIMEOUT:
                                return null;
                            case DELIVERED:
                                // Example: DELIVERED after BUSY2 sets retries to 0, which the loop
                                // increment turns into 1, giving a fresh budget of 285 sends.
                                if (prevMsg != NodeJsGwResponseMessage.Type.DELIVERED)
                                    retries = 0;

                                prevMsg = NodeJsGwResponseMessage.Type.DELIVERED;
                                sameResponseCount = 0;
                                break;
                            case BUSY1:
                                // prevMsg only ever holds DELIVERED, BUSY1 or BUSY2, so this
                                // resets only when BUSY1 follows BUSY2; it then records DELIVERED,
                                // and a following BUSY1 records BUSY1 without another reset.
                                if (prevMsg != NodeJsGwResponseMessage.Type.BUSY1 &&
                                        prevMsg != NodeJsGwResponseMessage.Type.DELIVERED) {
                                    prevMsg = NodeJsGwResponseMessage.Type.DELIVERED;
                                    retries = 0;
                                } else {
                                    prevMsg = NodeJsGwResponseMessage.Type.BUSY1;
                                }
                                sameResponseCount = 0;
                                break;
                            case BUSY2:
                                // BUSY2 resets the budget whenever the recorded state was not
                                // already BUSY2.
                                if (prevMsg != NodeJsGwResponseMessage.Type.BUSY2)
                                    retries = 0;

                                prevMsg = NodeJsGwResponseMessage.Type.BUSY2;
                                sameResponseCount = 0;
                                break;
                            case RETURN:
                                // A RETURN whose sn equals the original command is the answer; a
                                // RETURN for another command is skipped without changing prevMsg.
                                // A RETURN with no sn throws here and the outer catch returns
                                // null.
                                if (response.getSn().equals(req)) {
                                    return response;
                                }
                                sameResponseCount = 0;
                                break;
                            default:
                                // NODATA, SERVCH, ERROR and UNKNOWN are all handed back to the
                                // caller as final.
                                return response;
                        }
                    }

                    // Stop retrying after too many consecutive empty answers
                    if (sameResponseCount > CONSECUTIVE_REPEATED_ANSWER_MAX) {
                        // The loop increment then pushes retries past REQUEST_MAX, so the loop
                        // exits and request returns null.
                        retries = REQUEST_MAX;
                    }

                    // Wait some time between requests
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                    }

                    // Each cycle waits 80 ms plus 150 ms for OPH commands longer than 10
                    // characters, or 200 ms otherwise, giving 230 or 280 ms between sends.
                    if (req.contains("OPH") && req.length() > 10) {
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (final Exception e) {
                    // Any exception in a cycle ends the request with null; the finally block still
                    // closes the writer, reader and socket.
                    return null;
                }
            }
        } finally {
            if (printer != null)
                printer.close();

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }

            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only once the retry budget is used up.
        return null;
    }

    /**
     * Exceptions propagate so that request returns null before opening any connection.
     */
    private String buildResquest(final String req) throws Exception {
        final NodeJsGwRequest request = new NodeJsGwRequest(idU, req, RESQUEST_PASS);
        return encrypt(request.toString());
    }

    private String encrypt(String msg) throws Exception {
        // A fixed run of spaces is prepended before encrypting; decrypt trims surrounding
        // whitespace from what it recovers.
        msg = "                                                                " + msg;
        return Base64.encode(cipher.encrypt(msg.getBytes()));
    }

    private String decrypt(String msg) throws Exception {
        // Decodes Base64, decrypts, reads the bytes as UTF-8 and trims whitespace before send
        // passes the text to the JSON parser.
        return new String(cipher.decrypt(Base64.decode(msg)), "UTF-8").trim();
    }
}
