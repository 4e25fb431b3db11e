/*
 * Stand-in for Android-skin-support 3.x (skin.support), which no registry here serves. With the built-in
 * strategy a skin is a set of the app's own colour resources named "<name>_<skin>" (colorPrimary_blue for the
 * skin "blue"). Set up once by the Application (withoutActivity), it watches the views that each Activity
 * inflates (a LayoutInflater factory set before the Activity's onCreate, API 29+) and gives their backgrounds,
 * text colours and image tints that come from colour resources the loaded skin's variant, on every skin change
 * and on every new screen; restoreDefaultTheme gives them the plain colours again. It keeps the loaded skin's
 * name and loads it again at the next set-up.
 */
package skin.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import skin.support.widget.SkinCompatHelper;

public class SkinCompatManager {

    public static final int SKIN_LOADER_STRATEGY_BUILD_IN = 1;

    /** The skinned attributes, in ascending order as obtainStyledAttributes wants them. */
    private static final int[] SKINNED_ATTRS = {android.R.attr.textColor, android.R.attr.background, android.R.attr.tint};
    private static final String[] PLAIN_PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    private static final SkinCompatManager INSTANCE = new SkinCompatManager();
    private String skinName = "";
    private Application application;
    private final Map<Activity, SkinnedViews> screens = new HashMap<>();

    public static SkinCompatManager getInstance() {
        return INSTANCE;
    }

    /** The set-up: watches the Activities that the application starts from now on. */
    public static SkinCompatManager withoutActivity(Application application) {
        if (INSTANCE.application != null) {
            INSTANCE.application.unregisterActivityLifecycleCallbacks(INSTANCE.watcher);
        }
        INSTANCE.application = application;
        INSTANCE.skinName = "";
        INSTANCE.screens.clear();
        application.registerActivityLifecycleCallbacks(INSTANCE.watcher);
        return INSTANCE;
    }

    /** Loads the skin that was loaded last, if any. */
    public void loadSkin() {
        String stored = prefs().getString("skin-name", "");
        if (!stored.isEmpty()) {
            loadSkin(stored, SKIN_LOADER_STRATEGY_BUILD_IN);
        }
    }

    public String getCurSkinName() {
        return skinName;
    }

    public void restoreDefaultTheme() {
        loadSkin("", null, SKIN_LOADER_STRATEGY_BUILD_IN);
    }

    public void loadSkin(String skinName, int strategy) {
        loadSkin(skinName, null, strategy);
    }

    /**
     * Runs synchronously and reports success before returning, unlike the library, which loads a
     * skin in a background task and calls the listener when that ends.
     */
    public void loadSkin(String skinName, SkinLoaderListener listener, int strategy) {
        if (listener != null) {
            listener.onStart();
        }
        if (strategy != SKIN_LOADER_STRATEGY_BUILD_IN) {
            if (listener != null) {
                listener.onFailed("unknown skin loader strategy " + strategy);
            }
            return;
        }
        this.skinName = skinName == null ? "" : skinName;
        prefs().edit().putString("skin-name", this.skinName).apply();
        for (SkinnedViews views : screens.values()) {
            views.applySkin();
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private SharedPreferences prefs() {
        return application.getSharedPreferences("skin-support", Context.MODE_PRIVATE);
    }

    /** The loaded skin's variant of a colour resource, or the resource itself when it has none. */
    public int skinnedId(int resId) {
        if (skinName.isEmpty() || resId == 0) {
            return resId;
        }
        Resources res = application.getResources();
        int skinned = res.getIdentifier(res.getResourceEntryName(resId) + "_" + skinName, "color", application.getPackageName());
        return skinned != 0 ? skinned : resId;
    }

    private final Application.ActivityLifecycleCallbacks watcher = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            LayoutInflater inflater = activity.getLayoutInflater();
            if (inflater.getFactory() == null) {
                SkinnedViews views = new SkinnedViews(activity, inflater);
                LayoutInflaterCompat.setFactory2(inflater, views);
                screens.put(activity, views);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            screens.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    /**
     * One Activity's inflater factory: creates each view as the Activity would (through the AppCompat delegate,
     * else as the inflater does) and keeps those with skinnable colours.
     */
    private final class SkinnedViews implements LayoutInflater.Factory2 {
        private final Activity activity;
        private final LayoutInflater inflater;
        private final List<SkinnedColor> colors = new ArrayList<>();

        SkinnedViews(Activity activity, LayoutInflater inflater) {
            this.activity = activity;
            this.inflater = inflater;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            View view = null;
            if (activity instanceof AppCompatActivity) {
                view = ((AppCompatActivity) activity).getDelegate().createView(parent, name, context, attrs);
            }
            if (view == null) {
                view = createPlainView(name, context, attrs);
            }
            if (view != null) {
                watch(view, context, attrs);
            }
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }

        /** A framework or custom view; null for a tag that is no view class, such as fragment. */
        private View createPlainView(String name, Context context, AttributeSet attrs) {
            String[] prefixes = name.indexOf('.') < 0 ? PLAIN_PREFIXES : new String[]{null};
            for (String prefix : prefixes) {
                try {
                    return inflater.createView(context, name, prefix, attrs);
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            return null;
        }

        private void watch(View view, Context context, AttributeSet attrs) {
            TypedArray values = context.obtainStyledAttributes(attrs, SKINNED_ATTRS);
            for (int i = 0; i < SKINNED_ATTRS.length; i++) {
                int resId = SkinCompatHelper.checkResourceId(values.getResourceId(i, 0));
                // Only text colour, background and tint are skinned, and only when they name a
                // colour resource, unlike the library, whose inflaters also skin drawables and
                // further attributes.
                if (resId != SkinCompatHelper.INVALID_ID
                        && "color".equals(context.getResources().getResourceTypeName(resId))
                        && (i != 0 || view instanceof TextView) && (i != 2 || view instanceof ImageView)) {
                    SkinnedColor color = new SkinnedColor(view, SKINNED_ATTRS[i], resId);
                    colors.add(color);
                    color.apply();
                }
            }
            values.recycle();
        }

        void applySkin() {
            for (SkinnedColor color : colors) {
                color.apply();
            }
        }
    }

    /** One view's attribute that a colour resource sets, and the variant of it last given. */
    private final class SkinnedColor {
        private final View view;
        private final int attr;
        private final int resId;
        private int shownId;

        SkinnedColor(View view, int attr, int resId) {
            this.view = view;
            this.attr = attr;
            this.resId = resId;
            this.shownId = resId;
        }

        void apply() {
            int target = skinnedId(resId);
            if (target == shownId) {
                return;
            }
            shownId = target;
            Context context = view.getContext();
            if (attr == android.R.attr.background) {
                view.setBackground(ContextCompat.getDrawable(context, target));
            } else if (attr == android.R.attr.textColor) {
                ((TextView) view).setTextColor(ContextCompat.getColorStateList(context, target));
            } else {
                ImageViewCompat.setImageTintList((ImageView) view, ContextCompat.getColorStateList(context, target));
            }
        }
    }

    public interface SkinLoaderListener {
        void onStart();

        void onSuccess();

        void onFailed(String errMsg);
    }
}
