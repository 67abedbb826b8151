/*
 * Handled orders screen: loads the old order URL from PropertiesHelper with a fixed loading dialog
 * title.
 */
package com.ry.unionshop.seller.fragment;

import com.ry.unionshop.seller.common.utils.PropertiesHelper;

public class OldOrderFragment extends BaseWebViewFragment implements BaseScreenFragment {

    @Override
    public String getLoadingTitle() {
        return "已处理";
    }

    @Override
    public String getLoadUrl() {
        return PropertiesHelper.getInstance(getActivity()).getOldOrderUrl();
    }
}
