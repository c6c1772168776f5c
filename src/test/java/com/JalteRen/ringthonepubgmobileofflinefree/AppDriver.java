/*
 * Test helpers that reach a screen the way a user does and then feed it what the device would: a
 * running AudioService wired to bindService, started services run one by one, resources looked up
 * by name, and laid-out rows read back. openScreen must run first in each test, because it creates
 * the AudioService that runStartedServices hands AudioService intents to. All work happens on the
 * test thread, and the main looper is idled after each step so that posted work finishes before
 * the test checks state.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Drives the app as a user does: the launcher first, then a screen's rows and menus. */
final class AppDriver {
    private AppDriver() {
    }

    /** The AudioService that the device would bind the screens to. */
    static AudioService audioService;

    /** The last screen opened, to recreate it as a rotation does. */
    static ActivityController<? extends Activity> screenController;

    /**
     * Starts the launcher, taps the screen's title and starts the activity that this asks for;
     * binding AudioService gives that screen a running service, as the device would.
     */
    static Activity openScreen(Class<?> screen) {
        return openScreen(screen, new Bundle());
    }

    /** The same, with extras added to the intent that starts the screen. */
    static Activity openScreen(Class<?> screen, Bundle extras) {
        // Each test is a new process: otherwise the screens of earlier tests stay registered in
        // the static LocalBroadcastManager and answer this test's broadcasts too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // The service is created but not started. bindService calls for AudioService then get its
        // binder, so the screen and the test share this one instance.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // setup takes the launcher through create, start, resume and visible.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row to tap is found by its text: the string resource named after the screen's simple
        // class name plus "_activity_title", so a class Foo uses "Foo_activity_title".
        String title = launcher.getString(launcher.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", launcher.getPackageName()));
        int position = -1;
        // If several rows match, the last one is used.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) position = i;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Robolectric does not run the launcher's intent. It is checked to name the requested
        // screen and is then used to build that screen, so the screen gets the launcher's extras
        // plus the test's.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        started.putExtras(extras);
        screenController = Robolectric.buildActivity(screen.asSubclass(Activity.class), started).setup();
        // Runs anything the screen posted to the main looper during setup.
        ShadowLooper.idleMainLooper();
        return screenController.get();
    }

    /**
     * Hands each service intent the app started to its service, as the device would, until none
     * is left: AudioService gets it in its running instance; an IntentService handles it in a new
     * instance, here on the test thread; any other service starts in a new instance. The main
     * looper then runs what they posted.
     */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The loop drains the queue, so services started while one intent is handled are picked up
        // in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                // Flags 0 and startId 1 are passed for every intent.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                // onHandleIntent is protected, so it is called through reflection, synchronously
                // instead of on the IntentService worker thread; the instance is destroyed
                // afterwards.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The parameters of the screen tests: each screen in the build, so each job runs on each. */
    static Collection<Object[]> screens() {
        // Each parameter set is a one-element array holding the screen class.
        List<Object[]> list = new ArrayList<Object[]>();
        for (Class<?> screen : MainActivity.SCREENS) list.add(new Object[]{screen});
        return list;
    }

    /**
     * Looks up a string array by resource name at run time. An unknown name gives id 0, and
     * getStringArray then throws Resources.NotFoundException.
     */
    static String[] array(Context context, String name) {
        return context.getResources().getStringArray(
                context.getResources().getIdentifier(name, "array", context.getPackageName()));
    }

    /** The title text of row i, laid out as the screen shows it. */
    static String rowTitle(RecyclerView recycler, int i) {
        // Measuring and laying out at 480 by 4000 pixels makes the list create and bind views for
        // the rows that fit, so row i has a holder; a row outside that area has none.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
        return ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString();
    }
}
