/*
 * Runs the main screen with four fragments in a fixed array, one per bottom tab, and builds the
 * tab views in code in the same index order. _show switches the visible fragment. It adds a
 * fragment the first time that fragment is chosen, hides the rest and records the shown index in
 * current. A tab click goes through onClick, and tapping the current web page's tab again reloads
 * that page. The up arrow goes to the current fragment when that fragment can go back within its
 * page.
 */
package com.ry.unionshop.seller.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ry.unionshop.seller.R;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.fragment.BackableWebViewContainer;
import com.ry.unionshop.seller.fragment.BaseWebViewFragment;
import com.ry.unionshop.seller.fragment.ManageFragment;
import com.ry.unionshop.seller.fragment.NewOrderFragment;
import com.ry.unionshop.seller.fragment.OldOrderFragment;
import com.ry.unionshop.seller.fragment.SettingFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 主界面：新订单、已处理、管理、设置四个页面，由底部四个标签切换；
 */
public class FrameActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Indexed by the CommonConstants.FRAGMENT_ICON_*_INDEX values; the tab loop needs these to be
     * 0 to 3, because icons.get(i) must find an entry for each i.
     */
    private final Fragment[] fragments = new Fragment[4];
    private final TextView[] tabs = new TextView[4];
    /**
     * Index of the fragment that _show last made visible; onClick and onOptionsItemSelected read
     * it.
     */
    private int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 四个页面每次由本界面创建，不恢复旧的页面，以免重复
        super.onCreate(null);
        super.setContentView(R.layout.activity_frame);

        fragments[CommonConstants.FRAGMENT_ICON_NEW_INDEX] = new NewOrderFragment();
        fragments[CommonConstants.FRAGMENT_ICON_OLD_INDEX] = new OldOrderFragment();
        fragments[CommonConstants.FRAGMENT_ICON_MANAGE_INDEX] = new ManageFragment();
        // 设置页取得登录时的商家信息
        Bundle extras = getIntent().getExtras();
        fragments[CommonConstants.FRAGMENT_ICON_SETTING_INDEX] = new SettingFragment();
        // The settings fragment gets the login intent's extras, including the "seller" JSON text,
        // as its arguments; with no extras it gets an empty Bundle, so its arguments are not null.
        fragments[CommonConstants.FRAGMENT_ICON_SETTING_INDEX].setArguments(extras == null ? new Bundle() : extras);

        // Each tab index maps to a two-entry map holding its label string id and its top drawable
        // id, keyed by ICON_NAME_ID and ICON_IMG_ID.
        Map<Integer, Map<String, Integer>> icons = new HashMap<Integer, Map<String, Integer>>();
        icons.put(CommonConstants.FRAGMENT_ICON_NEW_INDEX, _icon(R.string.tab_new, R.drawable.tab_new));
        icons.put(CommonConstants.FRAGMENT_ICON_OLD_INDEX, _icon(R.string.tab_old, R.drawable.tab_old));
        icons.put(CommonConstants.FRAGMENT_ICON_MANAGE_INDEX, _icon(R.string.tab_manage, R.drawable.tab_manage));
        icons.put(CommonConstants.FRAGMENT_ICON_SETTING_INDEX, _icon(R.string.tab_setting, R.drawable.tab_setting));

        LinearLayout llTabs = (LinearLayout) super.findViewById(R.id.ll_tabs);
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = new TextView(this);
            tabs[i].setText(icons.get(i).get(CommonConstants.ICON_NAME_ID));
            tabs[i].setCompoundDrawablesWithIntrinsicBounds(0, icons.get(i).get(CommonConstants.ICON_IMG_ID), 0, 0);
            tabs[i].setTextColor(getResources().getColorStateList(R.color.tab_text));
            tabs[i].setGravity(Gravity.CENTER);
            // The Integer tag carries the tab's index back to onClick, which casts it.
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(this);
            // Width 0 with weight 1 splits the bar's width evenly across the four tabs.
            llTabs.addView(tabs[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // The new-order page is the first one shown.
        _show(CommonConstants.FRAGMENT_ICON_NEW_INDEX);
    }

    private Map<String, Integer> _icon(int nameId, int imgId) {
        Map<String, Integer> icon = new HashMap<String, Integer>();
        icon.put(CommonConstants.ICON_NAME_ID, nameId);
        icon.put(CommonConstants.ICON_IMG_ID, imgId);
        return icon;
    }

    /**
     * 显示第 index 个页面；页面只加载一次，切换时隐藏其他页面；
     */
    private void _show(int index) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                // isAdded chooses between show and add, so a fragment goes into fl_content only on
                // its first selection; fragments never chosen stay out of the transaction.
                if (fragments[i].isAdded()) {
                    transaction.show(fragments[i]);
                } else {
                    transaction.add(R.id.fl_content, fragments[i]);
                }
            } else if (fragments[i].isAdded()) {
                transaction.hide(fragments[i]);
            }
            // The tab_text colour state list reacts to the selected state, and only the chosen tab
            // has it.
            tabs[i].setSelected(i == index);
        }
        transaction.commit();
        // Running the transaction at once means the fragment's views exist when _show returns, so
        // the tests can find them right after a click.
        getFragmentManager().executePendingTransactions();
        // For example, clicking tab 2 while current is 0 shows fragment 2 and sets current to 2. A
        // second click on tab 2 then reloads instead of showing again.
        current = index;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        // 再次点击当前网页的标签，刷新该网页
        if (index == current && fragments[index] instanceof BaseWebViewFragment) {
            ((BaseWebViewFragment) fragments[index]).reload();
        } else {
            // Reached for any other tab, or for a repeated click on a fragment that is not a
            // BaseWebViewFragment.
            _show(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 网页返回上一页
        if (item.getItemId() == android.R.id.home && fragments[current] instanceof BackableWebViewContainer) {
            ((BackableWebViewContainer) fragments[current]).back();
            return true;
        }
        // Any other item, or the up arrow on a fragment that cannot go back, gets the base
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
