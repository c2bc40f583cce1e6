/*
 * Saves and reads preferences in the private "sc_data" file. put stores every value as its
 * toString, with null stored as "". get reads with getString, so it returns a String, or the
 * default's toString (or null) when the key is absent.
 */
package sc.com.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores and reads the app's preferences as strings.
 */
public class SPUtils {

    private static final String FILE_NAME = "sc_data";

    public static void put(Context ctx, String key, Object value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value == null ? "" : value.toString());
        editor.apply();
    }

    public static Object get(Context ctx, String key, Object defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }
}
