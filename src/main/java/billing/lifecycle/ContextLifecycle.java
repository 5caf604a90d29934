/*
 * Base for lifecycle modules that need a Context: it holds the context weakly and supplies empty
 * lifecycle hooks to override. setContext stores the context and wakes threads blocked in
 * getContext, which waits on this object's monitor until a context is present.
 */
package billing.lifecycle;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class ContextLifecycle implements Lifecycle {

    private WeakReference<Context> contextRef;

    @Override
    public void attach(Context context) {

    }

    public final void setContext(Context context) {
        if (context == null) {
            throw new NullPointerException("Context can't be null");
        }

        synchronized (this) {
            this.contextRef = new WeakReference<>(context);
            this.notifyAll();
        }
    }

    public final synchronized void clearContext() {
        contextRef.clear();
    }

    @Override
    public void onStop() {

    }

    // blocks until a context has been set
    protected synchronized Context getContext() {
        // Checks again after each wake-up, and interruptions are ignored, so the wait continues.
        while (contextRef.get() == null)
            try {
                this.wait();
            } catch (InterruptedException e) {
            }

        return contextRef.get();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
