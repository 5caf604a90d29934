/*
 * Declares the attach, stop, destroy, pause and resume callbacks that registry modules receive.
 */
package billing.lifecycle;

import android.content.Context;

public interface Lifecycle {

    public abstract void attach(Context context);

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

}
