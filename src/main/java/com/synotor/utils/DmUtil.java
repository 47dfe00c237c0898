/*
 * Gathers small helpers used by the device screens. getLibDev delegates to DeviceDom to build the
 * SDK model of a device, getString reads an app string through the application's resources, and
 * DeleteFolder removes a file or a whole tree depth-first.
 */
package com.synotor.utils;

import android.os.Environment;

import com.synotor.app.MyApplication;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;

import java.io.File;

/**
 * Small helpers shared by the device screens: the SDK model of a device, the folders of the
 * exported card and record files, app strings and file deletion.
 */
public class DmUtil {

	/** Folder of the card number files (read from and written to Excel). */
	public static final String cardnoDataFileName = Environment.getExternalStorageDirectory().getPath()
			+ "/DoorAccess/cardno";
	/** Folder of the exported open records. */
	public static final String openRecordFileName = Environment.getExternalStorageDirectory().getPath()
			+ "/DoorAccess/record";

	public static LibDevModel getLibDev(DeviceDom dev) {
		return DeviceDom.getLibDev(dev);
	}

	public static String getString(int resId) {
		return MyApplication.getInstance().getResources().getString(resId);
	}

	/** Deletes a file, or a folder with all it holds; true when nothing of it is left. */
	public static boolean DeleteFolder(String path) {
		// A path that does not exist returns false, even though nothing of it is left.
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		return delete(file);
	}

	private static boolean delete(File file) {
		// listFiles returns null for a plain file, which stops the recursion. Children's results
		// are ignored, so a child that stays makes the folder's own delete fail and return false.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
