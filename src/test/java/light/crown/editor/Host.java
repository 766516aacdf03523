package light.crown.editor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/** The host parts a device gives the app and Robolectric does not (see BUILD.md). */
public class Host {
    /** This build's own signing certificate: fixed bytes, as a device reports the certificate of the installed APK. */
    public static void installCertificate(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
    }
}
