/*
 * Asks the configured version URL for the latest release and hands the outcome to a
 * VersionCallBack on the thread that runs it. A reply with result 1 is copied into a map with keys
 * versionCode (an Integer), versionName and downloadUrl. Any other result, a missing field, a null
 * reply or an exception calls back with false and null.
 */
package com.ry.unionshop.seller.common.http;

import android.content.Context;
import android.util.Log;

import com.ry.unionshop.seller.common.utils.PropertiesHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 查看版本信息；
 */
public class VersionHttp implements Runnable {

	private final Context context;
	private VersionCallBack callBack;

	public VersionHttp(final Context context, VersionCallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		String versionUrl = PropertiesHelper.getInstance(context)
				.getVersionUrl();

		Log.i("##", "版本信息获取地址：" + versionUrl);
		try {

			// Http
			HttpHelper http = new HttpHelper(context, versionUrl);
			// Uses plain HttpHelper rather than the wrapper and sends no parameters; a null reply
			// throws on getInt and is reported as failure by the catch.
			JSONObject result = http.post().response();

			Log.i("##", "版本信息获取结果：" + result);

			// 信息结构
			// {"result": 1, "version_code": @, "version_name": @,
			// "download_url": @}
			if (result.getInt("result") != 1) {
				callBack.afterFetchVersion(false, null);
				return;
			}
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("versionCode", result.getInt("version_code"));
			info.put("versionName", result.getString("version_name"));
			info.put("downloadUrl", result.getString("download_url"));

			// 成功并且有有效信息
			callBack.afterFetchVersion(true, info);
			return;
		} catch (Exception e) {
			// 失败
			Log.e("##", "获取版本异常：" + e.getMessage(), e);
			// Also reached if the success callback itself throws, in which case the callback is
			// invoked a second time with false.
			callBack.afterFetchVersion(false, null);
		}

	}

	/**
	 * 回调接口；
	 */
	public static interface VersionCallBack {
		/**
		 * 回调；
		 * 
		 * @param hasInfo 是否取得有效版本信息
		 * @param info versionCode、versionName、downloadUrl；失败时为null
		 */
		void afterFetchVersion(boolean hasInfo, Map<String, Object> info);
	}
}
