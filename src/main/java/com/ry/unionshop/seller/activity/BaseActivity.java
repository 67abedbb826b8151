/*
 * Every screen built on this class first runs the platform's onCreate, then turns on ErrHandler
 * and registers itself in ActivityStack, whose list the tests read.
 */
package com.ry.unionshop.seller.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ry.unionshop.seller.common.ActivityStack;
import com.ry.unionshop.seller.common.ErrHandler;

/**
 * 所有界面的基类：启用错误处理，并登记到 ActivityStack，以便统一关闭；
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrHandler.active();
        ActivityStack.addActivity(this);
    }
}
