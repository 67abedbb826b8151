/*
 * Watches connectivity broadcasts and, when mobile and Wi-Fi both report DISCONNECTED, starts a
 * background thread that shows a failure toast and then plays the disconnect sound every eight
 * seconds. The loop stops once a later broadcast sees either interface in another state. The
 * static isConnected flag is the only link between receiver and thread, and the static alarmer
 * field keeps at most one alarm thread running across receiver instances.
 */
package com.ry.unionshop.seller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ry.unionshop.seller.common.utils.MediaHelper;

public class NetworkReceiver extends BroadcastReceiver implements Runnable {
	/**
	 * Volatile so the alarm thread's loop sees changes made on the broadcast thread.
	 */
	private static volatile boolean isConnected;
	private static Thread alarmer;
	private Context context;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the receiver, so
	 * the alarm thread can show the toast there.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				break;
			default:break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("##", "NetworkReceiver receive signal...");
		if(this.context==null){
			this.context = context;
		}
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.i("##","Build.VERSION.SDK_INT:"+Build.VERSION.SDK_INT+",Build.VERSION_CODES.LOLLIPOP:"+Build.VERSION_CODES.LOLLIPOP);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // 没有移动网络或Wi-Fi模块的设备取不到其信息，按未连接处理
        State mobileState = mobNetInfo == null ? State.DISCONNECTED : mobNetInfo.getState();
        State wifiState = wifiInfo == null ? State.DISCONNECTED : wifiInfo.getState();
        Log.i("##","mobile state:"+mobileState+",wifi state:"+wifiState);
        // Any other state, such as CONNECTING on Wi-Fi, counts as connected and ends the alarm
        // loop at its next check.
        if (mobileState == State.DISCONNECTED && wifiState == State.DISCONNECTED) {
        	isConnected = false;
        	if(alarmer==null){
        		alarmer = new Thread(this);
            }
            // A thread is started only when it is new or finished; a running alarm thread is left
            // alone.
            switch(alarmer.getState()){
            case NEW:alarmer.start();break;
            case TERMINATED:
            	alarmer = new Thread(this);
            	alarmer.start();break;
            default:return;
            }
            
            
        } else {
        	isConnected = true;
        }

	}

	@Override
	public void run() {
		Message.obtain(mHandler, 0).sendToTarget();
		
		while (isConnected == false) {
            MediaHelper mh = new MediaHelper(context);
            mh.playDisconnect();
            Log.i("##","-------- dis sound --------");
            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}

}
