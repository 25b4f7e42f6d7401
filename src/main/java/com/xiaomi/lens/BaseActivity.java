package com.xiaomi.lens;

import android.os.Bundle;

import com.xiaomi.lens.update.UpdateModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Common base of the app's screens. onCreate runs the initialize, initView and initData hooks in
 * that order, and the activity receives EventBus events while it has @Subscribe methods.
 */
public class BaseActivity extends miui.app.Activity {

    private boolean mRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen without @Subscribe methods is rejected by EventBus; it simply stays
        // unregistered.
        try {
            EventBus.getDefault().register(this);
            mRegistered = true;
        } catch (EventBusException e) {
            mRegistered = false;
        }
        initialize();
        initView();
        initData();
    }

    void initialize() {
    }

    void initView() {
    }

    void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the unknown-sources settings that UpdateModel.installApk opened: install again.
        if (UpdateModel.instance.isJumpToPermission()) {
            UpdateModel.instance.setJumpToPermission(false);
            UpdateModel.instance.installApk();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRegistered) {
            EventBus.getDefault().unregister(this);
            mRegistered = false;
        }
    }
}
