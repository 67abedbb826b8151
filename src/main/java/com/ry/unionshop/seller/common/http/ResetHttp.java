/*
 * Posts the two password fields pwd0 and pwd1 to the reset-password URL and answers with one
 * Message. Its what is 1 only when the JSON reply has result 1, otherwise 0. Its obj holds the
 * reply, or stays null if the request threw before the reply was read.
 */
package com.ry.unionshop.seller.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ry.unionshop.seller.common.utils.PropertiesHelper;

import org.json.JSONObject;

/**
 * 重置密码请求；
 */
public class ResetHttp implements Runnable {
	private Context context;
	private final Handler handler;
	private String pwd0;
	private String pwd1;

	public ResetHttp(Context context, Handler handler, String pwd0, String pwd1) {
		this.context = context;
		this.handler = handler;
		this.pwd0 = pwd0;
		this.pwd1 = pwd1;
	}

	@Override
	public void run() {
		// Obtained before the try so the catch path still sends exactly one reply.
		Message msg = Message.obtain(handler);

		try {
			HttpHelper http = new HttpHelperWrapper(context, PropertiesHelper
					.getInstance(context).getResetPwd());
			JSONObject json = http.param("pwd0", pwd0).param("pwd1", pwd1)
					.post().response();

			msg.obj = json;
			if (json != null && json.getInt("result") == 1)
				msg.what = 1;// 成功
			else
				msg.what = 0;// 失败

		} catch (Exception e) {
			e.printStackTrace();
			msg.what = 0;
		}

		msg.sendToTarget();
	}

}
