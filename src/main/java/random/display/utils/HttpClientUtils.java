/*
 * Each call opens a fresh HttpURLConnection, checks for status 200, reads the body and disconnects
 * in a finally block. The connection is therefore released on every return and exception path.
 */
package random.display.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls over HttpURLConnection. A response other than 200 gives null; a failed
 * connection throws IOException.
 */
public class HttpClientUtils {
	public static String doGet(String url) throws IOException {
		// Returns the body decoded as UTF-8, or null for any status other than 200.
		return read(open("GET", url));
	}

	/**
	 * Posts body as a form (for example "data=..."), and returns the response body.
	 */
	public static String doPost(String url, String body) throws IOException {
		HttpURLConnection conn = open("POST", url);
		// Must be set before getOutputStream, which sends the request body.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		try {
			// The body is sent as UTF-8 bytes exactly as given, so the caller must form-encode it.
			out.write(body.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return read(conn);
	}

	public static Bitmap downloadImage(String method, String url) throws IOException {
		HttpURLConnection conn = open(method, url);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A status other than 200 gives null without reading the body.
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream gives null for data it cannot decode, so a null result can mean
				// either a bad status or an undecodable image.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String method, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
