package com.music.SinggaSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the Android host's part under Robolectric: starts the manifest's launcher activity, runs
 * each service that the app starts until none is left, and prints the titles that the list shows.
 * Run with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Runs each started service, and what it starts in turn, delivering what they post to the main
     * thread, until none is left. Robolectric itself only records them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runStartedServices() throws ClassNotFoundException {
        // Delivers what creating the activity posted first, because that work can start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes one started service at a time, so services started while this loop runs are picked
        // up by the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class service = Class.forName(intent.getComponent().getClassName());
            // An IntentService needs handleIntent before its work runs. Other services get
            // startCommand with flags 0 and start id 1.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts the launcher activity that the manifest names, as a tap on the app's icon would.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<Audio545712> startApp() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher entry instead of being named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<Audio545712> app = Robolectric.buildActivity(
                (Class<Audio545712>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        runStartedServices();
        return app;
    }

    @Test
    public void start() throws ClassNotFoundException {
        ListAdapter list = startApp().get().getListAdapter();
        // The null check makes the test print nothing when the activity has no adapter.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            System.out.println(list.getItem(i));
        }
    }
}
