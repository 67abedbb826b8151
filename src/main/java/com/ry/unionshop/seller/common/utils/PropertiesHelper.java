/*
 * Loads common.properties from the app assets once into a process-wide singleton and exposes its
 * entries through named getters. These cover URLs, image crop sizes, an upload limit, the
 * heartbeat interval and a secret. The aspect getters and getHeartTime fall back to defaults on
 * unparsable values, while the output and upload getters let NumberFormatException reach the
 * caller.
 */
package com.ry.unionshop.seller.common.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 属性控制器；
 */
public class PropertiesHelper {

	private static PropertiesHelper instance;
	private Properties properties;
	@SuppressWarnings("unused")
	private Context context;

	/**
	 * The stream is closed in finally, so a failed load does not leak it, while the IOException
	 * still reaches getInstance.
	 */
	private PropertiesHelper(Context context) throws IOException {
		if (context == null) {
			throw new NullPointerException();
		}
		this.context = context;
		properties = new Properties();
		InputStream in = context.getAssets().open("common.properties");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Lazily created under the class lock; if the asset cannot be read, the error is logged and
	 * null is returned, and the next call tries again.
	 */
	public synchronized static PropertiesHelper getInstance(Context context) {
		if (instance == null) {
			try {
				instance = new PropertiesHelper(context);
			} catch (IOException e) {
				Log.e("--PropertiesHelper--", e.getMessage());
			}
		}
		return instance;
	}

	public String get(String name) {
		return properties.getProperty(name);
	}

	public String getNewOrderUrl() {
		return get("newOrderUrl");
	}

	public String getOldOrderUrl() {
		return get("oldOrderUrl");
	}
	
	public String getManageUrl(){
		return get("manageUrl");
	}

	public String getSettingUrl(){
		return get("settingUrl");
	}
	
	public String getVersionUrl() {
		return get("versionUrl");
	}

	public String getBaseUri() {
		return get("baseUri");
	}

	public String getServicePhone() {
		return get("servicePhone");
	}

	public String getSellerInfoUrl() {
		return get("sellerInfoUrl");
	}

	public String getLoginUrl() {
		return get("loginUrl");
	}

	/**
	 * Returns 1 when aspectX is missing or not an integer; Integer.parseInt(null) also throws
	 * NumberFormatException, so an absent key is covered.
	 */
	public int getAspectX() {
		int i = 1;
		try {
			i = Integer.parseInt(get("aspectX"));
		} catch (NumberFormatException e) {
			;
		}
		return i;
	}

	public int getAspectY() {
		int i = 1;
		try {
			i = Integer.parseInt(get("aspectY"));
		} catch (NumberFormatException e) {
			;
		}
		return i;
	}

	/**
	 * Unlike the aspect getters, there is no default: a non-numeric or absent outputX throws
	 * NumberFormatException to the caller.
	 */
	public int getOutputX() {
		return Integer.parseInt(get("outputX"));
	}

	public int getOutputY() {
		return Integer.parseInt(get("outputY"));
	}

	public String getHeartUrl() {
		return get("heartUrl");
	}

	public int getMaxUpload() {
		return Integer.parseInt(get("maxUpload"));
	}

	/**
	 * @return 心跳时间间隔；单位：分钟;
	 */
	public double getHeartTime() {
		double d = 0;
		try {
			d = Double.parseDouble(get("heartTime"));
			// Written as !(d > 0) so NaN as well as zero and negatives become 0; e.g. 2.5 stays
			// 2.5 and -1 becomes 0, and an unparsable string also gives 0.
			if (!(d > 0))
				d = 0;
		} catch (NumberFormatException e) {
			;
		}
		return d;
	}

	public String getResetPwd(){
		return get("resetPwdUrl");
	}
	
	/**
	 *  加密密钥
	 */
	public String getSellerSecret(){
		return get("sellerSecret");
	}
}
