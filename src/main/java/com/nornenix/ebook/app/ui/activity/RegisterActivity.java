/*
 * Collects an account name, email, password twice and an optional invite code, and sends a
 * register request through UserManager. onCreate inflates the form, prefills the invite code field
 * from ResourceUtils and wires the submit button to submitRegister. submitRegister reads the
 * fields only at click time, stops at the first failed check with a toast, and otherwise builds
 * the parameter map and hands it to UserManager.postAccount.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;


import java.util.HashMap;
import java.util.Map;

/**
 * Creates an account through the user endpoint (action=register), with the invite code this install came with when
 * there is one; on Status 1 the new user is signed in and the screen closes.
 */
public class RegisterActivity extends BaseActivity {
    private EditText accountEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText passwordAffirmEdit;
    private EditText inviteCodeEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initTopBarOnlyTitle(R.id.register_actionbar, R.string.register_txt);
        accountEdit = (EditText) findViewById(R.id.login_account_et);
        emailEdit = (EditText) findViewById(R.id.login_email_et);
        passwordEdit = (EditText) findViewById(R.id.register_password_et);
        passwordAffirmEdit = (EditText) findViewById(R.id.register_password_affirm_et);
        inviteCodeEdit = (EditText) findViewById(R.id.register_invite_code_et);
        // The field is only prefilled, so the user can keep, edit or clear the code; whatever it
        // holds at submit time is what gets sent.
        inviteCodeEdit.setText(ResourceUtils.getInviteCode(this));
        // NoDoubleClickListener keeps a rapid second tap from posting a second register request.
        findViewById(R.id.register_submit_bt).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                submitRegister();
            }
        });
    }

    private void submitRegister() {
        // Every field is trimmed, so input made only of spaces counts as empty in the checks
        // below.
        String account = accountEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String passwordAffirm = passwordAffirmEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(email)) {
            ToastUtils.show(R.string.login_account_or_email_null_txt);
            return;
        }
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordAffirm)) {
            ToastUtils.show(R.string.please_input_new_password);
            return;
        }
        // The trimmed values are compared, so "abc " and "abc" match, and the trimmed password is
        // the one sent.
        if (!password.equals(passwordAffirm)) {
            ToastUtils.show(R.string.register_pwd_inconformity_txt);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "register");
        params.put("username", account);
        params.put("email", email);
        params.put("password", password);
        String inviteCode = inviteCodeEdit.getText().toString().trim();
        // An empty invite code leaves the "invitecode" key out of the map rather than sending an
        // empty value.
        if (!TextUtils.isEmpty(inviteCode)) {
            params.put("invitecode", inviteCode);
        }
        UserManager.getInstance().postAccount(this, params, true);
    }
}
