package com.bravalin.farhodomotica.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Lee el stream MJPEG de una cámara (multipart/x-mixed-replace, videostream.cgi).
 * Cada parte es una imagen JPEG: se busca el marcador SOI (FF D8); si las cabeceras de la parte traen
 * Content-Length se leen esos bytes, si no se lee hasta el marcador EOI (FF D9).
 */
public class MjpegInputStream extends DataInputStream {

	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 20000;
	private static final int BUFFER_SIZE = 64 * 1024;
	// maximum bytes between two frames (boundary and part headers)
	private static final int HEADER_MAX_LENGTH = 64 * 1024;
	private static final int FRAME_MAX_LENGTH = 8 * 1024 * 1024;
	private static final String CONTENT_LENGTH = "content-length:";

	private final String mUrl;
	private final HttpURLConnection mConnection;

	private MjpegInputStream(InputStream in, String url, HttpURLConnection connection) {
		// Buffered because frames are scanned one byte at a time with read().
		super(new BufferedInputStream(in, BUFFER_SIZE));
		mUrl = url;
		mConnection = connection;
	}

	/**
	 * Abre el stream de video de la URL (GET; las credenciales van en la query).
	 * @throws IOException si no se puede conectar o la cámara no responde 200 (p.ej. 401)
	 */
	public static MjpegInputStream read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		int code;
		try {
			// The connection is released before rethrowing, so a failed open leaves nothing
			// behind.
			code = connection.getResponseCode();
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("videostream: HTTP " + code);
		}
		return new MjpegInputStream(connection.getInputStream(), url, connection);
	}

	/**
	 * Vuelve a abrir la misma URL (tras un corte del stream).
	 */
	MjpegInputStream reopen() throws IOException {
		return read(mUrl);
	}

	/**
	 * Lee el siguiente frame del stream.
	 * @return la imagen, o null si los bytes del frame no se pueden decodificar
	 * @throws IOException si el stream se corta o no contiene JPEG
	 */
	public Bitmap readMjpegFrame() throws IOException {
		byte[] frame = readFrameBytes();
		return BitmapFactory.decodeByteArray(frame, 0, frame.length);
	}

	private byte[] readFrameBytes() throws IOException {
		// part headers up to the start of the image
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int prev = -1;
		int cur;
		while (true) {
			cur = read();
			if (cur < 0) throw new EOFException("End of the MJPEG stream");
			// The 0xD8 is never written to header. The 0xFF before it is the last byte of header.
			if (prev == 0xFF && cur == 0xD8) break;
			header.write(cur);
			if (header.size() > HEADER_MAX_LENGTH) throw new IOException("No JPEG image in the stream");
			prev = cur;
		}
		byte[] headerBytes = header.toByteArray();
		// drop the 0xFF of the marker
		int contentLength = parseContentLength(new String(headerBytes, 0, headerBytes.length - 1, "ISO-8859-1"));

		// Content-Length counts the whole JPEG, including the two SOI bytes already consumed.
		// Example: Content-Length 5000 prefills 2 bytes and reads 4998 more. Values under 4 or
		// over 8 MiB fall back to the EOI scan.
		if (contentLength >= 4 && contentLength <= FRAME_MAX_LENGTH) {
			byte[] frame = new byte[contentLength];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xD8;
			// Throws EOFException if the stream ends before contentLength bytes arrive.
			readFully(frame, 2, contentLength - 2);
			return frame;
		}

		// no length: read up to the end of image marker
		ByteArrayOutputStream frame = new ByteArrayOutputStream(BUFFER_SIZE);
		frame.write(0xFF);
		frame.write(0xD8);
		prev = -1;
		while (true) {
			cur = read();
			if (cur < 0) throw new EOFException("End of the MJPEG stream");
			frame.write(cur);
			// The first FF D9 after the SOI ends the frame, and those two bytes are kept.
			if (prev == 0xFF && cur == 0xD9) break;
			if (frame.size() > FRAME_MAX_LENGTH) throw new IOException("JPEG image too big");
			prev = cur;
		}
		return frame.toByteArray();
	}

	/**
	 * Content-Length de la última cabecera de parte, o -1.
	 */
	private static int parseContentLength(String headers) {
		String lower = headers.toLowerCase(Locale.US);
		// lastIndexOf picks the header nearest the image when several parts' headers were scanned.
		// A missing, empty or non-numeric value gives -1.
		int pos = lower.lastIndexOf(CONTENT_LENGTH);
		if (pos < 0) return -1;
		int start = pos + CONTENT_LENGTH.length();
		int end = start;
		while (end < lower.length() && lower.charAt(end) != '\r' && lower.charAt(end) != '\n') end++;
		try {
			return Integer.parseInt(lower.substring(start, end).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Disconnects even if closing the stream throws.
			if (mConnection != null) mConnection.disconnect();
		}
	}
}
