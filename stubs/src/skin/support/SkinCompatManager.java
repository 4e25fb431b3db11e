/*
 * Stand-in for Android-skin-support 3.x (skin.support), which no registry here serves:
 * holds the loaded skin's name. With the built-in strategy a skin is a set of the app's own resources named
 * "<name>_<skin>" (colorPrimary_night for the skin "night"), which SkinCompatResources then returns.
 */
package skin.support;

public class SkinCompatManager {

    public static final int SKIN_LOADER_STRATEGY_BUILD_IN = 1;

    private static final SkinCompatManager INSTANCE = new SkinCompatManager();
    private String skinName = "";

    public static SkinCompatManager getInstance() {
        return INSTANCE;
    }

    public String getCurSkinName() {
        return skinName;
    }

    public void restoreDefaultTheme() {
        skinName = "";
    }

    public void loadSkin(String skinName, int strategy) {
        loadSkin(skinName, null, strategy);
    }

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
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public interface SkinLoaderListener {
        void onStart();

        void onSuccess();

        void onFailed(String errMsg);
    }
}
