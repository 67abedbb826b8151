/*
 * Handles broadcasts from the push SDK by logging the client id and Wi-Fi state, then acting only
 * on action 10001. For that action it decodes the payload bytes into a string; "newOrder" plays
 * the new-order sound, "notify" is only logged, and any other payload or action does nothing
 * further.
 */
package com.ry.unionshop.seller.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.ry.unionshop.seller.common.utils.MediaHelper;

import java.util.Date;

public class PushReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		PushManager pushManager = PushManager.getInstance();
		String clientId = pushManager.getClientid(context);
		Log.i("##", "接受到个推信号. action:"+bundle.getInt("action")+",clientId:"+clientId);
		
		//网络情况
		ConnectivityManager connMgr = (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Log.i("##", "接受到个推信号. 网络情况-"+connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		
		switch(bundle.getInt("action")){
		// payload message received
		case 10001:{
			byte[] payload = bundle.getByteArray("payload");
			String payloadStr = "";
			// The bytes are decoded with the platform default charset; a missing payload stays an
			// empty string and matches neither branch.
			if(payload!=null)payloadStr = new String(payload);
			Log.i("$$", "接受到个推信号. payload : "+payloadStr);
			
			if("notify".equals(payloadStr)){
				Log.i("##", "接受到个推信号——通知栏消息 "+new Date());
				
			}else if("newOrder".equals(payloadStr)){
				Log.i("##", "接受到个推信号——新订单 "+new Date());
				this.newOrder(context, bundle);
			}
			
			Log.i("##", "接受到个推信号. 操作结束  "+new Date());
			break;
			}
		default:break;
		}
	}
	
	/**
	 * 新订单通知
	 * @param context
	 * @param bundle
	 */
	private void newOrder(Context context, Bundle bundle){
		// Any exception from creating or playing the sound is caught, so broadcast handling still
		// completes and logs its end.
		try{
			MediaHelper mh = new MediaHelper(context);
			mh.playNewOrder();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
