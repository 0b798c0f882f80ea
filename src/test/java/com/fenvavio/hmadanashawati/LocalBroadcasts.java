/*
 * Test helper that records local broadcasts and drives Robolectric's main looper until an expected
 * one has come in. Each test builds one before its services, clears received before a step, and
 * then awaits an action, reading its extras from the last matching intent. The static helpers let
 * a test take the next service the code under test started and run it by hand, since Robolectric
 * only records startService calls.
 */
package com.fenvavio.hmadanashawati;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the local broadcasts of the given actions, and waits for the main looper.
 */
final class LocalBroadcasts extends BroadcastReceiver {
    /**
     * Every intent heard, in arrival order. Entries are added by onReceive while the looper is
     * idled, and tests clear the list before each step.
     */
    final List<Intent> received = new ArrayList<>();

    /**
     * Starts a new LocalBroadcastManager, so that no receiver of an earlier test's services
     * hears this test's broadcasts: make it before the services.
     */
    LocalBroadcasts(Context context, String... actions) {
        try {
            // Setting the singleton's static field to null makes getInstance below build a fresh
            // manager. A renamed or missing field fails the test as an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with categories matches only if the filter holds all of them, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of the action, once it has arrived. */
    Intent await(String action) {
        // Polls until at least one broadcast of the action is recorded, then returns the latest of
        // them.
        await(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        // Scans from the end, so when an action has arrived more than once the newest wins;
        // returns null when it has not arrived at all.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    /** The actions received that start with the prefix, without it. */
    List<String> actions(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().startsWith(prefix)) {
                // For the prefix "p." an action "p.ERROR" adds "ERROR"; the action must not be
                // null.
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    /** Plays the host: starts the service that the intent names, as Robolectric records it. */
    @SuppressWarnings("unchecked")
    static void host(Intent intent) throws ClassNotFoundException {
        // The intent must name a component. Creating the service and giving it one start command,
        // with startId 1, runs it on the calling thread.
        Class<? extends Service> service =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** The next service that the code under test started. */
    static Intent nextStarted() {
        // Each call takes one intent off Robolectric's queue, returning null once the queue is
        // empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the main looper until the condition holds: work on other threads posts to it. */
    static void await(BooleanSupplier condition) {
        // Gives up after ten seconds with "timed out". The first idle delivers work that is
        // already posted, and the 10 ms sleeps give worker threads time to post more.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
