// Stand-in for the support library's AppCompatActivity: a platform Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * The platform FragmentManager, not the library's support one.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
