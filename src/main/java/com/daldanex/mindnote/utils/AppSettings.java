/*
 * Holds app-wide settings as public static fields. SettingUtils stores each one in shared
 * preferences under the field's name. Reflection failures are rethrown unchecked, and the initial
 * values below are the defaults used when nothing is saved.
 */
package com.daldanex.mindnote.utils;

import android.content.Context;
import android.util.AndroidRuntimeException;

public class AppSettings {
    public static boolean transparentWindow = false;
    public static long lastBackupTime = -1;
    public static String backupContentUri ="";
    public static int editorFontSize = 16;

    public static void loadSettings(Context context){
        try {
            SettingUtils.loadAllSetting(context, AppSettings.class);
        }catch(Exception ex){
            throw new AndroidRuntimeException(ex);
        }
    }

    public static void saveSettings(Context context){
        try {
            SettingUtils.saveAllSetting(context, AppSettings.class);
        }catch(Exception ex){
            throw new AndroidRuntimeException(ex);
        }
    }
}
