/*
 * Builds one RecordDom across calls and writes it with OpenRecordData. setRecord must come before
 * saveRecord, or the device and time fields stay unset. Every saveRecord call passes the same
 * record object.
 */
package com.synotor.utils;

import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.OpenRecordData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.RecordDom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps one open attempt in the record table, not yet uploaded. setRecord names the device (its
 * MAC, with its name and sn from the user's devices) and stamps the time; the result counts as a
 * failure unless setOpRet(0) is called; saveRecord stores it.
 */
public class UploadRecordUtil {

	private RecordDom record = new RecordDom();

	public UploadRecordUtil() {
		// Starting at 1 means a record saved without setOpRet(0) counts as a failure.
		record.setOpRet(1);
	}

	public void setRecord(String devMac) {
		String username = MyApplication.getInstance().getUserName();
		record.setDevMac(devMac);
		record.setOpUser(username);
		// 0 marks the record as not yet uploaded.
		record.setUploadState(0);
		long now = System.currentTimeMillis();
		// The event time is text in the device's local time. opTime is the same instant in whole
		// seconds.
		record.setEventTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(now)));
		record.setOpTime((int) (now / 1000));
		// The device is looked up for the current user and this MAC. An unknown device leaves the
		// name and sn unset.
		DeviceDom device = new DeviceData(MyApplication.getInstance()).getDeviceByMac(username, devMac);
		if (device != null) {
			record.setDevName(device.getDevName());
			record.setDevSn(device.getDevSn());
		}
	}

	public void setOpRet(int opRet) {
		record.setOpRet(opRet);
	}

	public void saveRecord() {
		new OpenRecordData(MyApplication.getInstance()).saveRecord(record);
	}
}
