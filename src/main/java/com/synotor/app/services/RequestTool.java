/*
 * Builds card-sync commands as JSON and posts them to the server's commands URL, blocking until
 * connectPost returns its answer. Both public calls go through request, which adds client_id and
 * the resource "card".
 */
package com.synotor.app.services;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器卡号批量同步：取一批待加/待删的卡号，写入设备后回报该批次的 last_time。
 * 阻塞调用，须在子线程中使用。
 */
public class RequestTool {

	/**
	 * @param model "add" 或 "del"
	 * @return {"ret":0,"data":{"last_time":..,"card_list":[..]}}，没有待同步的卡时 data 中无 card_list
	 */
	public static JSONObject getCardList(String devSn, String model) {
		JSONObject data = new JSONObject();
		try {
			data.put("dev_sn", devSn);
			data.put("model", model);
		} catch (JSONException e) {
			MyLog.debug(e.getMessage());
		}
		// "GET" is an operation name inside the posted body; the HTTP call itself is a POST.
		return request("GET", data);
	}

	/**
	 * 通知服务器 last_time 这一批卡号已写入设备
	 */
	public static JSONObject updateServiceCardList(String devSn, String lastTime, String model) {
		JSONObject data = new JSONObject();
		try {
			data.put("dev_sn", devSn);
			data.put("last_time", lastTime);
			data.put("model", model);
		} catch (JSONException e) {
			MyLog.debug(e.getMessage());
		}
		// "PUT" likewise names the operation in the body, not the HTTP method.
		return request("PUT", data);
	}

	private static JSONObject request(String operation, JSONObject data) {
		JSONObject json = new JSONObject();
		try {
			json.put("client_id", MyApplication.getInstance().getClientId());
			json.put("resource", "card");
			json.put("operation", operation);
			json.put("data", data);
		} catch (JSONException e) {
			MyLog.debug(e.getMessage());
		}
		// The reply is returned as connectPost gives it, with no check of its ret here.
		return MyHttpClient.connectPost(Constants.SERVER_URL + Constants.COMMANDS_URL, json);
	}
}
