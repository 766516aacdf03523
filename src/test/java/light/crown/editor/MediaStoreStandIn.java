/*
 * Answers image queries from the files on external storage: images finds and filters them, query
 * sorts them and builds a cursor of the asked columns, and openFile and getType turn an item URI
 * back into a file. That lookup goes only through the static ids that query hands out, so a file's
 * URI works only after some query has numbered it.
 */
package light.crown.editor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media provider (MediaStore images), which Robolectric lacks: it answers from the image
 * files on external storage, as the device's scanner would, with the columns the app reads.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Absolute path to id, in order of first sight; ids start at 1, and entries are never removed,
     * so a deleted file keeps its id.
     */
    private static final Map<String, Long> IDS = new LinkedHashMap<>();
    /** Every cursor handed out, so a test can see that the app closed it. */
    static final List<Cursor> CURSORS = new ArrayList<>();

    public boolean onCreate() {
        return true;
    }

    /**
     * Depth-first; keeps names ending in .jpg, .jpeg or .png in any case, and skips a directory
     * whose listFiles gives null.
     */
    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.getName().matches("(?i).*\\.(jpe?g|png)")) {
                out.add(f);
            }
        }
    }

    /**
     * Synchronized on the class so two callers cannot take the same id; e.g. the first new path
     * gets 1, the next 2, and asking again for the first still gives 1.
     */
    private static synchronized long idOf(File f) {
        Long id = IDS.get(f.getAbsolutePath());
        if (id == null) {
            id = (long) IDS.size() + 1;
            IDS.put(f.getAbsolutePath(), id);
        }
        return id;
    }

    /**
     * The URI's last segment is read as an id: a non-numeric segment throws NumberFormatException,
     * and an id not yet handed out throws FileNotFoundException.
     */
    private static File fileOf(Uri uri) throws FileNotFoundException {
        long id = Long.parseLong(uri.getLastPathSegment());
        for (Map.Entry<String, Long> e : IDS.entrySet()) {
            if (e.getValue() == id) {
                return new File(e.getKey());
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * Only args[0] is used: if the selection contains the lower-case word like, it matches as a
     * substring with every % removed (e.g. %DCIM% keeps any path containing DCIM); otherwise it
     * must equal the absolute path. Null args keep every image.
     */
    private static List<File> images(String selection, String[] args) {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), files);
        Collections.sort(files);
        List<File> out = new ArrayList<>();
        for (File f : files) {
            String path = f.getAbsolutePath();
            boolean like = args != null && selection.contains("like");
            if (args == null || (like ? path.contains(args[0].replace("%", "")) : path.equals(args[0]))) {
                out.add(f);
            }
        }
        return out;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<File> files = images(selection, args);
        // A sort string containing DESC puts the newest lastModified first; anything else, null
        // included, orders by id.
        Collections.sort(files, (a, b) -> sort != null && sort.contains("DESC")
                ? Long.compare(b.lastModified(), a.lastModified()) : Long.compare(idOf(a), idOf(b)));
        // Columns are exactly the projection; a name the switch does not know stays null in each
        // row.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File f : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "_id": row[i] = idOf(f); break;
                    case "_data": row[i] = f.getAbsolutePath(); break;
                    case "bucket_display_name": row[i] = f.getParentFile().getName(); break;
                    // Hash of the parent path, so images in one folder share a bucket id.
                    case "bucket_id": row[i] = f.getParent().hashCode(); break;
                    case "orientation": row[i] = degrees(f); break;
                }
            }
            cursor.addRow(row);
        }
        CURSORS.add(cursor);
        return cursor;
    }

    /** The scanner's orientation column: the photo's EXIF rotation in degrees. */
    private static int degrees(File f) {
        try {
            // A missing tag reads as 1; flipped or transposed values and an unreadable file all
            // give 0 instead of failing the query.
            switch (new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Uses the same selection matching as query and ignores the URI; null args delete every image
     * found.
     */
    public int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        for (File f : images(selection, args)) {
            count += f.delete() ? 1 : 0;
        }
        return count;
    }

    /** The item's type, from its file name (null for the collection). */
    public String getType(Uri uri) {
        try {
            // Any name not ending in .png, in any case, counts as JPEG; a non-numeric last segment
            // makes parseLong throw, which gives null.
            return fileOf(uri).getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        } catch (FileNotFoundException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes do nothing: insert gives null and update reports no rows.
     */
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
