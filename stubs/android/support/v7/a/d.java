// Stand-in for the app-compat activity base class: a framework Activity that takes a Toolbar as its action bar.
package android.support.v7.a;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class d extends Activity {

    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
