package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity (its AAR needs Android's resource build):
 * a plain platform Activity, which is all the app's activities use of it.
 */
public class AppCompatActivity extends Activity {
}
