/*
 * Signs a user in from an account and password, and links to registration and password recovery.
 * One click listener serves all three buttons by view id. The login button validates the fields
 * and passes the request to UserManager.postAccount, so the reply is handled there, not in this
 * class. onResume closes the screen once a user is signed in.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.toast.ToastUtils;


import java.util.HashMap;
import java.util.Map;

/**
 * Signs in with an account (or its email) and a password through the user endpoint (action=login); on Status 1 the
 * user is kept by UserManager, which tells the tabs, and the screen closes.
 */
public class LoginActivity extends BaseActivity {
    private EditText accountEdit;
    private EditText passwordEdit;

    /**
     * A single listener for the three buttons; it switches on the clicked view's id, and any id
     * not listed is ignored.
     */
    private final NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.login_login_bt:
                    submitLogin();
                    break;
                case R.id.login_register_bt:
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    break;
                case R.id.login_forget_password_bt:
                    startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTopBarOnlyTitle(R.id.login_actionbar, R.string.login_txt);
        accountEdit = (EditText) findViewById(R.id.login_account_et);
        passwordEdit = (EditText) findViewById(R.id.login_password_et);
        findViewById(R.id.login_login_bt).setOnClickListener(clickListener);
        findViewById(R.id.login_register_bt).setOnClickListener(clickListener);
        findViewById(R.id.login_forget_password_bt).setOnClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a registration made from here signs the user in
        if (UserManager.getInstance().isLoggedIn()) {
            // onResume also runs on first show, so a user who is already signed in sees this
            // screen close at once.
            finish();
        }
    }

    private void submitLogin() {
        String account = accountEdit.getText().toString().trim();
        // The password is trimmed like the account, so spaces at either end are never sent.
        String password = passwordEdit.getText().toString().trim();
        // Either field blank after trimming stops here with a toast, and no request is made.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            ToastUtils.show(R.string.login_account_or_password_null_txt);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "login");
        params.put("username", account);
        params.put("password", password);
        // The request carries action, username and password; whatever follows the reply is left to
        // UserManager, which gets this activity as its context.
        UserManager.getInstance().postAccount(this, params, true);
    }
}
