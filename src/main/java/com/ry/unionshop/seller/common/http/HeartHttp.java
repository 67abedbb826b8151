/*
 * A background heartbeat. run() tries up to three POSTs to the configured heart URL; the first one
 * that finishes without an IOException rebroadcasts the heart alarm and ends the thread. If all
 * three fail, the heart alarm is cancelled and one login is attempted on another thread with the
 * saved username and pwd; its result comes back through the handler. If no credentials are saved,
 * or the login reports anything but LOGIN_SUCCESS_JUMP, _relogin closes every tracked activity,
 * clears the login flag and opens the login screen.
 */
package com.ry.unionshop.seller.common.http;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ry.unionshop.seller.common.ActivityStack;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.common.utils.AlarmUtils;
import com.ry.unionshop.seller.common.utils.PropertiesHelper;
import com.ry.unionshop.seller.common.utils.StoreHelper;
import com.ry.unionshop.seller.common.utils.StringUtils;

import java.io.IOException;

import org.json.JSONObject;

public class HeartHttp extends Thread {

    private final Context context;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs HeartHttp; that thread must have a looper, such as the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LoginHttp.LOGIN_SUCCESS_JUMP:
                    AlarmUtils.broadcastHeart(context);
                    break;
                default:
                    _relogin();
                    break;
            }
        }
    };

    public HeartHttp(Context context) {
        this.context = context;
    }

    /**
     * Counts as success whenever sending and reading raise no IOException, whatever the response
     * code or body.
     */
    public boolean heart() {
        try {
            String heartUrl = PropertiesHelper.getInstance(context).getHeartUrl();
            HttpHelper http = new HttpHelperWrapper(context, heartUrl);
            long sendTime = System.currentTimeMillis();
            JSONObject response = http.param("time", sendTime).post().response();
            Log.i("##", "heart url:" + heartUrl + " , heart send time: " + sendTime + " , heart get : " + response + ", responseCode:" + http.responseCode());

            AlarmUtils.broadcastHeart(context);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void run() {
        for (int i = 0; i < 3; i++) {
            boolean isHeart = heart();
            if (isHeart) {
                return;
            }
        }

        // 3次失败后，尝试重新登录一次
        AlarmUtils.cancelHeart(context);

        String username = StoreHelper.getInstance(context).getString("username");
        String pwd = StoreHelper.getInstance(context).getString("pwd");
        Log.i("##", "login info from saved : username-" + username);
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(pwd)) {
            _relogin();
            return;
        }

        // 尝试登录1次
        new Thread(new LoginHttp(context, handler, username, pwd)).start();
    }

    private void _relogin() {
        // 登录失败后，没有自动保存，则直接跳转到登录界面
        // 关闭所有的activity，仅保留用户登录activity
        ActivityStack.finishAll();

        StoreHelper.getInstance(context).save(CommonConstants.IS_LOGIN, false);
        // 去登陆界面
        Intent newLogin = new Intent(CommonConstants.ACTION_LOGIN);
        newLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(newLogin);
    }
}
