package light.crown.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The host parts a device gives the app and Robolectric does not (see BUILD.md). */
public class Host {
    /** This build's own signing certificate: fixed bytes, as a device reports the certificate of the installed APK. */
    public static void installCertificate(Context context) {
        // Runs before launch() builds the activity, so the app sees these bytes from its first
        // lifecycle call.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
    }

    /** The manifest's launcher activity, started as a device starts it, with the host parts above and the media store. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        installCertificate(context);
        // Registered under the MediaStore authority, so the app's MediaStore queries and file
        // opens reach MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Null when the manifest declares no launcher activity, which then fails on the next line.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // device launch does.
        return Robolectric.buildActivity(type, launcher).setup().get();
    }
}
