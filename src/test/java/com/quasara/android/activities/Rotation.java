package com.quasara.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A screen rotation while the loads a step starts are still running. */
final class Rotation {

    private Rotation() {
    }

    /** Runs the step, recreates the activity before the loads it started run, then lets them finish. */
    static void whileLoading(ActivityController<? extends Activity> controller, Runnable step) {
        List<Runnable> loads = new ArrayList<>();
        // Loads are queued instead of run, so the activity is recreated before any of them
        // executes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        step.run();
        controller.recreate();
        // Direct execution is restored so tasks started from now on, including by the recreated
        // activity, run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loads.forEach(Runnable::run);
        // Lets the results the loads posted reach the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
