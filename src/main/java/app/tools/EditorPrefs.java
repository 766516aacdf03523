package app.tools;

import android.content.Context;

/**
 * Counts how often the editor has been opened.
 */
public class EditorPrefs {

    public static int getOpenEditor(Context context) {
        // Returns 0 before anything is stored. The "setting" file is private to the app.
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("open_editor", 0);
    }

    /**
     * Stores one more than the given count, so the value read back grows with every call.
     */
    public static void setOpenEditor(Context context, int times) {
        // apply updates memory at once, so an immediate read already sees the new value.
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("open_editor", times + 1).apply();
    }
}
