/*
 * Declares SuperPluginActivity on top of CompatPluginActivity and nests Super. Super is a set of
 * static helpers that let code holding only an Object reach that object's public super-named
 * methods for lifecycle, memory, window, key, touch and accessibility callbacks. Each helper looks
 * up a public method on the object's runtime class by name and exact parameter types, then invokes
 * it. Any failure is printed, not thrown. After a failure, void helpers just return, boolean
 * helpers answer false and onCreateView answers null, so a missing or failing target reads as not
 * handled.
 */
package com.calbetra.agileplugin.component;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class SuperPluginActivity extends CompatPluginActivity {

    // Forwards each call to the matching "superXxx" method of the given object by reflection.
    static class Super {

        /**
         * The bundle is passed through as given, null included, since only the name and the single
         * Bundle parameter type take part in the lookup.
         */
        static void onRestoreInstanceState(Object obj, Bundle savedInstanceState) {
            try {
                // getMethod finds public methods only, inherited ones included. A protected or
                // private target raises NoSuchMethodException, which the catch below prints.
                obj.getClass().getMethod("superOnRestoreInstanceState", Bundle.class).invoke(obj, savedInstanceState);
            } catch (Exception e) {
                // Catching Exception also covers a NullPointerException when obj is null and an
                // InvocationTargetException wrapping whatever the target threw. An Error still
                // propagates.
                e.printStackTrace();
            }
        }

        /**
         * Unlike the other helpers, this looks up "showLoadingView" with no "super" prefix, so it
         * runs the object's own public method, reaching any override through normal dynamic
         * dispatch.
         */
        static void showLoadingView(Object obj) {
            try {
                obj.getClass().getMethod("showLoadingView").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onCreate(Object obj, Bundle savedInstanceState) {
            try {
                // Nothing is cached, so every call repeats the reflective lookup before invoking.
                obj.getClass().getMethod("superOnCreate", Bundle.class).invoke(obj, savedInstanceState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onPostCreate(Object obj, Bundle savedInstanceState) {
            try {
                obj.getClass().getMethod("superOnPostCreate", Bundle.class).invoke(obj, savedInstanceState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * No-argument targets are found with getMethod(name) alone, so the target must declare no
         * parameters.
         */
        static void onStart(Object obj) {
            try {
                obj.getClass().getMethod("superOnStart").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onRestart(Object obj) {
            try {
                obj.getClass().getMethod("superOnRestart").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onResume(Object obj) {
            try {
                obj.getClass().getMethod("superOnResume").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onPostResume(Object obj) {
            try {
                obj.getClass().getMethod("superOnPostResume").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onPause(Object obj) {
            try {
                obj.getClass().getMethod("superOnPause").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onStop(Object obj) {
            try {
                obj.getClass().getMethod("superOnStop").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onDestroy(Object obj) {
            try {
                obj.getClass().getMethod("superOnDestroy").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onSaveInstanceState(Object obj, Bundle outState) {
            try {
                obj.getClass().getMethod("superOnSaveInstanceState", Bundle.class).invoke(obj, outState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onConfigurationChanged(Object obj, Configuration newConfig) {
            try {
                // The Configuration is forwarded as is, and the target must declare Configuration
                // exactly as its one parameter.
                obj.getClass().getMethod("superOnConfigurationChanged", Configuration.class).invoke(obj, newConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onLowMemory(Object obj) {
            try {
                obj.getClass().getMethod("superOnLowMemory").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onTrimMemory(Object obj, int level) {
            try {
                // The lookup uses int.class, so the target must take a primitive int. The level is
                // boxed for invoke and unboxed again by reflection.
                obj.getClass().getMethod("superOnTrimMemory", int.class).invoke(obj, level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onAttachFragment(Object obj, Fragment fragment) {
            try {
                // Fragment here is android.app.Fragment, so a target declared with any other
                // Fragment class does not match.
                obj.getClass().getMethod("superOnAttachFragment", Fragment.class).invoke(obj, fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void onWindowAttributesChanged(Object obj, WindowManager.LayoutParams params) {
            try {
                // The nested WindowManager.LayoutParams type must be the declared parameter type
                // exactly, because getMethod does not match a subclass or superclass parameter.
                obj.getClass().getMethod("superOnWindowAttributesChanged", WindowManager.LayoutParams.class).invoke(obj, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static View onCreateView(Object obj, View parent, String name,
                                 Context context, AttributeSet attrs) {
            try {
                // A result that is not a View makes the cast throw ClassCastException, which lands
                // in the catch and yields null.
                return (View) obj.getClass().getMethod("superOnCreateView", View.class, String.class, Context.class, AttributeSet.class).invoke(obj, parent, name, context, attrs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null here means the lookup or call failed, but a target that itself returns null
            // looks the same to the caller.
            return null;
        }

        static boolean dispatchKeyEvent(Object obj, KeyEvent event) {
            try {
                // The cast unboxes the Boolean returned by invoke. A failing lookup or call lands
                // in the catch instead.
                return (boolean) obj.getClass().getMethod("superDispatchKeyEvent", KeyEvent.class).invoke(obj, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // False is what Android's dispatch methods return for an unconsumed event, so a
            // failure reports the event as not consumed.
            return false;
        }

        static boolean dispatchKeyShortcutEvent(Object obj, KeyEvent event) {
            try {
                return (boolean) obj.getClass().getMethod("superDispatchKeyShortcutEvent", KeyEvent.class).invoke(obj, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean dispatchTouchEvent(Object obj, MotionEvent ev) {
            try {
                // Each dispatch helper targets a super-named method taking the same single event
                // type as the callback it mirrors.
                return (boolean) obj.getClass().getMethod("superDispatchTouchEvent", MotionEvent.class).invoke(obj, ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean dispatchTrackballEvent(Object obj, MotionEvent ev) {
            try {
                return (boolean) obj.getClass().getMethod("superDispatchTrackballEvent", MotionEvent.class).invoke(obj, ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean dispatchGenericMotionEvent(Object obj, MotionEvent ev) {
            try {
                return (boolean) obj.getClass().getMethod("superDispatchGenericMotionEvent", MotionEvent.class).invoke(obj, ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean dispatchPopulateAccessibilityEvent(Object obj, AccessibilityEvent event) {
            try {
                return (boolean) obj.getClass().getMethod("superDispatchPopulateAccessibilityEvent", AccessibilityEvent.class).invoke(obj, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean onKeyDown(Object obj, int keyCode, KeyEvent event) {
            try {
                // Parameter types are listed in the target's order, int then KeyEvent, and keyCode
                // is boxed for invoke.
                return (boolean) obj.getClass().getMethod("superOnKeyDown", int.class, KeyEvent.class).invoke(obj, keyCode, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean onKeyLongPress(Object obj, int keyCode, KeyEvent event) {
            try {
                return (boolean) obj.getClass().getMethod("superOnKeyLongPress", int.class, KeyEvent.class).invoke(obj, keyCode, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean onKeyUp(Object obj, int keyCode, KeyEvent event) {
            try {
                return (boolean) obj.getClass().getMethod("superOnKeyUp", int.class, KeyEvent.class).invoke(obj, keyCode, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean onKeyMultiple(Object obj, int keyCode, int repeatCount, KeyEvent event) {
            try {
                // Three parameters are matched as int, int, KeyEvent in that order.
                return (boolean) obj.getClass().getMethod("superOnKeyMultiple", int.class, int.class, KeyEvent.class).invoke(obj, keyCode, repeatCount, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static void onBackPressed(Object obj) {
            try {
                // With no result to report, a failure here only prints the trace and leaves back
                // handling undone.
                obj.getClass().getMethod("superOnBackPressed").invoke(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static boolean onKeyShortcut(Object obj, int keyCode, KeyEvent event) {
            try {
                // As with onKeyDown, false covers both the target not handling the key and any
                // reflective failure.
                return (boolean) obj.getClass().getMethod("superOnKeyShortcut", int.class, KeyEvent.class).invoke(obj, keyCode, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean onTouchEvent(Object obj, MotionEvent event) {
            try {
                // onTouchEvent, onTrackballEvent and onGenericMotionEvent each match a single
                // MotionEvent parameter.
                return (boolean) obj.getClass().getMethod("superOnTouchEvent", MotionEvent.class).invoke(obj, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean onTrackballEvent(Object obj, MotionEvent event) {
            try {
                return (boolean) obj.getClass().getMethod("superOnTrackballEvent", MotionEvent.class).invoke(obj, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        static boolean onGenericMotionEvent(Object obj, MotionEvent event) {
            try {
                return (boolean) obj.getClass().getMethod("superOnGenericMotionEvent", MotionEvent.class).invoke(obj, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // As in every boolean helper, this trailing false is reached only after an exception.
            return false;
        }

    }

}
