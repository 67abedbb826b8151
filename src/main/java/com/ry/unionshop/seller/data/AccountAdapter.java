/*
 * Lists a SettingContext's lines, binding each line's title and description to two text views;
 * rows are the snapshot listData returns at construction.
 */
package com.ry.unionshop.seller.data;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.ry.unionshop.seller.R;

public class AccountAdapter extends SimpleAdapter {
	
	public AccountAdapter(Context context,SettingContext settingContext){
		super(context,settingContext.listData(), R.layout.listview_item_account,
		                  new String[]{SettingContext.TITLE,SettingContext.DESC}, 
		                  new int[]{R.id.item_tv_title,R.id.item_tv_desc});
	}
}
