package com.obberex.ynzzg.activity.login;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.obberex.ynzzg.activity.base.BaseAppActivity;
import com.obberex.ynzzg.bean.HttpResult;
import com.obberex.ynzzg.http.HttpConstants;
import com.obberex.ynzzg.http.RxHttpUtils;

import java.util.HashMap;

/**
 * 需要短信验证码的页面: 获取验证码后 60 秒倒计时, 结束后可重新获取
 */
public abstract class BaseMobileVerifyActivity extends BaseAppActivity {
    private static final long COUNT_DOWN_MILLIS = 60 * 1000;
    private CountDownTimer countDownTimer;

    public abstract TextView getFetchCodeBtn();

    public abstract TextView getCountDownView();

    public abstract String getPhone();

    public void sendSmsValidCode() {
        String phone = getPhone();
        if (phone == null || phone.length() != 11) {
            toasty("请输入正确的手机号");
            return;
        }
        showDialog();
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        RxHttpUtils.post(HttpConstants.USER_HOST, "/sys/sms/sendCode", params, new RxHttpUtils.Callback() {
            @Override
            public void onResponse(HttpResult result) {
                closeDialog();
                if (result.isSuccess()) {
                    smsValidCodeSendSuccess();
                } else {
                    handleHttpResp(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                handleHttpError(e);
            }
        });
    }

    protected void smsValidCodeSendSuccess() {
        getFetchCodeBtn().setVisibility(View.GONE);
        getCountDownView().setVisibility(View.VISIBLE);
        countDownTimer = new CountDownTimer(COUNT_DOWN_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCountDownView().setText((millisUntilFinished + 999) / 1000 + "s后重新获取");
            }

            @Override
            public void onFinish() {
                getCountDownView().setVisibility(View.GONE);
                getFetchCodeBtn().setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
