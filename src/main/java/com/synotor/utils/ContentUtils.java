/*
 * Answers the app's branding questions with fixed values. Every brand check returns false, and the
 * texts, logos and icons resolve to a single set of resources. getServerUrl is the only method
 * that reads state: it returns the saved preference and falls back to the built-in default. The
 * string getters go through the resources of MyApplication, so the application instance must
 * already exist when they are called.
 */
package com.synotor.utils;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;

/**
 * The branding's resources and texts. One branding only: the default one.
 */
public class ContentUtils {

	/** 服务器默认地址：本机 */
	private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8086";
	private static final String ACCESS_TOKEN = "default_app_access_token";
	/** 默认品牌的标志号 */
	private static final int LOGO_DEFAULT = 0;

	/**
	 * These static switches are mutable and start with these defaults; nothing in this class
	 * changes them.
	 */
	public static boolean overseasEdition = false;
	public static boolean hideCompany = false;
	public static boolean hideUpgrade = false;
	public static boolean setReadSectorKeyEditable = true;

	/**
	 * The server_url setting when one was saved, otherwise this machine.
	 */
	public static String getServerUrl() {
		// When there is no application instance, the preference is not read and the default is
		// used.
		String url = null;
		if (MyApplication.getInstance() != null) {
			url = MyPreferences.getPreferences(MyApplication.getInstance()).getServerUrl();
		}
		// A saved value that is null or empty counts as unset, so the default is returned.
		return (url != null && url.length() > 0) ? url : DEFAULT_SERVER_URL;
	}

	public static String getAccessToken() {
		return ACCESS_TOKEN;
	}

	public static int getLogo() {
		return LOGO_DEFAULT;
	}

	public static boolean isKTZApp() {
		return false;
	}

	public static boolean isNordson() {
		return false;
	}

	public static boolean isSmartKey() {
		return false;
	}

	/**
	 * The tag is ignored; every tag gives false.
	 */
	public static boolean isTagApp(int tag) {
		return false;
	}

	public static boolean isNeedSetTitle() {
		return false;
	}

	/**
	 * Unlike getServerUrl, this does not check for a missing application instance.
	 */
	public static String getEnSureString() {
		return MyApplication.getInstance().getResources().getString(R.string.ensure);
	}

	public static String getAppNameEN() {
		return MyApplication.getInstance().getResources().getString(R.string.app_name_en);
	}

	public static String getAboutText() {
		return MyApplication.getInstance().getResources().getString(R.string.about_doormaster);
	}

	public static String getAppPackageName() {
		return MyApplication.getInstance().getPackageName();
	}

	/**
	 * Returns the resource id of the same text that getAboutText resolves to a string.
	 */
	public static int getIdAboutText() {
		return R.string.about_doormaster;
	}

	public static int getIdCompanyName() {
		return R.string.about_doormaster_company;
	}

	public static int getCompanyResver() {
		return R.string.about_doormaster_copyright;
	}

	public static int getCompanyWebLink() {
		return R.string.about_doormaster_link;
	}

	/**
	 * Device type names; type n is at index n - 1.
	 */
	public static int[] getDevTypeName() {
		// Callers must subtract 1 from the type: devType 4 reads index 3, the door entry. Type 0
		// or any type above 17 falls outside the array.
		return new int[] {
				R.string.activity_device_type_reader,                // 1 读头
				R.string.activity_device_type_access_controller,     // 2 门禁
				R.string.activity_device_type_lift_controller,       // 3 电梯控制器
				R.string.activity_device_type_door,                  // 4 电子锁
				R.string.activity_device_type_ble_controller,        // 5 电梯控制器蓝牙版
				R.string.activity_device_type_controller,            // 6 通用控制器
				R.string.activity_device_type_touch_controller,      // 7 触摸开关
				R.string.activity_device_type_qc_device,             // 8 二维码随机属性版
				R.string.activity_device_type_qr_device,             // 9 二维码MAC地址属性版
				R.string.activity_device_type_dm_controller,         // 10 DM
				R.string.activity_device_type_wifi_touch_controller, // 11 TOUCH门禁
				R.string.activity_device_type_wifi_dm_controller,    // 12 DM WIFI
				R.string.activity_device_type_wifi_access_controller,// 13 门禁WIFI
				R.string.activity_device_type_ext220_controller,     // 14 EXT200
				R.string.activity_device_type_m180_controller,       // 15 2代DM
				R.string.activity_device_type_M300_access_controller,// 16 2代门禁
				R.string.activity_device_type_v620_access_controller // 17 扩展设备
		};
	}

	public static int getSplashResource() {
		return R.drawable.splash;
	}

	public static int getLoginTextImage() {
		return R.drawable.login_logo;
	}

	public static int getLoginTitleImage() {
		// The login title and the login text use the same image.
		return R.drawable.login_logo;
	}

	public static int getSmallIconRes() {
		return R.drawable.icon;
	}

	public static int getOnceOpenImage() {
		return R.drawable.once_open;
	}

	public static int getAboutImage() {
		// The about image is the same drawable as the small icon.
		return R.drawable.icon;
	}

	public static int getScandImg() {
		return R.drawable.lock_scaned;
	}

	public static int getNotScandImg() {
		return R.drawable.lock_not_scaned;
	}

	public static int getAdminScandImg() {
		return R.drawable.admin_blue;
	}

	public static int getAdminNotScandImg() {
		return R.drawable.admin_gray;
	}

	public static int getSuperAdminScandImg() {
		return R.drawable.super_admin_blue;
	}

	public static int getSuperAdminNotScandImg() {
		return R.drawable.super_admin_gray;
	}
}
