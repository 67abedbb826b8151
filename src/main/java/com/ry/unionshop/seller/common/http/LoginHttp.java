/*
 * Runs a seller login on a worker thread and reports each outcome to the given Handler as a
 * Message whose what is one of the LOGIN_ constants. It posts the login name and password to the
 * configured login URL. A null response is mapped by HTTP status to a prompt string resource, and
 * a body whose result is not 1 yields LOGIN_RESULT_FAIL with the server error_code. On success it
 * extracts the seller object and binds the push alias, and only then sends LOGIN_SUCCESS_JUMP.
 * Every failure path ends with LOGIN_CANCEL_LOADING.
 */
package com.ry.unionshop.seller.common.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ry.unionshop.seller.R;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.common.utils.PropertiesHelper;
import com.ry.unionshop.seller.push.PushHelper;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 登录请求；
 */
public class LoginHttp implements Runnable {
	/**
	 * Message.what codes for the handler; with LOGIN_SHOW_PROMPT, arg1 is a string resource id,
	 * and with LOGIN_RESULT_FAIL, arg1 is a server error code or CommonConstants.ERROR_SYSTEM.
	 */
	public static final int LOGIN_SHOW_PROMPT = 1;
	public static final int LOGIN_SUCCESS_JUMP = 2;
	public static final int LOGIN_RESULT_FAIL = 3;
	public static final int LOGIN_UNKNOWN_FAIL = 4;
	public static final int LOGIN_CANCEL_LOADING = 5;

	private Context context;
	private Handler handler;
	private String username;
	private String pwd;

	public LoginHttp(Context context, Handler handler, String username,
			String pwd) {
		this.context = context;
		this.handler = handler;
		this.username = username;
		this.pwd = pwd;
	}

	@Override
	public void run() {
		Log.i("##","Login start executing...");
		// Set only when the server answers result 1; while it stays false, everything after the
		// first try block is skipped.
		boolean isLand = false;
		String loginUrl = PropertiesHelper.getInstance(context).getLoginUrl();
		JSONObject result = null;
		try {
			HttpHelper login = new HttpHelperWrapper(context, loginUrl);
			result = login.param("loginName", username).param("loginPwd", pwd)
					.post().response();

			if (result == null) {
				Log.e("##","login err info:"+login.whereError());
				// Status checks run from highest down, so 503 hits the first branch and 404 the
				// second; a code below 200 sends nothing here and falls through to the cancel
				// message below.
				if (login.responseCode() >= 500) {
					Message.obtain(handler, LOGIN_SHOW_PROMPT,
							R.string.server_busy, 0).sendToTarget();

				} else if (login.responseCode() >= 400) {
					Message.obtain(handler, LOGIN_SHOW_PROMPT,
							R.string.service_failed, 0).sendToTarget();

				} else if (login.responseCode() >= 300) {
					Message.obtain(handler, LOGIN_SHOW_PROMPT,
							R.string.service_failed, 0).sendToTarget();
					 Log.e("##", "重定向？？");

				} else if (login.responseCode() >= 200) {
					Log.w("##", "Login success without response!!");
					Message.obtain(handler, LOGIN_CANCEL_LOADING)
							.sendToTarget();
					// A 2xx with no usable body counts as failure: the throw lands in the catch
					// below, which adds a service_failed prompt, so the receiver gets cancel,
					// prompt, then cancel again.
					throw new RuntimeException(
							"Login success without response!!");
				}

			} else {
				// getInt throws if result or error_code is absent, and that is routed to the
				// generic service_failed prompt.
				if (1 != result.getInt("result")) {
					// 登录失败，提示用户登录失败；
					int loginErrorCode = result.getInt("error_code");
					Log.e("##", "login error code:" + loginErrorCode);

					Message.obtain(handler, LOGIN_RESULT_FAIL, loginErrorCode,
							0).sendToTarget();
				} else
					isLand = true;// 登录成功
			}
		} catch (Exception e) {
			Log.e("##", "login error:"+e);
			e.printStackTrace();

			Message.obtain(handler, LOGIN_SHOW_PROMPT, R.string.service_failed,
					0).sendToTarget();
		}

		if (!isLand) {
			Log.i("##", "Login end fail executing...");
			Message.obtain(handler, LOGIN_CANCEL_LOADING).sendToTarget();
			return;
		}

		JSONObject seller = null;
		try {
			// 取出用户信息
			seller = result.getJSONObject("seller");
			if (seller == null)
				throw new IOException();
		} catch (Exception e) {
			Log.e("##", "!! 登录失败！服务器反馈：" + result);
			e.printStackTrace();
			Message.obtain(handler, LOGIN_RESULT_FAIL, CommonConstants.ERROR_SYSTEM, 0).sendToTarget();
			Message.obtain(handler, LOGIN_CANCEL_LOADING).sendToTarget();
			return;
		}
		// 附加信息
		Bundle bundle = new Bundle();
		// The seller is stored as its JSON string, which putSerializable accepts because String is
		// Serializable.
		bundle.putSerializable("seller", seller.toString());

		// 绑定别名
		try {
			// Login counts as successful only if the alias binds; a false result or an exception
			// sends LOGIN_RESULT_FAIL with ERROR_SYSTEM, still carrying the seller bundle.
			boolean isBind = PushHelper.getInstance(context).bindAlias(seller);
			Log.i("##", "登录成功后，绑定别名,结果：" + isBind + ",用户信息：" + seller);
			if (!isBind)
				throw new Exception("bind fail!!");

		} catch (Exception e) {
			Log.e("##", "绑定别名失败，错误信息:" + e.getMessage());
			Message msg = Message.obtain(handler, LOGIN_RESULT_FAIL, CommonConstants.ERROR_SYSTEM, 0);
			msg.setData(bundle);
			msg.sendToTarget();
			msg = Message.obtain(handler, LOGIN_CANCEL_LOADING);
			msg.setData(bundle);
			msg.sendToTarget();
			return;
		}

		// 跳转
		Message msg = Message.obtain(handler, LOGIN_SUCCESS_JUMP, seller);
		// On success obj holds the seller JSONObject and the bundle holds the same data as a
		// string under seller.
		msg.setData(bundle);
		msg.sendToTarget();
		Log.i("##", "登录成功...");

	}

}
