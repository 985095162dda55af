// Stand-in for the maker's base library (com.hmc, not served): the base screen. It shows getLayoutResId(),
// then calls initNaviHeadView(); it colours the status bar, closes on a swipe from the left edge,
// shows a loading dialog and keeps the open screens so that all can be closed at once.
package com.hmc.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    public static final TaskManager mTaskManager = new TaskManager();

    public BaseActivity mActivity;
    private Dialog loadingDialog;
    private float swipeStartX = -1;

    protected abstract int getLayoutResId();

    protected abstract void initNaviHeadView();

    protected boolean isSupportSwipeBack() {
        return true;
    }

    protected boolean needChangeStatusBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mTaskManager.activities.add(this);
        if (needChangeStatusBar()) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(getLayoutResId());
        initNaviHeadView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isSupportSwipeBack()) {
            float edge = 24 * getResources().getDisplayMetrics().density;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                swipeStartX = ev.getX() <= edge ? ev.getX() : -1;
            } else if (ev.getAction() == MotionEvent.ACTION_UP && swipeStartX >= 0) {
                boolean swiped = ev.getX() - swipeStartX > getWindow().getDecorView().getWidth() / 3f;
                swipeStartX = -1;
                if (swiped) {
                    finish();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showDialog() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
        }
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        closeDialog();
        mTaskManager.activities.remove(this);
        super.onDestroy();
    }

    public static class TaskManager {
        private final List<Activity> activities = new ArrayList<>();

        public void closeAllActivity() {
            for (Activity activity : new ArrayList<>(activities)) {
                activity.finish();
            }
        }
    }
}
