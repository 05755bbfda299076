/*
 * Reads whether the app holds a permission right now, through ContextCompat; it only checks and
 * never asks the user.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {

    /**
     * @return the permission's state, 0 (PERMISSION_GRANTED) when granted*/
    public static int check(Context context, String permission){
        return ContextCompat.checkSelfPermission(context, permission);
    }

}
