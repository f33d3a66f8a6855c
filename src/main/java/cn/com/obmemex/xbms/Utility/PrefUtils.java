/*
 * Static helpers that read and write values in one app-private SharedPreferences file named
 * "config"; each call looks the file up again through the given Context.
 */
package cn.com.obmemex.xbms.Utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    private static final String NAME = "config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value, Context context) {
        // apply updates the in-memory values at once and writes to disk in the background.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue, Context context) {
        return prefs(context).getString(key, defValue);
    }

    public static int getInt(String key, int defValue, Context context) {
        return prefs(context).getInt(key, defValue);
    }
}
