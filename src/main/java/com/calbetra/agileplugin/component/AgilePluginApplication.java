/*
 * An Application that runs either on its own or inside a host application. Any call to
 * setPackageInfo, setPluginInfo or setHostApplication switches it into plugin mode. From then on,
 * component-callback registration goes to the host application, and activity-lifecycle callbacks
 * go into a private list. setHostApplication registers one listener on the host, which sends each
 * host lifecycle event through callLifeCycle. callLifeCycle swaps a proxy activity for its plugin
 * activity and passes the event to a snapshot of that list. Plugin mode must be set before
 * attachBaseContext for Redirect.init to run.
 */
package com.calbetra.agileplugin.component;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calbetra.agileplugin.redirect.Redirect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AgilePluginApplication extends Application {
    /**
     * Only ever changes from false to true; no method returns the object to standalone mode.
     */
    private boolean mIsPluginMode = false;
    private Application mHostApplication;
    private PackageInfo mPackageInfo = null;
    private Map<String, Object> mPluginInfo = null;
    /**
     * Every read and write synchronizes on this list itself.
     */
    private final ArrayList<Application.ActivityLifecycleCallbacks> mActivityLifecycleCallbacks = new ArrayList<>();

    public void setPackageInfo(PackageInfo pi) {
        mPackageInfo = pi;
        // Calling setPackageInfo again replaces the map, which discards plugin info merged
        // earlier.
        mPluginInfo = new HashMap<>();
        mIsPluginMode = true;
    }

    public void setPluginInfo(Map<String, Object> info) {
        // The map exists only after setPackageInfo, so entries passed before that call are
        // dropped, although plugin mode is still set.
        if (mPluginInfo != null) {
            mPluginInfo.putAll(info);
        }
        mIsPluginMode = true;
    }

    public boolean isPluginMode() {
        return mIsPluginMode;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public Map<String, Object> getPluginInfo() {
        return mPluginInfo;
    }

    /**
     * Event codes passed from the host listener to callLifeCycle; they only need to be distinct
     * from one another.
     */
    private final static int MSG_LIFE_CYCLE_CREATED = 1001;
    private final static int MSG_LIFE_CYCLE_STARTED = 1002;
    private final static int MSG_LIFE_CYCLE_RESUMED = 1003;
    private final static int MSG_LIFE_CYCLE_PAUSED = 1004;
    private final static int MSG_LIFE_CYCLE_STOPPED = 1005;
    private final static int MSG_LIFE_CYCLE_SAVE_INSTANCE = 1006;
    private final static int MSG_LIFE_CYCLE_DESTROYED = 1007;

    private void callLifeCycle(Activity activity, int msg, Bundle bundle) {
        // An event for a proxy activity is reported against the plugin activity it wraps. If
        // unwrapping does not yield a plugin activity, the event is dropped. Non-proxy activities
        // pass through unchanged.
        if (AgilePluginRuntime.isProxyActivity(activity)) {
            activity = AgilePluginRuntime.getPluginActivity(activity);
            if (!AgilePluginRuntime.isPluginActivity(activity)) {
                return;
            }
        }

        final ArrayList<ActivityLifecycleCallbacks> list;
        // The list is copied under the lock and the copy is iterated. A callback can then register
        // or unregister during dispatch without a ConcurrentModificationException, and no callback
        // runs while the lock is held.
        synchronized (mActivityLifecycleCallbacks) {
            list = new ArrayList<>(mActivityLifecycleCallbacks.size());
            list.addAll(mActivityLifecycleCallbacks);
        }

        switch (msg) {
            case MSG_LIFE_CYCLE_CREATED:
                for (ActivityLifecycleCallbacks cb : list) {
                    cb.onActivityCreated(activity, bundle);
                }
                break;
            case MSG_LIFE_CYCLE_STARTED:
                for (ActivityLifecycleCallbacks cb : list) {
                    cb.onActivityStarted(activity);
                }
                break;
            case MSG_LIFE_CYCLE_RESUMED:
                for (ActivityLifecycleCallbacks cb : list) {
                    cb.onActivityResumed(activity);
                }
                break;
            case MSG_LIFE_CYCLE_PAUSED:
                for (ActivityLifecycleCallbacks cb : list) {
                    cb.onActivityPaused(activity);
                }
                break;
            case MSG_LIFE_CYCLE_STOPPED:
                for (ActivityLifecycleCallbacks cb : list) {
                    cb.onActivityStopped(activity);
                }
                break;
            case MSG_LIFE_CYCLE_SAVE_INSTANCE:
                for (ActivityLifecycleCallbacks cb : list) {
                    cb.onActivitySaveInstanceState(activity, bundle);
                }
                break;
            case MSG_LIFE_CYCLE_DESTROYED:
                for (ActivityLifecycleCallbacks cb : list) {
                    cb.onActivityDestroyed(activity);
                }
                break;
            default:
                break;
        }
    }

    public void setHostApplication(Application app) {
        mHostApplication = app;
        mIsPluginMode = true;
        // Each call adds another listener on the host, so calling this twice delivers every event
        // twice.
        mHostApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_CREATED, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_STARTED, null);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_RESUMED, null);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_PAUSED, null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_STOPPED, null);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_SAVE_INSTANCE, outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_DESTROYED, null);
            }
        });
    }

    public Application getHostApplication() {
        return mHostApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (mIsPluginMode) {
            Redirect.init(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        if (!mIsPluginMode) {
            super.registerComponentCallbacks(callback);
        } else {
            // In plugin mode this needs setHostApplication to have been called first; otherwise
            // mHostApplication is null.
            mHostApplication.registerComponentCallbacks(callback);
        }
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        if (!mIsPluginMode) {
            super.unregisterComponentCallbacks(callback);
        } else {
            mHostApplication.unregisterComponentCallbacks(callback);
        }
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        // In plugin mode the callback is never registered with the framework. It only receives the
        // events that the host listener relays through callLifeCycle.
        if (!mIsPluginMode) {
            super.registerActivityLifecycleCallbacks(callbacks);
        } else {
            synchronized (mActivityLifecycleCallbacks) {
                mActivityLifecycleCallbacks.add(callbacks);
            }
        }
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        if (!mIsPluginMode) {
            super.unregisterActivityLifecycleCallbacks(callbacks);
        } else {
            synchronized (mActivityLifecycleCallbacks) {
                // remove drops only the first equal entry, so a callback added twice must be
                // removed twice.
                mActivityLifecycleCallbacks.remove(callbacks);
            }
        }
    }

    @Override
    public Context getApplicationContext() {
        // Returns this object instead of whatever the base context reports, so callers asking this
        // object for its application context get the object itself in both modes.
        return this;
    }
}
