package app.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriPathUtils {
    /**
     * The file behind a file Uri, or the readable file a content Uri names in its _data column;
     * otherwise a copy of the content in the cache folder. Null when it cannot be read.
     */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            // A file Uri is returned as it is, without checking that it can be read.
            return uri.getPath();
        }
        // A provider that rejects the _data column throws here; that is caught and falls through
        // to the copy.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no _data column: copied below
        }
        // Every call writes the same cache file, replacing the previous copy.
        File copy = new File(context.getCacheDir(), "picked_image");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // A null stream from the resolver also ends here, through the caught exception.
            return null;
        }
        return copy.getAbsolutePath();
    }
}
