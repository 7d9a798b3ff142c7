package com.up366.judicial.logic.versionupgrade;

import com.up366.common.utils.PackageUtils;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.utils.PreferenceUtils;

/**
 * Remembers whether the installed version has been started before. The flag is keyed by the
 * version code, so a fresh install or an upgrade counts as a first start again.
 */
public class UninstallClean {

    private static final String INSTALL_STATE_KEY = "install_state_";

    /**
     * @return true once this version has been started before
     */
    public static boolean getInstallState() {
        return PreferenceUtils.getBoolean(getInstallStateKey(), false);
    }

    /**
     * Marks this version as started.
     */
    public static void updateInstallState() {
        PreferenceUtils.putBoolean(getInstallStateKey(), true);
    }

    private static String getInstallStateKey() {
        return INSTALL_STATE_KEY + PackageUtils.getVersionCode(Up366Application.getGlobalContext());
    }
}
