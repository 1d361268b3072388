// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: only the
// member this app calls, handed on to the platform's Activity and ActionBar.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
