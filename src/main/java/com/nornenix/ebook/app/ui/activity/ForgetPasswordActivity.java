/*
 * Resets a password: the user enters account, email and a new password twice, and one tap on the
 * submit button checks the fields and posts them to the user endpoint. The server's reply decides
 * what happens next; any message it sends is shown, and the screen closes only when the reply
 * reports success.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.stub.StubApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {
    private EditText accountEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText passwordAffirmEdit;
    /**
     * NoDoubleClickListener filters repeated taps so one press sends one request; only the submit
     * button is handled.
     */
    private NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.login_login_bt: {
                    submitForgetPassword();
                    break;
                }
            }
        }
    };

    static {
        StubApp.interface11(3436);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initView();
    }

    /**
     * 初始化布局与视图
     */
    private void initView() {
        initTopBarOnlyTitle(R.id.activity_complete_info_actionbar, R.string.user_update_password);

        accountEdit = findViewById(R.id.login_account_et);
        emailEdit = findViewById(R.id.login_email_et);
        passwordEdit = findViewById(R.id.register_password_et);
        passwordAffirmEdit = findViewById(R.id.register_password_affirm_et);
        findViewById(R.id.login_login_bt).setOnClickListener(clickListener);
    }

    /**
     * 提交忘记密码信息
     */
    private void submitForgetPassword() {
        // All four fields are trimmed, so leading or trailing spaces in a password are dropped
        // before comparing and sending.
        String accountText = accountEdit.getText().toString().trim();
        String emailText = emailEdit.getText().toString().trim();
        String passwordText = passwordEdit.getText().toString().trim();
        String passwordAffirmText = passwordAffirmEdit.getText().toString().trim();
        // Checks run in order and stop at the first failure with its own toast: missing account or
        // email, then a missing password, then a mismatch.
        if (TextUtils.isEmpty(accountText) || TextUtils.isEmpty(emailText)) {
            ToastUtils.show(R.string.login_account_or_email_null_txt);
            return;
        }
        if (TextUtils.isEmpty(passwordText) || TextUtils.isEmpty(passwordAffirmText)) {
            ToastUtils.show(R.string.please_input_new_password);
            return;
        }
        if (!passwordText.equals(passwordAffirmText)) {
            ToastUtils.show(R.string.register_pwd_inconformity_txt);
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The action value tells the shared user endpoint which operation to run; only the first
        // password field is sent, since the confirmation has already been compared above.
        params.put("action", "forwardpwd");
        params.put("username", accountText);
        params.put("email", emailText);
        params.put("password", passwordText);
        // The request shows a loading indicator while it runs and reports through the JsonCallback
        // below.
        HttpCache.createTask(this, HttpCache.HttpMethod.post)
                .setUrl(ApiUrls.getUserUrl())
                .setParams(params)
                .setShowLoading(true)
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        // Every failure gets the same generic toast; errorMessage is not shown.
                        ToastUtils.show(R.string.element_detail_failed_txt);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // A reply without a data object does nothing, leaving the user on the
                        // form.
                        JSONObject userObject = jsonObject.optJSONObject("data");
                        if (userObject != null) {
                            String message = userObject.optString("Message");
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtils.show(message);
                            }
                            // optInt yields 0 when Status is missing or not numeric, so only an
                            // explicit 1 closes the screen; for example, Status 0 with a Message
                            // shows the message and keeps the form open for another try.
                            int status = userObject.optInt("Status");
                            if (status == 1){
                                finish();
                            }}}});}}
