/*
 * New orders screen: loads the new order URL from PropertiesHelper with a fixed loading dialog
 * title.
 */
package com.ry.unionshop.seller.fragment;

import com.ry.unionshop.seller.common.utils.PropertiesHelper;

public class NewOrderFragment extends BaseWebViewFragment implements BaseScreenFragment {

	@Override
	public String getLoadingTitle(){
		return "订单";
	}

	@Override
	public String getLoadUrl() {
		return PropertiesHelper.getInstance(getActivity()).getNewOrderUrl();
	}
}
