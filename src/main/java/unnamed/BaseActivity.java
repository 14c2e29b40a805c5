package unnamed;

import android.app.Activity;

/** The base of the app's activities: all that they use of it is {@link Activity}'s. */
public abstract class BaseActivity extends Activity {
}
