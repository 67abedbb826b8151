/*
 * On every broadcast it creates a new HeartHttp for the received context and starts it, keeping no
 * state between broadcasts.
 */
package com.ry.unionshop.seller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ry.unionshop.seller.common.http.HeartHttp;

public class HeartWorker extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		HeartHttp http = new HeartHttp(context);
		http.start();
	}

}
