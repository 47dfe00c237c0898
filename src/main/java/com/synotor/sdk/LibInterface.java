/*
 * Declares the callback shapes LibDevModel reports through. One is a single result with a bundle;
 * the other two pair progress calls with a final result, for paged reads of open records and of
 * card numbers.
 */
package com.synotor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

/**
 * Callbacks of the SDK operations. Each comes on the main thread with what the lock answered.
 */
public class LibInterface {

	/** result 0 is success; bundle holds the answer's data, or null. */
	public interface ManagerCallback {
		void setResult(int result, Bundle bundle);
	}

	/**
	 * Open records: each Map has "serialNumber", "type", "result", "date" (yyyyMMddHHmmss),
	 * "cardno", "userIdentity" and "password".
	 */
	public interface ReadOpenRecordCallback {
		void onProgress(int cur, int all);

		/**
		 * records also holds whatever was read before a failure. all is the lock's reported total,
		 * which can differ from records.size().
		 */
		void onResult(int result, int all, ArrayList<Map> records);
	}

	/** Card numbers stored in the lock; total is how many the lock holds. */
	public interface ReadCardCallback {
		void onProgress(int current, int total);

		void onResult(int result, int total, ArrayList<String> cardnumbers);
	}
}
