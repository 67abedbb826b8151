/*
 * Keeps a process-wide list of open activities in the order they were added, so code holding no
 * activity reference can close the newest one or all of them; every method locks on the class, so
 * one thread at a time changes the list.
 */
package com.ry.unionshop.seller.common;

import android.app.Activity;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class ActivityStack {
    private ActivityStack() {
    }

    // 栈结构的静态变量，用于存储整个工程中当前显示的Activity。
    private static LinkedList<Activity> activities = new LinkedList<Activity>();

    /**
     * Returns the list size after adding: activities that are not finishing, plus the new one.
     */
    public static synchronized int addActivity(Activity one) {
        // 已经结束的Activity不再持有
        for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
            if (it.next().isFinishing()) it.remove();
        }
        activities.addLast(one);
        return activities.size();
    }

    public static synchronized void finish() {
        Activity last = activities.pollLast();
        if (last == null) {
            Log.e("##", "activity栈中没有可以结束的activity!!!!!!!");
        } else {
            last.finish();
        }
    }

    public static synchronized void finishAll() {
        Iterator<Activity> it = activities.iterator();
        while (it.hasNext()) {
            Activity one = it.next();
            one.finish();
            it.remove();
        }
    }
}
