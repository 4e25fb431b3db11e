/*
 * Holds the signed-in user in memory and, as Gson JSON, in SpHelper, and save keeps the two in
 * step. updateUser and logout change the user, post a login-change EventBus message carrying
 * isLoggedIn, and then call the user endpoint on a background thread with a blocking OkHttp
 * request. postAccount instead goes through HttpCache with a loading dialog and feeds a successful
 * reply into updateUser. The refresh that updateUser starts is applied only if the same login name
 * is still signed in, so a sign-out or account switch in between takes precedence.
 */
package com.nornenix.ebook.app.reader;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.SpHelper;
import com.nornenix.ebook.app.utils.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The signed-in user, kept as JSON in the settings (SP_USER_INFO_KEY) until sign-out. A change of user is told on
 * the EventBus under the key "login_action".
 */
public class UserManager {
    public static final String LOGIN_ACTION = "login_action";
    private static final String KEY_USER = "SP_USER_INFO_KEY";
    private static UserManager instance;
    private final Gson gson = new Gson();
    /**
     * Used only as an identity in getInstance, so the singleton is rebuilt whenever AppContext
     * returns a different object.
     */
    private final Object appContext = AppContext.getContext();
    private User user;

    private UserManager() {
        String json = SpHelper.getInstance().getString(KEY_USER, "");
        if (!TextUtils.isEmpty(json)) {
            // A stored string that fails to parse leaves user null, which reads as signed out.
            try {
                user = gson.fromJson(json, User.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The user of the running Application (a new one, as in tests, reads its own settings). */
    public static synchronized UserManager getInstance() {
        // The comparison is by reference, and a rebuild drops the cached user and rereads the
        // stored JSON.
        if (instance == null || instance.appContext != AppContext.getContext()) {
            instance = new UserManager();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        // A stored user without a login name counts as signed out, yet the getters below still
        // return that record's fields.
        return user != null && !TextUtils.isEmpty(user.getLoginName());
    }

    public User getUser() {
        return user;
    }

    public String getUserId() {
        // Returns "" only when nobody is stored; otherwise it passes through whatever the User
        // holds.
        return user != null ? user.getUserId() : "";
    }

    public String getUserName() {
        return user != null ? user.getName() : "";
    }

    public String getLoginName() {
        return user != null ? user.getLoginName() : "";
    }

    /** Only the account server's answer makes a user VIP. */
    public boolean isVip() {
        return user != null && user.isVip();
    }

    /**
     * Keeps the user (as the account server answered it), tells it as a login change, and then asks the server for
     * its current record (action=info) in the background; that record replaces it and is told again.
     */
    public void updateUser(User newUser) {
        // The user is saved and announced before any network call, so listeners see the new state
        // even if the refresh fails. A null user clears the stored record just as logout does, and
        // then returns below.
        save(newUser);
        postLoginChanged();
        if (newUser == null || TextUtils.isEmpty(newUser.getLoginName())) {
            return;
        }
        final String loginName = newUser.getLoginName();
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = post("info", loginName);
                // Status 1 marks success; any other status, a failed request (null) or a reply
                // without data leaves the saved user unchanged.
                if (data != null && data.optInt("Status") == 1) {
                    User fresh = gson.fromJson(data.toString(), User.class);
                    // This takes the same lock as the synchronized save, so the check and the
                    // write happen as one step against any concurrent save.
                    synchronized (UserManager.this) {
                        // If the user signed out or another account signed in while the request
                        // ran, the reply is dropped.
                        if (user != null && loginName.equals(user.getLoginName())) {
                            save(fresh);
                            postLoginChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts an account action (params carry "action") to the user endpoint with the loading dialog, shows the
     * reply's message, and on success keeps the user it answers with and, if asked, closes the screen.
     */
    public void postAccount(final Activity activity, Map<String, String> params, final boolean finishOnSuccess) {
        HttpCache.createTask(activity, HttpCache.HttpMethod.post)
                .setUrl(ApiUrls.getUserUrl())
                .setParams(params)
                .setShowLoading(true)
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String msg) {
                        // Any transport failure shows the same fixed message and leaves the user
                        // unchanged.
                        ToastUtils.show(R.string.element_detail_failed_txt);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // A reply without data shows nothing and keeps the current user.
                        if (data == null) {
                            return;
                        }
                        String message = data.optString("Message");
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtils.show(message);
                        }
                        if (data.optInt("Status") == 1) {
                            // The whole data object is parsed as the User, with its fields at the
                            // same level as Status and Message; updateUser then also starts the
                            // info refresh.
                            updateUser(gson.fromJson(data.toString(), User.class));
                            if (finishOnSuccess) {
                                // The screen closes only after the user is saved, and never on a
                                // failed status, so it stays open in that case.
                                activity.finish();
                            }
                        }
                    }
                });
    }

    /** Signs out: the stored user goes, the server is told, and the screen that asked closes. */
    public void logout(Activity activity) {
        // Read before save(null) clears it, because the server call needs the old login name.
        final String loginName = getLoginName();
        // The local sign-out does not wait for the server, and the logout request's reply is
        // ignored.
        save(null);
        postLoginChanged();
        if (!TextUtils.isEmpty(loginName)) {
            AppExecutors.backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    post("logout", loginName);
                }
            });
        }
        if (activity != null) {
            activity.finish();
        }
    }

    private synchronized void save(User newUser) {
        user = newUser;
        // A null user is stored as the empty string, which the constructor treats as no user.
        SpHelper.getInstance().putString(KEY_USER, newUser == null ? "" : gson.toJson(newUser));
    }

    private void postLoginChanged() {
        EventMessage<Boolean> message = new EventMessage<>();
        message.setKey(LOGIN_ACTION);
        // Carries the state after the change: false after logout, and also false for a saved user
        // with no login name.
        message.setData(isLoggedIn());
        EventBus.getDefault().post(message);
    }

    /** POSTs an account action for loginName; the answer's data, or null. */
    private static JSONObject post(String action, String loginName) {
        try {
            // Builds a new client per call with 10-second connect and read timeouts; the call
            // blocks and is only made from backgroundExecutor.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).build();
            FormBody body = new FormBody.Builder().add("action", action).add("loginName", loginName).build();
            Response response = client.newCall(new Request.Builder().url(ApiUrls.getUserUrl()).post(body).build()).execute();
            try {
                // A non-2xx status or a missing body gives null, as does any exception, bad JSON
                // included, so callers cannot tell these cases apart.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                return new JSONObject(response.body().string()).optJSONObject("data");
            } finally {
                // In finally so that the response is closed on every path, including a JSON parse
                // error that is then caught below.
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
