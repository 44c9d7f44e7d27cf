package com.quicksdk.utility;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from the asset appconfig.properties through the context held by CommonLib.
 */
public class AppConfig {
	/**
	 * Volatile so that the double-checked creation in getInstance publishes a fully built object
	 * to other threads.
	 */
	private static volatile AppConfig instance;

	private AppConfig() {
	}

	public static AppConfig getInstance() {
		if (instance == null) {
			synchronized (AppConfig.class) {
				if (instance == null) {
					instance = new AppConfig();
				}
			}
		}
		return instance;
	}

	/**
	 * Reads the asset afresh on every call. If the asset is missing or unreadable, the error is
	 * logged and the default, an empty string, comes back.
	 */
	public String getProductCode() {
		Properties properties = new Properties();
		try (InputStream in = CommonLib.getInstance().getContext().getAssets().open("appconfig.properties")) {
			properties.load(in);
		} catch (IOException e) {
			MLog.e("read appconfig.properties fail", e);
		}
		return properties.getProperty("product_code", "");
	}
}
