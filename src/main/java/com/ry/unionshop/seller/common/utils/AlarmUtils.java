/*
 * Schedules and cancels a one-shot broadcast of the ACTION_HEART intent through AlarmManager.
 * broadcastHeart first cancels any pending heart alarm, then sets one heartTime minutes ahead.
 * AlarmManager.set fires once, so each further beat needs another call.
 */
package com.ry.unionshop.seller.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ry.unionshop.seller.common.CommonConstants;

/**
 * 发送心跳的定时器工具方法；
 */
public class AlarmUtils {

	/**
	 * Static context overwritten by every getAlarmManager call; broadcastHeart reads it only after
	 * cancelHeart has set it through cancelDelay.
	 */
	protected static Context context;

	public static AlarmManager getAlarmManager(Context context) {
		AlarmUtils.context = context;
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * 广播接收者发送心跳；
	 * 
	 * @param context
	 */
	public static void broadcastHeart(Context context) {
		Intent intent = new Intent(CommonConstants.ACTION_HEART);
		cancelHeart(context);
		// Converts minutes to milliseconds, e.g. 0.5 gives 30000; a zero interval leaves the alarm
		// cancelled.
		double heart = PropertiesHelper.getInstance(AlarmUtils.context)
				.getHeartTime() * 60 * 1000;
		if (heart <= 0)
			return;
		broadcastDelay(context, intent, (int) heart);
	}

	/**
	 * 取消广播接收者发送心跳；
	 * 
	 * @param context
	 */
	public static void cancelHeart(Context context) {
		Intent intent = new Intent(CommonConstants.ACTION_HEART);
		cancelDelay(context, intent);
	}

	/**
	 * 广播定时调用；
	 */
	public static void broadcastDelay(Context context, Intent intent,
			int delayMillis) {
		AlarmManager am = getAlarmManager(context);
		// The same request code 0 and the same action intent make these PendingIntents match, so
		// cancelDelay removes what broadcastDelay set.
		PendingIntent pi = PendingIntent
				.getBroadcast(context, 0, intent, 0);
		// An RTC alarm uses wall-clock time and does not wake a sleeping device.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pi);
	}

	/**
	 * 取消定时器；
	 * 
	 * @param context
	 * @param intent
	 */
	public static void cancelDelay(Context context, Intent intent) {
		AlarmManager am = getAlarmManager(context);
		PendingIntent pi = PendingIntent
				.getBroadcast(context, 0, intent, 0);
		am.cancel(pi);
	}

}
