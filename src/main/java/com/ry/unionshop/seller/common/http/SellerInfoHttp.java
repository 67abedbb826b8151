/*
 * Fetches the logged-in seller's profile and avatar on a worker thread, using the username stored
 * in StoreHelper. It posts that username to the seller-info URL, reads the seller object, then
 * downloads the image at its head_img URL with a GET. A what-1 message carries the seller JSON as
 * obj and a Bundle with the Bitmap under headImg and the JSON string under seller. A missing
 * username, a null response or any exception yields what 2 with no data.
 */
package com.ry.unionshop.seller.common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ry.unionshop.seller.common.utils.PropertiesHelper;
import com.ry.unionshop.seller.common.utils.StoreHelper;

import org.json.JSONObject;

/**
 * 商家登录成功后，第二次请求：商家信息以及头像；
 * 用户名从本地存储取出，结果由handler回调：成功时 what 为1，obj 为商家信息（JSONObject），
 * Bundle 中带商家头像Bitmap及商家信息字符串；失败时 what 为2。
 */
public class SellerInfoHttp implements Runnable {
	private Context context;
	private Handler sellerInfoCallbackHandler;

	public SellerInfoHttp(Context context, Handler sellerInfoCallbackHandler) {
		this.context = context;
		this.sellerInfoCallbackHandler = sellerInfoCallbackHandler;
	}

	@Override
	public void run() {
		try {
			String username = StoreHelper.getInstance(context).getString(
					"username");
			Log.e("##","With username in Store to get seller info "+username);
			// The key username must already have been saved for this request to run; an absent or
			// empty value skips the network call.
			if (username == null || username.isEmpty()) {
				Message.obtain(sellerInfoCallbackHandler, 2).sendToTarget();
				return;
			}

			// 获取商家信息
			HttpHelper http = new HttpHelperWrapper(context, PropertiesHelper
					.getInstance(context).getSellerInfoUrl());

			JSONObject response = http.param("username", username).post()
					.response();
			// A null response means the helper failed; responseCode and whereError are logged for
			// diagnosis.
			if (response == null) {
				Log.i("##", "Error get userinfo :" + http.responseCode() + "-"
						+ http.whereError());
				Message.obtain(sellerInfoCallbackHandler, 2).sendToTarget();
				return;
			}

			// 取出商家信息（JSON）
			JSONObject seller = response.getJSONObject("seller");

			// 获取商家头像
				String headUrl = seller.getString("head_img");
				// Runs synchronously on this thread; if the download throws, the whole fetch
				// reports what 2 even though the seller data was already read.
				Bitmap image = new HttpHelperWrapper(context, headUrl)
						.get().image();
				
			// 由handler回调
				Message msg = Message.obtain(sellerInfoCallbackHandler, 1,
						seller);

				Bundle bundle = new Bundle();
				bundle.putParcelable("headImg", image);
				bundle.putString("seller", seller.toString());
				msg.setData(bundle);
				
				msg.sendToTarget();

		} catch (Exception e) {
			Log.e("##","Error get seller info from server!!");
			e.printStackTrace();
			Message.obtain(sellerInfoCallbackHandler, 2).sendToTarget();
		}

	}
}
