/*
 * Stand-in for Android-skin-support 3.x (skin.support.content.res), which no registry here serves:
 * a colour of the loaded skin: "<name>_<skin>" when the app has it, else the colour itself.
 */
package skin.support.content.res;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import skin.support.SkinCompatManager;

public class SkinCompatResources {

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, SkinCompatManager.getInstance().skinnedId(resId));
    }
}
