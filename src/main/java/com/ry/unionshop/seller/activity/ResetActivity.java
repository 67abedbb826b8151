/*
 * Lets the seller change the password. Three fields are checked locally, then ResetHttp runs on a
 * background thread and reports to ResetHandler. ResetHandler shows a success toast and calls
 * ActivityStack.finish, or shows a failure toast that names a wrong original password. The Up
 * button and the cancel button just finish this screen.
 */
package com.ry.unionshop.seller.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ry.unionshop.seller.R;
import com.ry.unionshop.seller.common.ActivityStack;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.common.http.ResetHttp;
import com.ry.unionshop.seller.common.utils.StringUtils;

import org.json.JSONObject;

public class ResetActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPwd0;
	private EditText etPwd1;
	private EditText etPwd2;
	private Button btnReset;
	private Button btnCancel;

	/**
	 * Created during activity construction on the main thread, so handleMessage can show toasts
	 * when the background request posts its result.
	 */
	private Handler handler = new ResetHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_reset);

		this.etPwd0 = (EditText) super.findViewById(R.id.et_pwd0);
		this.etPwd1 = (EditText) super.findViewById(R.id.et_pwd1);
		this.etPwd2 = (EditText) super.findViewById(R.id.et_pwd2);

		this.btnReset = (Button) super.findViewById(R.id.btn_reset);
		this.btnCancel = (Button) super.findViewById(R.id.btn_cancel);
		this.btnReset.setOnClickListener(this);
		this.btnCancel.setOnClickListener(this);

		//添加顶部栏
        ActionBar bar = super.getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn = false;
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            rtn = true;
        } else {
            rtn = super.onOptionsItemSelected(item);
        }
        return rtn;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_reset:
				// Only the original and the new password are sent; the third field is a
				// confirmation used solely by _validPwd.
				if (_validPwd()) {
					String pwd0 = this.etPwd0.getText().toString();
					String pwd1 = this.etPwd1.getText().toString();
					ResetHttp http = new ResetHttp(ResetActivity.this, handler,
							pwd0, pwd1);
					new Thread(http).start();
				}
				break;
			case R.id.btn_cancel:
				super.finish();
				break;
		}
	}

	/**
	 * The checks run in order and the first failure shows its toast; lengths 6 to 16 inclusive
	 * pass. For example, original "abc12", new "secret99" twice fails at the original-length
	 * check, since 5 < 6.
	 */
	private boolean _validPwd() {
		boolean rtn = false;
		String pwd0 = this.etPwd0.getText().toString();
		String pwd1 = this.etPwd1.getText().toString();
		String pwd2 = this.etPwd2.getText().toString();

		if (StringUtils.isEmpty(pwd0)) {
			Toast.makeText(this, "请填写原始密码", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(pwd1)) {
			Toast.makeText(this, "请填写新密码", Toast.LENGTH_SHORT).show();
		} else if (pwd0.length() < 6 || pwd0.length() > 16) {
			Toast.makeText(this, "原始密码长度必须位于6~16位之间", Toast.LENGTH_SHORT)
					.show();
		} else if (pwd1.length() < 6 || pwd1.length() > 16) {
			Toast.makeText(this, "新密码长度必须位于6~16位之间", Toast.LENGTH_SHORT)
					.show();
		} else if (!pwd1.equals(pwd2)) {
			Toast.makeText(this, "两次密码填写不一致", Toast.LENGTH_SHORT).show();
		} else {
			rtn = true;
		}

		return rtn;
	}

    /**
     * 重置密码
     */
    public class ResetHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 1 means success; what 0 means failure, with the server's JSONObject in obj.
                case 1:
                    Toast.makeText(ResetActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    ActivityStack.finish();
                    break;
                case 0:
                    JSONObject result = (JSONObject) msg.obj;
                    String info = "修改失败";
                    try {
                        // JSONObject.get throws when error_code is missing, and a null result
                        // throws too; both are caught and the generic failure text stays. Only
                        // ERROR_INVALID_PWD changes the message.
                        if (result.get("error_code") != null
                                && CommonConstants.ERROR_INVALID_PWD == result
                                .getInt("error_code")) {
                            info = "原密码错误";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ResetActivity.this, info,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
            }
        }
    }


}
