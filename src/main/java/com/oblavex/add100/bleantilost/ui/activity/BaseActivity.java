/*
 * Gives every screen shared behaviour: it is locked to portrait, tracks whether it is in the
 * foreground, and shows at most one dialog at a time through the show helpers. Those helpers share
 * the dialog field and close the previous dialog first. An inner GobalEvent object is registered
 * on the default EventBus in onCreate and unregistered in onDestroy. It forwards a
 * LanguageChangeEvent to onLanguageChange, which by default finishes the screen. Subclasses
 * override the on hooks and use HeadWieget to wire up the shared title bar.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.event.APPExitEvent;
import com.oblavex.add100.bleantilost.event.CurrentDeviceDisconnectEvent;
import com.oblavex.add100.bleantilost.event.LanguageChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * True only between onResume and onPause, so it reports whether the screen is in the
     * foreground.
     */
    private boolean isShowing;
    /**
     * The one dialog this screen tracks. Each show method dismisses the old one and replaces it,
     * and hideDialog acts only on this one.
     */
    private Dialog dialog;
    private GobalEvent event;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // A separate subscriber object is registered instead of the activity itself. It must be
        // unregistered in onDestroy, or the bus keeps it alive and this activity with it.
        event = new GobalEvent();
        EventBus.getDefault().register(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(event);
    }

    protected void startMeActivity(Class<? extends BaseActivity> next) {
        this.startMeActivity(next, null);
    }

    protected void startMeActivity(Class<? extends BaseActivity> next, Bundle bundle) {
        Intent intent = new Intent(this, next);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // With SINGLE_TOP, launching the screen that is already on top of the task reuses it
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
    }

    public boolean isActivityShowing() {
        return isShowing;
    }

    public void showToast(String content) {
        Toast.makeText(BaseActivity.this, content, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a one-button notice. Back and outside touches cannot cancel the dialog, so with a null
     * listener the confirm button just hides it, while a supplied listener must close it itself.
     */
    protected void showMsg(String title, String content, View.OnClickListener clickListener) {
        hideDialog();
        View v = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView dialog_title = (TextView) v.findViewById(R.id.dialog_title);
        TextView dialog_content = (TextView) v.findViewById(R.id.dialog_content);
        TextView dialog_cancel = (TextView) v.findViewById(R.id.dialog_cancel);
        TextView dialog_confirm = (TextView) v.findViewById(R.id.dialog_confirm);
        dialog_cancel.setVisibility(View.GONE);
        dialog_title.setText(title);
        dialog_content.setText(content);
        if (clickListener == null) {
            dialog_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDialog();
                }
            });
        } else {
            dialog_confirm.setOnClickListener(clickListener);
        }
        dialog = new AlertDialog.Builder(BaseActivity.this).setView(v).setCancelable(false).create();
        dialog.show();
    }

    /**
     * Two-button variant. Both listeners are set as given and the dialog is not cancelable, so the
     * caller's listeners decide when it is dismissed.
     */
    protected void showConfirmdMsg(String title, String content, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        hideDialog();
        View v = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView dialog_title = (TextView) v.findViewById(R.id.dialog_title);
        TextView dialog_content = (TextView) v.findViewById(R.id.dialog_content);
        TextView dialog_cancel = (TextView) v.findViewById(R.id.dialog_cancel);
        TextView dialog_confirm = (TextView) v.findViewById(R.id.dialog_confirm);
        dialog_title.setText(title);
        dialog_content.setText(content);
        dialog_cancel.setOnClickListener(cancelListener);
        dialog_confirm.setOnClickListener(confirmListener);
        dialog = new AlertDialog.Builder(BaseActivity.this).setView(v).setCancelable(false).create();
        dialog.show();
    }

    /**
     * Shows a non-cancelable loading dialog over a half-dimmed background until hideDialog or
     * another show method replaces it. The image in dialog_loading must hold an AnimationDrawable,
     * or the cast throws.
     */
    protected void showLoading(String msg) {
        hideDialog();
        View v = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        TextView msgText = (TextView) v.findViewById(R.id.msg);
        ImageView anima = (ImageView) v.findViewById(R.id.anima);
        msgText.setText(msg);
        AnimationDrawable animationDrawable = (AnimationDrawable) anima.getDrawable();
        animationDrawable.start();
        dialog = new Dialog(BaseActivity.this, R.style.CustomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(v);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.show();
    }

    /**
     * Time of the latest isDoubleClick call. It starts at 0, so the first call is allowed.
     */
    private long lastClickTime;

    /**
     * Returns true and shows a toast when called within 2000 ms of the previous call. The
     * timestamp is updated even on a rejected click, so calls at t, t+1500 and t+3000 give false,
     * true, true, because each is measured from the call just before it.
     */
    public boolean isDoubleClick() {
        boolean result = false;
        if ((System.currentTimeMillis() - lastClickTime) < 2000) {
            showToast("请勿重复点击");
            result = true;
        }
        lastClickTime = System.currentTimeMillis();
        return result;
    }

    protected void showConfirmdMsg(String title, String content, View.OnClickListener confirmListener) {
        hideDialog();
        View v = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        TextView dialog_title = (TextView) v.findViewById(R.id.dialog_title);
        TextView dialog_content = (TextView) v.findViewById(R.id.dialog_content);
        TextView dialog_cancel = (TextView) v.findViewById(R.id.dialog_cancel);
        TextView dialog_confirm = (TextView) v.findViewById(R.id.dialog_confirm);
        dialog_title.setText(title);
        dialog_content.setText(content);
        // The listener reads the dialog field when clicked, and by then the field holds the dialog
        // created below.
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog_confirm.setOnClickListener(confirmListener);
        dialog = new AlertDialog.Builder(BaseActivity.this).setView(v).setCancelable(false).create();
        dialog.show();
    }

    protected void showMsg(String title, String content) {
        showMsg(title, content, null);
    }

    /**
     * Does nothing when no dialog has been shown yet or the tracked one is already closed.
     */
    protected void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void onCureenDeviceDisconnect() {

    }

    protected void onExitEvent() {
        finish();
    }

    protected void onLanguageChange() {
        finish();
    }

    /**
     * Marked as a main-thread subscriber for APPExitEvent; it hands the event to onExitEvent,
     * which by default finishes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void exitEvent(APPExitEvent exitEvent) {
        onExitEvent();
    }

    public class GobalEvent {

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDisconnectEvent(CurrentDeviceDisconnectEvent event) {
            onCureenDeviceDisconnect();
        }

        /**
         * Every screen registers this object, so APPExitEvent reaches every open screen.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onExit(APPExitEvent exitEvent) {
            onExitEvent();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void languageChange(LanguageChangeEvent event) {
            onLanguageChange();
        }

    }

    /**
     * Looks up the shared title bar views in the current content view, so it must be built after
     * setContentView. The layout must contain head_back, whose click finishes the screen, or the
     * constructor throws.
     */
    class HeadWieget {
        View linear;
        View title_lieanr;
        TextView title;
        ImageView left, rightIV, device_more;
        TextView right_tv;

        public HeadWieget() {
            linear = findViewById(R.id.head);
            title_lieanr = findViewById(R.id.title_lieanr);
            left = (ImageView) findViewById(R.id.head_back);
            rightIV = (ImageView) findViewById(R.id.head_right_iv);
            device_more = (ImageView) findViewById(R.id.device_more);
            title = (TextView) findViewById(R.id.head_title);
            right_tv = (TextView) findViewById(R.id.head_right_tv);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }


    }

}
