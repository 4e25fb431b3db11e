/*
 * Drives the account screens under Robolectric against BookServer. One test registers a user,
 * renames them through the account screen, logs out and logs back in. The other checks that the
 * login and forgot-password forms answer incomplete input with a toast. Both tests start from a
 * logged-out UserManager. Every tap first advances the main looper's clock, and answers from the
 * server arrive asynchronously, so results that depend on them are awaited with UiWait.until
 * rather than asserted right after the tap.
 */
package com.nornenix.ebook.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.ForgetPasswordActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyAccountActivity;
import com.nornenix.ebook.app.ui.activity.RegisterActivity;
import com.nornenix.ebook.app.ui.activity.SetNickNameActivity;
import com.nornenix.ebook.app.utils.SpHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** Register, log in, nickname and log out on the server stand-in; the forms' checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The suffix is System.nanoTime() modulo 100000, so 0 to 99999, giving each test instance a
     * login name such as "reader4711" that is unlikely to clash with one registered earlier on the
     * same server; a clash is still possible.
     */
    private final String name = "reader" + System.nanoTime() % 100000;

    @Before
    public void setUp() {
        // UserManager is a singleton that outlives a test, so a login left by an earlier test is
        // cleared here; otherwise isLoggedIn and the login screens would start in the wrong state.
        BookServer.start();
        UserManager.getInstance().logout(null);
    }

    /**
     * The view found by id must be an EditText, else the cast throws ClassCastException; an id
     * absent from the layout gives null and a NullPointerException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(Activity activity, int id) {
        // 1100 ms of looper time pass before each click so a time-based repeated-click guard on
        // the screen does not swallow a tap that follows another within the same test; the clock
        // advances without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        activity.findViewById(id).performClick();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Only forwards the label and condition; how long it polls and how a timeout is reported
        // are decided by UiWait.until.
        UiWait.until(what, condition);
    }

    @Test
    public void registerLogoutLoginAndRename() throws Exception {
        // The invite code is stored before the register screen is built because the screen copies
        // it into its invite field during setup, which the next assertion reads.
        SpHelper.getInstance().putString("SP_LIEBIAN_INVOCODE_KEY", "INV42");
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("INV42", ((TextView) register.findViewById(R.id.register_invite_code_et)).getText().toString());
        type(register, R.id.login_account_et, name);
        type(register, R.id.login_email_et, name + "@mail.test");
        type(register, R.id.register_password_et, "secret1");
        type(register, R.id.register_password_affirm_et, "secret1");
        tap(register, R.id.register_submit_bt);
        // Success is seen only as the register screen finishing itself; once it has, UserManager
        // must already hold the new user as logged in.
        waitFor("registered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.isFinishing();
            }
        });
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals(name, UserManager.getInstance().getLoginName());

        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertEquals(name, ((TextView) account.findViewById(R.id.my_account_login_txt)).getText().toString());
        tap(account, R.id.my_account_nickname_layout);
        // The nickname row starts SetNickNameActivity for a result, and the same intent is used
        // both to build that screen and to hand its result back to the account screen.
        Intent nick = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(SetNickNameActivity.class.getName(), nick.getComponent().getClassName());
        SetNickNameActivity setNick = Robolectric.buildActivity(SetNickNameActivity.class, nick).setup().get();
        // Spaces are typed around the name on purpose: what is saved under
        // SP_SAVE_USER_NICKNAME_KEY must come out trimmed, as "Night Owl".
        type(setNick, R.id.set_nickname_et, "  Night Owl ");
        tap(setNick, R.id.set_nickname_submit);
        assertEquals(Activity.RESULT_OK, shadowOf(setNick).getResultCode());
        assertEquals("Night Owl", SpHelper.getInstance().getString("SP_SAVE_USER_NICKNAME_KEY", ""));
        // Robolectric does not pass a result from one built activity to another by itself, so
        // RESULT_OK is delivered to the account screen here. The user name changes asynchronously
        // after that, so it is awaited before the name label is checked.
        shadowOf(account).receiveResult(nick, Activity.RESULT_OK, null);
        waitFor("the new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Night Owl".equals(UserManager.getInstance().getUserName());
            }
        });
        assertEquals("Night Owl", ((TextView) account.findViewById(R.id.my_account_name_txt)).getText().toString());

        // Logout takes effect at once: the logged-out state and the finishing screen are asserted
        // without any wait.
        tap(account, R.id.my_account_logout_bt);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertTrue(account.isFinishing());

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_account_et, name);
        // A wrong password for an existing name must come back with the server's refusal text and
        // leave the user logged out; the same screen is then reused for the right password.
        type(login, R.id.login_password_et, "wrong-pass");
        tap(login, R.id.login_login_bt);
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(UserManager.getInstance().isLoggedIn());
        type(login, R.id.login_password_et, "secret1");
        tap(login, R.id.login_login_bt);
        waitFor("logged in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // The nickname chosen before logout must be the user name again after logging back in.
        assertEquals("Night Owl", UserManager.getInstance().getUserName());
    }

    @Test
    public void formsCheckTheirFieldsBeforeSending() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Nothing typed yet: the login screen must complain about the empty account or password.
        tap(login, R.id.login_login_bt);
        assertEquals(login.getString(R.string.login_account_or_password_null_txt), ShadowToast.getTextOfLatestToast());

        final ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.login_account_et, name);
        tap(forget, R.id.login_login_bt);
        // Account given but no email: the account-or-email message comes first, before any
        // password check.
        assertEquals(forget.getString(R.string.login_account_or_email_null_txt), ShadowToast.getTextOfLatestToast());
        type(forget, R.id.login_email_et, "x@mail.test");
        tap(forget, R.id.login_login_bt);
        assertEquals(forget.getString(R.string.please_input_new_password), ShadowToast.getTextOfLatestToast());
        type(forget, R.id.register_password_et, "newpass1");
        type(forget, R.id.register_password_affirm_et, "newpass2");
        tap(forget, R.id.login_login_bt);
        // Both passwords filled but different ("newpass1" against "newpass2"), so the mismatch
        // message is shown instead of sending.
        assertEquals(forget.getString(R.string.register_pwd_inconformity_txt), ShadowToast.getTextOfLatestToast());
        // no such user: the server's message is shown and the screen stays
        type(forget, R.id.register_password_affirm_et, "newpass1");
        tap(forget, R.id.login_login_bt);
        waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "User name and email do not match".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the server's refusal the screen must stay open so the user can correct the fields.
        assertFalse(forget.isFinishing());
    }
}
