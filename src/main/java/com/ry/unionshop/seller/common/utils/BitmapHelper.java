/*
 * Downloads an image from a URL by POST on a separate thread while the caller blocks until it
 * finishes. It returns the Bitmap, or null if the request threw an IOException.
 */
package com.ry.unionshop.seller.common.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.ry.unionshop.seller.common.http.HttpHelper;

import java.io.IOException;

/**
 * Bitmap转换助手；
 */
public class BitmapHelper {

	private Context context;
	private String url;
	private Bitmap result = null;

	public BitmapHelper(Context context, String avatar) {
		this.context = context;
		this.url = avatar;
	}

	/**
	 * 阻塞取得bitmap;
	 * 
	 * @return
	 */
	public Bitmap getBitmap() {
		// The worker writes result, and it is read only after join, so the call is as blocking as
		// a direct download.
		Thread get = new Thread() {
			@Override
			public void run() {
				try {
					HttpHelper http = new HttpHelper(context, url);
					result = http.post().image();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		get.start();
		try {
			get.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

}
