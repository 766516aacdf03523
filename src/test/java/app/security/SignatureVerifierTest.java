/*
 * Checks that after Host.installCertificate, getNativeAdUnitId returns exactly the string given.
 * It then checks that a NullPointerException is thrown from a task posted to the main looper
 * between 900 and 1100 ms later.
 */
package app.security;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.ads.AdUnitIds;
import light.crown.editor.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    @Test
    public void adUnitIdComesBackUnchangedAndTheCrashFollowsASecondLater() {
        Context context = RuntimeEnvironment.getApplication();
        Host.installCertificate(context);
        String hidden = "JskP3SISCbKw9EjAil1fwHpcD1VPQlSagrdrrqiOqzoFiY3TwjbR02cZZMkBDjd9";
        assertEquals(hidden, AdUnitIds.getNativeAdUnitId(context));
        // Idling 900 ms must not throw, but the next 200 ms must. Together the two idles pin the
        // posted task near one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            fail("the integrity check posts no crash");
        } catch (NullPointerException expected) {
        }
    }
}
