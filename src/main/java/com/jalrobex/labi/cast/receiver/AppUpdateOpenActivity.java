package com.jalrobex.labi.cast.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import app.update.ActionClickListener;
import app.update.FinishOnClickListener;
import app.update.UpdateCancelListener;

/** The completion screen the update notification opens: it offers to open the home screen. */
public class AppUpdateOpenActivity extends Activity {
    public AlertDialog statusDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusDialog = new AlertDialog.Builder(this)
                .setTitle("升级完成")
                .setMessage("蜡笔投屏已更新到最新版本。")
                .setPositiveButton("打开首页", null)
                .setNegativeButton("关闭", new FinishOnClickListener(this))
                .setOnCancelListener(new UpdateCancelListener(this))
                .create();
        statusDialog.show();
        // Set after show so that a failed start keeps the dialog open with its message updated.
        statusDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(0, this));
    }

    @Override
    protected void onDestroy() {
        if (statusDialog != null) statusDialog.dismiss();
        super.onDestroy();
    }
}
