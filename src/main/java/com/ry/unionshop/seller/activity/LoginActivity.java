/*
 * Shows the login form, fills it from the stored username and password, and presses the login
 * button itself when the stored login flag is set, so a returning seller goes straight through.
 * Each click opens a progress dialog and saves the typed credentials. An empty field sends a
 * prompt and a close-dialog message to LoginHandler; otherwise LoginHttp runs on a new thread with
 * that same handler. LoginHandler runs on the main thread and turns result codes into prompt text,
 * push alias unbinding, or, on success, a launch of the main frame. The forgot-password link
 * offers to dial the service phone.
 */
package com.ry.unionshop.seller.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ry.unionshop.seller.R;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.common.http.LoginHttp;
import com.ry.unionshop.seller.common.utils.AlarmUtils;
import com.ry.unionshop.seller.common.utils.PropertiesHelper;
import com.ry.unionshop.seller.common.utils.StoreHelper;
import com.ry.unionshop.seller.common.utils.StringUtils;
import com.ry.unionshop.seller.push.PushHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Serializable, DialogInterface.OnCancelListener {

    private EditText etLoginName;
    private EditText etLoginPwd;
    private TextView tvLoginInfo;
    private Button btnLogin;
    private String clientId; //推送服务自动生成
    private ProgressDialog dialog;
    private TextView tvFogetPwd;

    /**
     * Built during activity construction, so it binds to the main thread's looper; the background
     * LoginHttp thread can therefore post to it and have views updated safely on the UI thread.
     */
    private LoginHandler loginHandler = new LoginHandler();
    private static final String encryptSeed = "ENCRYPT_SEED_PLACEHOLDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_login);

        // Stops the heartbeat whenever this screen opens; it is started again only on the success
        // branch of LoginHandler, so the heartbeat runs only after a successful login.
        AlarmUtils.cancelHeart(this);

        this.etLoginName = (EditText) super.findViewById(R.id.etLoginName);
        this.etLoginPwd = (EditText) super.findViewById(R.id.etLoginPwd);
        this.tvLoginInfo = (TextView) super.findViewById(R.id.tvLoginInfo);
        this.tvFogetPwd = (TextView) super.findViewById(R.id.tvFogetPwd);
        this.tvFogetPwd.setOnClickListener(this);
        this.btnLogin = (Button) super.findViewById(R.id.btnLogin);
        this.btnLogin.setOnClickListener(this);

        clientId = PushHelper.getInstance(this).getClientId(); //推送服务获取设备标识

        // Must run before the automatic click below, because that click reads the name and
        // password straight from these fields.
        _fillInputWithSaved(); //填写本地的用户名密码，如果存在
        boolean isLogin = StoreHelper.getInstance(LoginActivity.this).getBoolean(CommonConstants.IS_LOGIN, false);
        // The flag is written only on the success branch; if the stored credentials are empty, the
        // automatic click lands in the empty-name branch and just shows a prompt.
        if (isLogin) {
            btnLogin.performClick(); // 已经登录，直接登录
        }
    }

    /**
     * Fills the fields only when both stored values are non-empty, returning true in that case;
     * onCreate ignores the result.
     */
    private boolean _fillInputWithSaved() {
        boolean rtn = false;
        String username = StoreHelper.getInstance(this).getString("username");
        String pwd = StoreHelper.getInstance(this).getString("pwd");
        Log.i("##", "login info from saved : username-" + username);
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(pwd)) {
            etLoginName.setText(username);
            etLoginPwd.setText(pwd);
            rtn = true;
        }
        return rtn;
    }

    /**
     * Runs before validation and before the request, so credentials are stored even when the login
     * later fails; if either field is empty nothing is written and earlier stored values stay.
     */
    private boolean _saveUserFromInput() {
        boolean rtn = false;
        String username = _loginName();
        String pwd = _loginPwd();
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(pwd)) {
            StoreHelper.getInstance(this).save("username", username);
            StoreHelper.getInstance(this).save("pwd", pwd);
            rtn = true;
        }
        return rtn;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                Log.i("##", "登录按钮点击");
                // The arguments are indeterminate=false and cancelable=false, so back cannot close
                // it; it closes on a LOGIN_CANCEL_LOADING message or in onDestroy.
                dialog = ProgressDialog.show(LoginActivity.this, "登录", "努力加载中....", false, false,
                        LoginActivity.this);
                dialog.show();
                _saveUserFromInput();
                String username = _loginName();
                String pwd = _loginPwd();
                // 1: 登录失败提示, 5: 关闭过程窗口
                if(StringUtils.isEmpty(username)){
                    // arg1 carries a string resource id that the handler passes to setText(int);
                    // the second message is needed because no background thread will close the
                    // dialog on this path.
                    Message.obtain(loginHandler,LoginHttp.LOGIN_SHOW_PROMPT,R.string.login_name_not_null,0).sendToTarget();
                    Message.obtain(loginHandler,LoginHttp.LOGIN_CANCEL_LOADING).sendToTarget();
                }else if(StringUtils.isEmpty(pwd)){
                    Message.obtain(loginHandler,LoginHttp.LOGIN_SHOW_PROMPT,R.string.login_pwd_not_null,0).sendToTarget();
                    Message.obtain(loginHandler,LoginHttp.LOGIN_CANCEL_LOADING).sendToTarget();
                }else{
                    new Thread(new LoginHttp(this, loginHandler, username, pwd)).start();
                }
                break;
            case R.id.tvFogetPwd:
                String phone = PropertiesHelper.getInstance(this).getServicePhone();
                // One listener serves both buttons, using which to tell them apart; ACTION_DIAL
                // only opens the dialer with the number filled in and does not place the call.
                DialogInterface.OnClickListener miss = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String phone = PropertiesHelper.getInstance(LoginActivity.this).getServicePhone();
                                Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                LoginActivity.this.startActivity(call);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                dialog.dismiss();
                                break;
                            }
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setTitle("忘记密码")
                        .setMessage("请联系客服(" + phone + ")重置登录密码")
                        .setPositiveButton("打电话", miss)
                        .setNegativeButton("知道了", miss)
                        .show();
                break;
            default:
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The success branch calls finish without closing the progress dialog, so any dialog still
        // open is dismissed here.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.dialog == null) {
            Log.w("##", "Invalid dialog");
        }
        this.dialog.dismiss();
    }

    /**
     * An inner, non-static class, so it can reach the activity's text view, dialog and context
     * directly.
     */
    public class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i("##", "handle login message : " + msg);
            switch (msg.what) {
                case LoginHttp.LOGIN_SHOW_PROMPT:
                    Log.i("##", "LoginHandler 处理登录失败提示信息 ");
                    // For this code arg1 is a string resource id, as sent by the empty-field
                    // checks in onClick.
                    tvLoginInfo.setText(msg.arg1);
                    break;
                case LoginHttp.LOGIN_SUCCESS_JUMP:
                    Log.i("##", "LoginHandler 处理登录成功: ");
                    // If parsing fails, seller stays null and serves only the log line; the raw
                    // string is what gets forwarded to the main frame.
                    String sellerStr = msg.getData().getString("seller"); //后台用户信息
                    JSONObject seller = null;
                    try {
                        seller = new JSONObject(sellerStr);
                    } catch (Exception e) {
                    }
                    Log.w("##", "LoginHandler 登录成功，服务器用户信息:" + seller);

                    Intent intent = new Intent(CommonConstants.ACTION_FRAME); //主页面启动

                    intent.putExtra("seller", sellerStr);
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.finish();

                    // finish only schedules the activity's destruction, so the flag save and the
                    // heartbeat broadcast after it still run.
                    StoreHelper.getInstance(LoginActivity.this).save(CommonConstants.IS_LOGIN, true); //登录状态

                    AlarmUtils.broadcastHeart(LoginActivity.this); //设备心跳

                    break;
                // arg1 holds a server error code that _mapResponseError turns into prompt text.
                case LoginHttp.LOGIN_RESULT_FAIL: {
                    JSONObject failedSeller = null;
                    try {
                        failedSeller = new JSONObject(msg.getData().getString("seller"));
                    } catch (Exception e) {
                    }
                    // failedSeller is null when the bundle has no seller string or it is not valid
                    // JSON; it is passed on unchanged.
                    PushHelper.getInstance(LoginActivity.this).unbindAlias(failedSeller);//推送解绑服务
                    _mapResponseError(msg);
                    break;
                }
                case LoginHttp.LOGIN_UNKNOWN_FAIL: {
                    tvLoginInfo.setText("登录失败，请重试");
                    JSONObject failedSeller = null;
                    try {
                        failedSeller = new JSONObject(msg.getData().getString("seller"));
                    } catch (Exception e) {
                    }
                    PushHelper.getInstance(LoginActivity.this).unbindAlias(failedSeller);//推送解绑服务
                    break;
                }
                case LoginHttp.LOGIN_CANCEL_LOADING: //登录过程结束，过程窗口关闭
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
                default:
            }
        }
        /**
         * Both ERROR_UNKNOWN and ERROR_SYSTEM map to the generic failure text; any other code
         * leaves the previous prompt unchanged.
         */
        private void _mapResponseError(Message msg) {
            int errorCode = msg.arg1;
            switch (errorCode){
                case CommonConstants.ERROR_UNKNOWN:
                case CommonConstants.ERROR_SYSTEM:
                    tvLoginInfo.setText(R.string.login_failed);
                    break;
                case CommonConstants.ERROR_INVALID_PWD:
                    tvLoginInfo.setText(R.string.invalid_pwd);
                    break;
                case CommonConstants.ERROR_LOST:
                    tvLoginInfo.setText(R.string.invalid_username);
                    break;
            }

        }
    }

    @NonNull
    private String _loginName() {
        return etLoginName.getText().toString();
    }

    @NonNull
    private String _loginPwd() {
        return etLoginPwd.getText().toString();
    }



}
