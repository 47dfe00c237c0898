/*
 * connectGet and connectPost both go through connect, which opens one HttpURLConnection per call
 * and sends the optional body as UTF-8 JSON. It reads the whole reply and parses it as a
 * JSONObject. An IOException at any step, including getResponseCode, produces the ret -1 object.
 */
package com.synotor.app.task;

import com.synotor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 与服务器的 JSON 通讯。阻塞调用，须在子线程中使用。
 * 连不上服务器时返回 {"ret":-1}；服务器没有回复内容时返回 null。
 */
public class MyHttpClient {

	/**
	 * Timeouts in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	public static JSONObject connectPost(String url, JSONObject body) {
		return connect(url, "POST", body == null ? null : body.toString());
	}

	public static JSONObject connectGet(String url, String query) {
		if (query != null && query.length() > 0) {
			// The query is joined with '?', or with '&' when the URL already has one: "a?x=1" plus
			// "y=2" gives "a?x=1&y=2".
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		return connect(url, "GET", null);
	}

	private static JSONObject connect(String url, String method, String body) {
		HttpURLConnection conn = null;
		String reply;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Codes of 400 and above read the error stream, so a JSON error body from the server
			// is still parsed and returned; a null error stream gives null.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			reply = buf.toString("UTF-8").trim();
		} catch (IOException e) {
			// 网络不通
			MyLog.debug(url + ": " + e);
			JSONObject ret = new JSONObject();
			try {
				ret.put("ret", -1);
			} catch (JSONException je) {
				MyLog.debug(je.getMessage());
			}
			return ret;
		} finally {
			// Runs on every exit, including the early null return and the IOException path.
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (reply.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(reply);
		} catch (JSONException e) {
			MyLog.debug("not json: " + reply);
			return null;
		}
	}
}
