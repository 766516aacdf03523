// Stand-in for the support library's AppCompatActivity (not served for this build): r7's FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
