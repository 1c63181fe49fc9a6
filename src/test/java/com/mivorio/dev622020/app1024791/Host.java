/*
 * Stands in for the Android system in Robolectric tests. The constructor creates AudioService and
 * AudioCacheService and registers their binders, so the app's bindService calls with matching
 * intents connect to those two instances. After an action that may start services, deliver drains
 * the started-service queue. It hands each intent to the right service and idles the main looper
 * between deliveries, so local broadcasts and the work they trigger run in order. The static
 * helpers lay out the screen's RecyclerView to read row titles and drive a row's long-press
 * context menu.
 */
package com.mivorio.dev622020.app1024791;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part under Robolectric: runs the services the app starts and binds, and idles
 * the main looper so local broadcasts arrive.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One AudioService instance per Host serves both the binds registered below and every
     * AudioService intent that deliver hands on, so tests that keep a reference to it see the
     * screen's playback state.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();

    Host() {
        ShadowApplication shadowApp = shadowOf(app);
        // The binder is registered per intent, so the START and PLAY action intents each get their
        // own registration, both pointing at the same AudioService binder.
        for (String action : new String[]{"START", "PLAY"}) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev622020.app1024791.audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.get().onBind(null));
        }
        // The cache service is registered for an explicit-component intent with no action.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /**
     * Delivers every started service intent, including those that the deliveries start in turn.
     */
    void deliver() {
        // Idling first lets work the caller's action posted to the main looper run, and possibly
        // start services, before the queue is read.
        idle();
        Intent intent;
        // The loop ends only when the queue is empty; because each idle below can start more
        // services, chains of starts are followed through.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for any other component, AudioCacheService included, are taken off the queue
            // and dropped.
            String cls = intent.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                // Start id 1 is passed every time; the long-lived instance receives the intent
                // rather than a new service.
                audio.get().onStartCommand(intent, 0, 1);
            } else if (cls.endsWith("_PlaylistManager") || cls.equals(SetRingtoneService.class.getName())) {
                // Each playlist manager, matched by the _PlaylistManager suffix, and
                // SetRingtoneService runs in a fresh instance per intent.
                runIntentService(cls, intent);
            }
            idle();
        }
    }

    /**
     * Runs an IntentService by class name synchronously: create, onHandleIntent via handleIntent,
     * then destroy, so its work and broadcasts are queued before the call returns.
     */
    @SuppressWarnings("unchecked")
    static void runIntentService(String cls, Intent intent) {
        try {
            Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(cls), intent)
                    .create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            // A wrong class name fails the test as an AssertionError instead of a checked
            // exception every caller would have to declare.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper's pending tasks, which includes delivering queued LocalBroadcastManager
     * broadcasts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The titles of the list's rows as the screen shows them.
     */
    static List<String> rowTitles(Audio585994 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView creates no children, so getChildCount
        // would be 0; the fixed 480 by 2000 size decides how many rows get views.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<String>();
        // Only rows laid out within the 2000 px height are listed, in screen order; each row must
        // hold a TextView with id text1, or the cast or getText fails.
        for (int i = 0; i < recycler.getChildCount(); i++)
            titles.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return titles;
    }

    /**
     * Long-presses the row and picks the context menu entry with the given title; false when the
     * menu does not offer it.
     */
    static boolean pick(Audio585994 activity, int row, int titleRes) {
        // Called for its layout side effect, so getChildAt(row) returns a view.
        rowTitles(activity);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.getChildAt(row).performLongClick();
        // The long press is expected to show the context menu as an AlertDialog; the latest dialog
        // shown is taken to be that menu.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are compared by their displayed text against the resolved string, so
            // titleRes must be the string the menu uses.
            if (entries.getItem(i).toString().equals(activity.getString(titleRes))) {
                // Clicking runs the menu's handler; any services it starts still need
                // Host.deliver.
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        return false;
    }
}
