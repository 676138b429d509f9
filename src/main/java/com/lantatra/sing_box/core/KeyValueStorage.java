/*
 * Reads and writes string values in the private "sing_box" SharedPreferences file, which is
 * separate from ServiceSettings' "sing_box_service" file.
 */
package com.lantatra.sing_box.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class KeyValueStorage {
    private final SharedPreferences prefs;

    public KeyValueStorage(Context context) {
        Context applicationContext = context.getApplicationContext();
        prefs = applicationContext.getSharedPreferences("sing_box", Context.MODE_PRIVATE);
    }

    public String read(String key) {
        // An absent key yields null, the same result as after write(key, null).
        return prefs.getString(key, null);
    }

    public void write(String key, String value) {
        // A null value removes the key.
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // read right after sees the new value.
        editor.apply();
    }
}
