/*
 * Shows the seller's account details as a list: the seller JSON text from the starting intent's
 * "seller" extra becomes four titled rows in a SettingContext, an AccountAdapter shows them, and
 * the action bar's up arrow closes the screen.
 */
package com.ry.unionshop.seller.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ListView;

import com.ry.unionshop.seller.R;
import com.ry.unionshop.seller.data.AccountAdapter;
import com.ry.unionshop.seller.data.SettingContext;

import org.json.JSONObject;

/**
 * 商家账户信息；
 */
public class AccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_account);

		// 设置页传入商家信息（JSON 文本），无效时各项为空
		JSONObject seller;
		try {
			// Any text that is not a JSON object, such as "null", throws here and falls back to an
			// empty object.
			seller = new JSONObject(getIntent().getStringExtra("seller"));
		} catch (Exception e) {
			seller = new JSONObject();
		}
		SettingContext account = new SettingContext();
		// optString gives an empty string for a missing key, so all four rows are still shown,
		// just with empty values.
		account.saveLine("商家名称", seller.optString("name"));
		account.saveLine("联系电话", seller.optString("phone"));
		account.saveLine("市场经理", seller.optString("rec_name"));
		account.saveLine("经理电话", seller.optString("rec_phone"));
		ListView lvAccount = (ListView) super.findViewById(R.id.lv_account);
		lvAccount.setAdapter(new AccountAdapter(this, account));

		//添加顶部栏
		ActionBar bar = super.getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = false;
		// The up arrow enabled in onCreate arrives as android.R.id.home, and it only closes this
		// screen.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			rtn = true;
		} else {
			rtn = super.onOptionsItemSelected(item);
		}
		return rtn;
	}
}
