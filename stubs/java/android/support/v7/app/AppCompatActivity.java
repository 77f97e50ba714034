// Stand-in for appcompat-v7 AppCompatActivity: a plain platform Activity (no AppCompat theme or delegate).
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public AppCompatActivity() {
    }
}
