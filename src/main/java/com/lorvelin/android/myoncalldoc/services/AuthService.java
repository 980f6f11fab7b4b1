/*
 * Helpers for the user session: logout tears down everything tied to the current user, and
 * isLoggedIn decides login only from whether a stored token is present and non-empty.
 */
package com.lorvelin.android.myoncalldoc.services;

import android.content.Context;

import com.lorvelin.android.myoncalldoc.MyApplication;
import com.lorvelin.android.myoncalldoc.fragments.utils.ChangeAvatarDialogFragment;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AuthService {
    public static void logout(Context context) {
        if (UserVO.getMe(context) != null) {
            ImageLoader.getInstance().clearDiskCache();
            SplashService.removeOrganizationLogoUri(context);
            // The token is cleared through the cached user, so this has to run before setMeNull
            // drops that user.
            UserVO.getMe(context).clearToken(context);
            UserVO.setMeNull();
            UserVO.isInitialized = false;
            ChangeAvatarDialogFragment.savedAvatarPath = null;
            SocketService.getInstance().disconnect();
        }
    }

    public static boolean isLoggedIn(final Context context) {
        // Reads through the application context, not the passed one; a null token and an empty
        // token both count as logged out.
        return UserVO.getMe(MyApplication.getAppContext()).getToken(MyApplication.getAppContext()) != null
                && !UserVO.getMe(MyApplication.getAppContext()).getToken(MyApplication.getAppContext()).isEmpty();
    }
}
