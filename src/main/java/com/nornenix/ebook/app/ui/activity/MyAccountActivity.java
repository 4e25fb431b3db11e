/*
 * Shows the signed-in user's avatar, name and login name, and handles nickname changes and logout.
 * The nickname travels to SetNickNameActivity and back through the preference under KEY_NICKNAME:
 * the current name is written before that screen starts, and on RESULT_OK the stored value is read
 * and posted with action nickname. A LOGIN_ACTION event redraws the user, so the screen shows new
 * details once UserManager updates them.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.CircleImageView;


import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user: avatar, name and account. The nickname is edited in SetNickNameActivity and then saved on the
 * server (action=nickname); logging out leaves the screen.
 */
public class MyAccountActivity extends BaseActivity {
    private static final int REQUEST_NICKNAME = 1;
    /**
     * The preference key shared with the nickname screen; its value is the name to edit going in
     * and the name to save coming back.
     */
    private static final String KEY_NICKNAME = "SP_SAVE_USER_NICKNAME_KEY";

    private CircleImageView avatarView;
    private TextView nameText;
    private TextView accountText;

    private final NoDoubleClickListener clickListener = new NoDoubleClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.my_account_nickname_layout:
                    User user = UserManager.getInstance().getUser();
                    // An empty or missing name leaves the previously stored value in place rather
                    // than writing a blank one.
                    if (user != null && !TextUtils.isEmpty(user.getName())) {
                        SpHelper.getInstance().putString(KEY_NICKNAME, user.getName());
                    }
                    startActivityForResult(new Intent(MyAccountActivity.this, SetNickNameActivity.class), REQUEST_NICKNAME);
                    break;
                case R.id.my_account_logout_bt:
                    UserManager.getInstance().logout(MyAccountActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user who is not signed in gets no layout at all; the views stay null, which
        // onEventCallback checks.
        if (!UserManager.getInstance().isLoggedIn()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_my_account);
        initTopBarOnlyTitle(R.id.my_account_actionbar, R.string.my_account_title_txt);
        avatarView = (CircleImageView) findViewById(R.id.my_account_avatar);
        nameText = (TextView) findViewById(R.id.my_account_name_txt);
        accountText = (TextView) findViewById(R.id.my_account_login_txt);
        findViewById(R.id.my_account_nickname_layout).setOnClickListener(clickListener);
        findViewById(R.id.my_account_logout_bt).setOnClickListener(clickListener);
        showUser();
    }

    private void showUser() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            return;
        }
        nameText.setText(user.getName());
        accountText.setText(user.getLoginName());
        // An avatar stored in preferences takes priority; the user's own avatar is used only when
        // that value is empty, and the default icon is passed to ImageLoader as the fallback.
        String avatar = SpHelper.getInstance().getString("SP_SAVE_USER_HEADICON_KEY", "");
        ImageLoader.load(TextUtils.isEmpty(avatar) ? user.getAvatar() : avatar, avatarView, R.drawable.defult_user_icon);
    }

    @Override
    protected void onEventCallback(EventMessage message) {
        // nameText is null when onCreate finished early, so events then do nothing.
        if (UserManager.LOGIN_ACTION.equals(message.getKey()) && nameText != null) {
            showUser();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NICKNAME && resultCode == RESULT_OK) {
            String nickName = SpHelper.getInstance().getString(KEY_NICKNAME, "");
            // An empty stored value posts nothing.
            if (!TextUtils.isEmpty(nickName)) {
                saveNickName(nickName);
            }
        }
    }

    private void saveNickName(String nickName) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "nickname");
        params.put("loginName", UserManager.getInstance().getLoginName());
        params.put("nickname", nickName);
        // The request carries the login name and the new nickname; the outcome is handled by
        // UserManager.
        UserManager.getInstance().postAccount(this, params, false);
    }
}
