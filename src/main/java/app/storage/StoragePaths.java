/*
 * Builds the app's directory path from the external storage root and a string resource.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import light.crown.editor.R;

public class StoragePaths {
    public static String getDirectoryPath(Context context) {
        // No separator is inserted between the two parts, so the resource string has to supply its
        // own leading one.
        return Environment.getExternalStorageDirectory().toString() + context.getString(R.string.directory);
    }
}
