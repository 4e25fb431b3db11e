/*
 * Edits the user's nickname, which is kept in SpHelper under SP_SAVE_USER_NICKNAME_KEY. The field
 * opens with the stored value or a default string and the keyboard raised. The submit button is
 * enabled only while the trimmed text is non-empty, and submitting saves the trimmed text and
 * finishes with RESULT_OK.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.NoDoubleClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.widget.ClearEditText;
import com.stub.StubApp;

/**
 * 描述:修改昵称
 */
public class SetNickNameActivity extends BaseActivity implements TextWatcher {

    static {
        StubApp.interface11(3506);
    }

    private ClearEditText nickNameEdit;
    private TextView submitButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_nickname);
        initViews();
        // Must follow initViews, which looks up the edit field and submit button used here.
        initNickName();
    }

    private void initNickName() {
        String nickName = SpHelper.getInstance().getString("SP_SAVE_USER_NICKNAME_KEY", ResourceUtils.getString(R.string.login_synchronization_books_txt));
        nickNameEdit.setText(nickName);
        nickNameEdit.setSelection(nickName.length());
        // The listener is added after setText, so the initial value does not run afterTextChanged;
        // the button's starting enabled state comes from the layout.
        nickNameEdit.addTextChangedListener(this);
        // The 200 ms delay posts the keyboard request through the view rather than calling it
        // immediately during onCreate.
        nickNameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(SetNickNameActivity.this);
            }
        }, 200);
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.set_nickname_actionbar, R.string.info_set_nickname_txt);
        nickNameEdit = (ClearEditText) findViewById(R.id.set_nickname_et);
        submitButton = (TextView) findViewById(R.id.set_nickname_submit);
        submitButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                KeyboardUtils.hideKeyboard(SetNickNameActivity.this);
                // Trimming here matches the check in afterTextChanged, so a name of only spaces
                // cannot be saved through the button.
                String nickName = nickNameEdit.getText().toString().trim();
                SpHelper.getInstance().putString("SP_SAVE_USER_NICKNAME_KEY", nickName);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Any whitespace-only content, such as "   ", trims to length 0 and disables submit.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString().trim();
        if (text.length() == 0) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }
}
