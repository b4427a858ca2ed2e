/*
 * Stand-in for the Launcher3 host (com.android.launcher3), which no registry serves: the plain
 * behaviour of the members this project calls, no more.
 */
package com.android.launcher3;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.android.launcher3.logging.UserEventDispatcher;
import com.android.launcher3.util.SystemUiController;

/** The launcher's activities: device profile, system bars and user events. */
public class BaseActivity extends Activity {
    private DeviceProfile mDeviceProfile;
    private UserEventDispatcher mUserEventDispatcher;
    private SystemUiController mSystemUiController;

    public DeviceProfile getDeviceProfile() {
        if (mDeviceProfile == null) mDeviceProfile = new DeviceProfile(this);
        return mDeviceProfile;
    }

    public UserEventDispatcher getUserEventDispatcher() {
        if (mUserEventDispatcher == null) mUserEventDispatcher = new UserEventDispatcher();
        return mUserEventDispatcher;
    }

    public SystemUiController getSystemUiController() {
        if (mSystemUiController == null) mSystemUiController = new SystemUiController(getWindow());
        return mSystemUiController;
    }

    public static BaseActivity fromContext(Context context) {
        while (!(context instanceof BaseActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (BaseActivity) context;
    }
}
