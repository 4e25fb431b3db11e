/*
 * Stand-in for Android-skin-support 3.x (skin.support.content.res), which no registry here serves:
 * a colour of the loaded skin: "<name>_<skin>" when the app has it, else the colour itself.
 */
package skin.support.content.res;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import skin.support.SkinCompatManager;

public class SkinCompatResources {

    public static int getColor(Context context, int resId) {
        String skin = SkinCompatManager.getInstance().getCurSkinName();
        int target = resId;
        if (!TextUtils.isEmpty(skin) && resId != 0) {
            String name = context.getResources().getResourceEntryName(resId);
            int skinned = context.getResources().getIdentifier(name + "_" + skin, "color", context.getPackageName());
            if (skinned != 0) {
                target = skinned;
            }
        }
        return ContextCompat.getColor(context, target);
    }
}
