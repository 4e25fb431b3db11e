/*
 * Handles two separate things: an ad-free end time, kept in SpHelper as a millisecond string, and
 * the privileges held in the LitePal UserPermissions row of the signed-in login name. checkAccess
 * combines the enabled flag with hasPermission. When access is refused, requestPermission sends
 * the user to sign in, to the privileges screen, or to sharing.
 */
package com.nornenix.ebook.app.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.UserPermissions;
import com.nornenix.ebook.app.ui.activity.FissionActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.utils.SpHelper;

import org.litepal.LitePal;

/**
 * The privileges (listen, cache, avatar) a user unlocks by inviting friends, and the ad-free days the config
 * grants. While the privilege system is enabled (the default; the config turns it off inside the install-day
 * window) a feature is open only to a signed-in user whose stored UserPermissions row holds it.
 */
public class AdFreeManager {
    /** privilege codes of UserPermissionItem */
    public static final int PERMISSION_CACHE = 1;
    public static final int PERMISSION_LISTEN = 2;
    public static final int PERMISSION_AVATAR = 3;

    /**
     * The end time is stored as text, and adFreeEnd parses it back.
     */
    private static final String KEY_AD_FREE_END = "SP_AD_FREE_END_TIME_KEY";
    /**
     * A long, so days * DAY_MS in addDays is computed in long. For example, 30 days gives
     * 2,592,000,000, which is past the int limit.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static AdFreeManager instance;
    private final Context appContext = AppContext.getContext();
    private boolean enabled = true;

    /** The privileges of the running Application (a new one, as in tests, starts with them enabled). */
    public static synchronized AdFreeManager getInstance() {
        // A new instance is made when the Application context has changed, which resets enabled to
        // true.
        if (instance == null || instance.appContext != AppContext.getContext()) {
            instance = new AdFreeManager();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private long adFreeEnd() {
        try {
            // A missing value reads as 0, which means no ad-free period.
            return Long.parseLong(SpHelper.getInstance().getString(KEY_AD_FREE_END, "0"));
        } catch (NumberFormatException e) {
            // A value that cannot be parsed also counts as 0.
            return 0;
        }
    }

    /** Whether an ad-free period runs now. */
    public boolean isAdFree() {
        return System.currentTimeMillis() < adFreeEnd();
    }

    /** Adds days to the ad-free period, from now when none runs. */
    public synchronized void addDays(int days) {
        // The days run from the later of now and the current end. With 2 days left, adding 3 gives
        // 5 days from now; with the period expired, adding 3 gives 3 days from now.
        long start = Math.max(System.currentTimeMillis(), adFreeEnd());
        // The method is synchronized so that two adds on this instance do not read the same end
        // and lose one.
        SpHelper.getInstance().putString(KEY_AD_FREE_END, String.valueOf(start + days * DAY_MS));
    }

    /** Whether the signed-in user holds the privilege (PERMISSION_*). */
    public boolean hasPermission(int type) {
        UserManager users = UserManager.getInstance();
        if (!users.isLoggedIn()) {
            return false;
        }
        // Looked up by login name on each call, and no row means no privileges.
        UserPermissions permissions = LitePal.where("loginName = ?", users.getLoginName()).findFirst(UserPermissions.class);
        if (permissions == null) {
            return false;
        }
        switch (type) {
            case PERMISSION_CACHE:
                return permissions.isDownload();
            case PERMISSION_LISTEN:
                return permissions.isListen();
            case PERMISSION_AVATAR:
                return permissions.isAvatar();
            default:
                // Unknown codes grant nothing.
                return false;
        }
    }

    /**
     * Whether the feature of the privilege may be used now. When it may not, the user is led to unlocking it
     * (requestPermission) and false is returned.
     */
    public boolean checkAccess(Activity activity, int type) {
        // With the system disabled, every feature is open, whether or not a user is signed in.
        if (!enabled || hasPermission(type)) {
            return true;
        }
        requestPermission(activity, type);
        return false;
    }

    /**
     * Leads to unlocking a privilege: a signed-out user signs in first; a signed-in one is shown the privileges
     * page, where the unlock is shared as an invitation to friends.
     */
    public void requestPermission(Activity activity, int type) {
        if (!UserManager.getInstance().isLoggedIn()) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        } else if (activity instanceof FissionActivity) {
            if (!hasPermission(type)) {
                ShareHelper.getInstance().shareApp(activity);
            }
        } else {
            activity.startActivity(new Intent(activity, FissionActivity.class));
        }
    }
}
