/*
 * An Activity base class. Most of its overrides either run the normal Activity behaviour or, in
 * plugin mode, forward the same call with the same arguments to mRealActivity, returning its
 * result where there is one. Five callbacks do nothing at all in plugin mode: onProvideAssistData,
 * onMultiWindowModeChanged, onPictureInPictureModeChanged, onActivityReenter and
 * onEnterAnimationComplete. This class never assigns its protected fields, so plugin mode and
 * mRealActivity must be set elsewhere before any forwarding method runs. The @TargetApi
 * annotations only silence lint, so callers still have to check the device's API level.
 */
package com.calbetra.agileplugin.component;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ActionMode;

public class CompatPluginActivity extends Activity {
    /**
     * Defaults to standalone mode, in which every override falls through to super.
     */
    protected boolean mIsPluginMode = false;
    protected Context mApplication = null;
    /**
     * Performs every forwarded call in plugin mode; a forwarding method throws
     * NullPointerException if this is still null.
     */
    protected Activity mRealActivity = null;

    @TargetApi(19)
    public void reportFullyDrawn() {
        if (!mIsPluginMode) {
            super.reportFullyDrawn();
        } else {
            mRealActivity.reportFullyDrawn();
        }
    }

    @TargetApi(16)
    public void startActivity(Intent intent, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivity(intent, options);
        } else {
            mRealActivity.startActivity(intent, options);
        }
    }

    @TargetApi(16)
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivityForResult(intent, requestCode, options);
        } else {
            // The request is made by mRealActivity, so the result for requestCode is delivered to
            // mRealActivity's onActivityResult, not to this object's.
            mRealActivity.startActivityForResult(intent, requestCode, options);
        }
    }

    @TargetApi(16)
    public void startActivities(Intent[] intents, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivities(intents, options);
        } else {
            mRealActivity.startActivities(intents, options);
        }
    }

    @TargetApi(16)
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        if (!mIsPluginMode) {
            return super.startActivityIfNeeded(intent, requestCode, options);
        } else {
            // The boolean comes back from mRealActivity unchanged.
            return mRealActivity.startActivityIfNeeded(intent, requestCode, options);
        }
    }

    @TargetApi(16)
    public boolean startNextMatchingActivity(Intent intent, Bundle options) {
        if (!mIsPluginMode) {
            return super.startNextMatchingActivity(intent, options);
        } else {
            return mRealActivity.startNextMatchingActivity(intent, options);
        }
    }

    @TargetApi(16)
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivityFromChild(child, intent, requestCode, options);
        } else {
            mRealActivity.startActivityFromChild(child, intent, requestCode, options);
        }
    }

    @TargetApi(16)
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
        } else {
            mRealActivity.startActivityFromFragment(fragment, intent, requestCode, options);
        }
    }

    @TargetApi(17)
    public boolean isDestroyed() {
        if (!mIsPluginMode) {
            return super.isDestroyed();
        } else {
            // Reports mRealActivity's destroyed state rather than this object's, so the two can
            // differ.
            return mRealActivity.isDestroyed();
        }
    }

    @TargetApi(21)
    public void finishAfterTransition() {
        if (!mIsPluginMode) {
            super.finishAfterTransition();
        } else {
            mRealActivity.finishAfterTransition();
        }
    }

    @TargetApi(21)
    public void finishAndRemoveTask() {
        if (!mIsPluginMode) {
            super.finishAndRemoveTask();
        } else {
            mRealActivity.finishAndRemoveTask();
        }
    }

    @TargetApi(21)
    public boolean requestVisibleBehind(boolean requestVisible) {
        if (!mIsPluginMode) {
            return super.requestVisibleBehind(requestVisible);
        } else {
            return mRealActivity.requestVisibleBehind(requestVisible);
        }
    }

    @TargetApi(16)
    public void finishAffinity() {
        if (!mIsPluginMode) {
            super.finishAffinity();
        } else {
            mRealActivity.finishAffinity();
        }
    }

    @TargetApi(24)
    public void setVrModeEnabled(boolean enabled, ComponentName requestedComponent) throws PackageManager.NameNotFoundException {
        if (!mIsPluginMode) {
            super.setVrModeEnabled(enabled, requestedComponent);
        } else {
            mRealActivity.setVrModeEnabled(enabled, requestedComponent);
        }
    }

    @TargetApi(23)
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (!mIsPluginMode) {
            return super.startActionMode(callback, type);
        } else {
            // Returns whatever mRealActivity returns, which is null when no action mode was
            // started.
            return mRealActivity.startActionMode(callback, type);
        }
    }

    @TargetApi(16)
    public boolean navigateUpTo(Intent upIntent) {
        if (!mIsPluginMode) {
            return super.navigateUpTo(upIntent);
        } else {
            return mRealActivity.navigateUpTo(upIntent);
        }
    }

    @TargetApi(16)
    public Intent getParentActivityIntent() {
        if (!mIsPluginMode) {
            return super.getParentActivityIntent();
        } else {
            // The parent is resolved from mRealActivity's own declared parent, not from this
            // class's entry.
            return mRealActivity.getParentActivityIntent();
        }
    }

    @TargetApi(21)
    public void postponeEnterTransition() {
        if (!mIsPluginMode) {
            super.postponeEnterTransition();
        } else {
            mRealActivity.postponeEnterTransition();
        }
    }

    @TargetApi(21)
    public void startPostponedEnterTransition() {
        if (!mIsPluginMode) {
            super.startPostponedEnterTransition();
        } else {
            mRealActivity.startPostponedEnterTransition();
        }
    }

    @TargetApi(18)
    public void onProvideAssistData(Bundle data) {
        // In plugin mode the call is neither passed to super nor forwarded, so data keeps only
        // what the caller put in it.
        if (!mIsPluginMode) {
            super.onProvideAssistData(data);
        }
    }

    @TargetApi(24)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Swallowed in plugin mode; unlike the forwarding methods, it does not tell mRealActivity
        // either.
        if (!mIsPluginMode) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    @TargetApi(24)
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        if (!mIsPluginMode) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
    }

    @TargetApi(21)
    public void onActivityReenter(int resultCode, Intent data) {
        if (!mIsPluginMode) {
            super.onActivityReenter(resultCode, data);
        }
    }

    @TargetApi(21)
    public void onEnterAnimationComplete() {
        if (!mIsPluginMode) {
            super.onEnterAnimationComplete();
        }
    }

    /**
     * Deprecated like the framework method it overrides, yet still forwarded in plugin mode.
     */
    @Deprecated
    public void setTitleColor(int textColor) {
        if (!mIsPluginMode) {
            super.setTitleColor(textColor);
        } else {
            mRealActivity.setTitleColor(textColor);
        }
    }
}
