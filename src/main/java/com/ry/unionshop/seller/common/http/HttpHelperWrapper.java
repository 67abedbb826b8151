/*
 * Adds a signature to every request made through HttpHelper: get and post first put a sign
 * parameter into params, then hand over to the parent. The sign is the MD5 of the seller secret
 * from PropertiesHelper, then each parameter name and value in sorted name order, then the secret
 * again.
 */
package com.ry.unionshop.seller.common.http;

import android.content.Context;
import android.util.Log;

import com.ry.unionshop.seller.common.utils.EncryptUtils;
import com.ry.unionshop.seller.common.utils.PropertiesHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HttpHelperWrapper extends HttpHelper {

    public HttpHelperWrapper(Context context, String url) throws IOException {
        super(context, url);
    }

    @Override
    public synchronized HttpHelper get() throws IOException {
        // Signing before the parent's call puts sign into params, so it is sent with the other
        // parameters.
        this._signParams();
        return super.get();
    }

    @Override
    public synchronized HttpHelper post() throws IOException {
        this._signParams();
        return super.post();
    }

    private void _signParams() {
        String sellerSecret = PropertiesHelper.getInstance(context).getSellerSecret();

        // 生成验签字符串
        List<String> names = new ArrayList<String>(this.params.keySet());
        // Sorting makes the signed text independent of the map's order. For example, params b=2
        // and a=1 with secret S give "Sa1b2S", with no separators.
        Collections.sort(names);
        StringBuffer toSignStr = new StringBuffer(sellerSecret);
        for (String name : names) {
            toSignStr.append(name).append(params.get(name));
        }
        toSignStr.append(sellerSecret);

        // 设置验签字符串
        String sign;
        try {
            sign = EncryptUtils.md5(toSignStr.toString());
            // If hashing throws, the stack trace is printed and the request goes out without a
            // sign.
            this.params.put("sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 只记参数名，密码等参数值不写入日志
        Log.i("##", "params to send:" + this.params.keySet());
    }

}
