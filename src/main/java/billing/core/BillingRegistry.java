/*
 * Keeps one registry of lifecycle modules per class or name and passes each lifecycle call on to
 * every registered module in insertion order. Registries are created on first lookup by forName
 * and kept in a shared static map, so later lookups with the same name return the same instance.
 * attach gives the context to context-aware modules before calling their own attach, and onDestroy
 * clears it after their onDestroy.
 */
package billing.core;

import android.content.Context;

import billing.errors.ModuleNotFoundException;
import billing.lifecycle.ContextLifecycle;
import billing.lifecycle.Lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillingRegistry implements Lifecycle {

    private LinkedHashMap<String, Lifecycle> modules;
    /**
     * Shared by all callers without synchronization, and entries are never removed.
     */
    private static Map<String, BillingRegistry> instances = new LinkedHashMap<>();

    public static BillingRegistry forClass(Class c) {
        return forName(c.getName());
    }

    public static BillingRegistry forName(String name) {
        BillingRegistry reg = instances.get(name);
        if (reg == null) {
            reg = new BillingRegistry();
            instances.put(name, reg);
        }

        return reg;
    }

    private BillingRegistry() {
        modules = new LinkedHashMap<>();
    }

    public Lifecycle getModule(Class<? extends Lifecycle> cls) {
        return findModule(cls.getName());
    }

    @Override
    public void attach(Context context) {
        // The context is set before attach, so a module's attach can already read it through
        // getContext without blocking.
        for (Lifecycle module : modules.values()) {
            if (module instanceof ContextLifecycle) {
                ((ContextLifecycle) module).setContext(context);
            }
            module.attach(context);
        }
    }

    public void registerModule(Lifecycle module) {
        // The key is the runtime class name, so getModule and hasModule find the module only by
        // its concrete class. A second module of the same class replaces the first.
        putModule(module.getClass().getName(), module);
    }

    public void putModule(String name, Lifecycle module) {
        modules.put(name, module);
    }

    public boolean hasModule(Class<? extends Lifecycle> cls) {
        if (modules.get(cls.getName()) == null) {
            return false;
        } else {
            return true;
        }
    }

    public Lifecycle findModule(String key) {
        Lifecycle result = modules.get(key);

        if (result == null) {
            // Throws instead of returning null, so call hasModule first to test whether a module
            // is present.
            throw new ModuleNotFoundException(
                    "No such user: " + key);
        } else {
            return result;
        }
    }

    @Override
    public void onStop() {
        for (Lifecycle module : modules.values()) {
            module.onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (Lifecycle module : modules.values()) {
            module.onDestroy();
            // The context is cleared only after onDestroy, so a module can still use it while it
            // shuts down.
            if (module instanceof ContextLifecycle) {
                ((ContextLifecycle) module).clearContext();
            }
        }
    }

    @Override
    public void onPause() {
        for (Lifecycle module : modules.values()) {
            module.onPause();
        }
    }

    @Override
    public void onResume() {
        for (Lifecycle module : modules.values()) {
            module.onResume();
        }
    }
}
