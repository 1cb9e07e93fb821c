package com.mitenia.nexturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mitenia.cloud.Cloud;
import com.mitenia.cloud.Devices;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.activities.AylaSplashActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.fragments.LoginFragment;
import com.mitenia.nexturn.fragments.NameDeviceFragment;
import com.mitenia.nexturn.fragments.SettingsFragment;
import com.mitenia.nexturn.models.AlarmsModel;
import com.mitenia.nexturn.models.GroupModel;
import com.mitenia.nexturn.models.Models;
import com.mitenia.nexturn.models.RemoteModel;
import com.mitenia.nexturn.models.ScheduleModel;
import com.mitenia.nexturn.models.TriggerModel;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.views.RotatingWheelItem;
import com.mitenia.nexturn.views.SpinWheelMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone would: the stand-in cloud up, the application created, the launcher
 * activity started, then the hub; the test types and taps in the real views and waits for the
 * client thread and the network while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.PhoneApplication.class)
public abstract class AppTest {

    /** What reached the runtime's handler of uncaught exceptions, which on a phone ends the process. */
    protected static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();

    /** The app as installed on a phone: its package carries a (debug) signing certificate. */
    public static class PhoneApplication extends AylaApplication {
        private static final String DEBUG_CERTIFICATE = "MIIBxDCCAWugAwIBAgIULhq5+asJK0Xjk74gare6a0EsOQQwCgYIKoZIzj0EAwIwNzEWMBQGA1UEAwwNQW5kcm9pZCBEZWJ1ZzEQMA4GA1UECgwHQW5kcm9pZDELMAkGA1UEBhMCVVMwIBcNMjYxMjEyMDUzNTMzWhgPMjEyNjExMTgwNTM1MzNaMDcxFjAUBgNVBAMMDUFuZHJvaWQgRGVidWcxEDAOBgNVBAoMB0FuZHJvaWQxCzAJBgNVBAYTAlVTMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4R3rclUQLAGnZ0tuZ/5Kxo+2+ypbR0+TCBDGLpOUYMrhaQhVmxZKw8pyyhHu9dNY9z04DbSQTvm6TmsBE2axmaNTMFEwHQYDVR0OBBYEFENOBvI6c1uI5n4kMYPTQ1tWhZQ5MB8GA1UdIwQYMBaAFENOBvI6c1uI5n4kMYPTQ1tWhZQ5MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgUicSPEQBOhCEqJ+IlaazTYgRwp34rkPZap+Ml+7/a4wCIHWVWqraG4P3mXu4UIlyk4ZQ7+aWVwnrRRVyFBVW0oqV";

        @Override
        public void onCreate() {
            // The package manager's own record is changed before super.onCreate, so anything the
            // app reads about its signing certificate at start already finds one.
            PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
            info.signatures = new Signature[] { new Signature(Base64.decode(DEBUG_CERTIFICATE, Base64.DEFAULT)) };
            // A phone starts the app in a new process; the tests of a class share one, so the
            // models kept for the process (each listening to the client thread made below) and the
            // crash handler start anew, with the runtime's handler of uncaught exceptions in place.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                // The trace is printed and the error recorded first, because the throw below ends
                // the thread and nothing after it runs.
                e.printStackTrace();
                CRASHES.add(e);
                // The process ends here: nothing after this handler runs.
                throw new ThreadDeath();
            });
            // Each of these classes keeps a static sInstance. Clearing it makes the next
            // getInstance build a new one that listens to this process's client thread, not the
            // previous test's.
            for (Class<?> model : new Class<?>[] { Models.class, RemoteModel.class, AlarmsModel.class, TriggerModel.class,
                    GroupModel.class, ScheduleModel.class, Analytics.class }) {
                try {
                    Field instance = model.getDeclaredField("sInstance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                } catch (ReflectiveOperationException e) {
                    // A renamed or missing field fails the run here rather than leaving the
                    // previous test's instance in place.
                    throw new AssertionError(e);
                }
            }
            // This comes last, so the application starts with the certificate set and no model
            // instances left over.
            super.onCreate();
        }
    }

    protected Cloud cloud;
    protected AylaSplashActivity splash;
    protected ActivityController<AylaMainActivity> hubController;
    protected AylaMainActivity hub;

    @Before
    public void cloudUp() throws Exception {
        cloud = Cloud.start();
        cloud.reset();
    }

    /**
     * Signs out as Settings does (which clears the app's process-wide state), closes the hub and
     * ends the client thread, as the end of the app's process does: the next test's application
     * makes a client thread of its own, beside which this one must not go on running what is left
     * in its queue.
     */
    @After
    public void closeApp() {
        // Only tests that reached the hub have one to close; the rest go straight to stopping the
        // client thread.
        if (hubController != null) {
            if (AylaClientThread.getInstance().isLoggedIn()) {
                hub.onLogout();
                // This runs what the sign-out posted to the main looper while the hub is still
                // alive to handle it.
                idle();
            }
            hub.finish();
            // The hub is finished, then walked down its lifecycle to destroy, as the system would
            // do after finish.
            hubController.pause().stop().destroy();
            idle();
        }
        Thread client;
        try {
            Field runnable = AylaClientThread.class.getDeclaredField("mRunnable");
            Field thread = AylaClientThread.class.getDeclaredField("mThread");
            runnable.setAccessible(true);
            thread.setAccessible(true);
            client = (Thread) thread.get(AylaClientThread.getInstance());
            // mThread is null when the client thread never started; then there is nothing to stop.
            if (client != null) {
                ((BackgroundRunnable) runnable.get(AylaClientThread.getInstance())).mGoing = false;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (client != null) {
            // The flag is cleared before the interrupt, so a loop woken from a sleep or a wait
            // sees it and returns rather than taking the next job.
            client.interrupt();
            // waitUntil keeps the main looper running, so anything the ending thread posts is
            // still handled; after 30 s of wall clock the test fails.
            waitUntil("the client thread to end", () -> !client.isAlive());
        }
    }

    /** The launcher activity, then the hub it starts. */
    protected AylaMainActivity startApp() {
        splash = Robolectric.buildActivity(AylaSplashActivity.class).setup().get();
        // An array because the lambda can only capture an effectively final local. The intent is
        // kept on the round it appears, since getNextStartedActivity removes it from the queue.
        final Intent[] next = new Intent[1];
        waitUntil("the splash to start the hub", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The hub is built from the splash's own intent, so its extras reach the hub.
        hubController = Robolectric.buildActivity(AylaMainActivity.class, next[0]).setup();
        hub = hubController.get();
        idle();
        return hub;
    }

    /** A confirmed account in the stand-in cloud. */
    protected void account(String email, String password) {
        JsonObject a = new JsonObject();
        a.addProperty("email", email);
        a.addProperty("password", password);
        a.addProperty("firstname", "Ann");
        a.addProperty("lastname", "Lee");
        a.addProperty("country", "US");
        a.addProperty("phone", "");
        a.addProperty("confirmed", true);
        // An empty data array, so userData and addDatum find one to read and append to.
        a.add("data", new JsonArray());
        cloud.array("users").add(a);
    }

    /** Signs in through the sign-in screen and waits for the home screen. */
    protected void signIn(String email, String password) {
        type(R.id.user_name, email);
        type(R.id.password, password);
        click(R.id.action_sign_in);
        waitFor(com.mitenia.nexturn.fragments.MonitorFragment.class);
    }

    /** The app from its start, signed in through the sign-in screen. */
    protected void signInFromStart(String email, String password) {
        startApp();
        waitFor(LoginFragment.class);
        signIn(email, password);
    }

    /** Taps Find devices and waits for the waiting nodes; returns how many are listed. */
    protected int findDevices() {
        click(R.id.action_find_devices);
        // The label changes as soon as the tap is handled, before any node arrives.
        assertEquals(string(R.string.searching), text(R.id.action_find_devices));
        ListView list = view(R.id.list);
        waitUntil("the waiting nodes", () -> list.getChildCount() > 0);
        // Rows shown can be fewer than this count; the adapter holds every node found.
        return list.getAdapter().getCount();
    }

    /** Picks the waiting node in the list and registers it. */
    protected void registerCandidate(String dsn) {
        ListView list = view(R.id.list);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i is a visible row, so its adapter position is the first visible position plus
            // i. A node scrolled out of view is not found, and if several rows match, the last one
            // wins.
            if (dsn.equals(((AylaClientDevice) list.getAdapter().getItem(list.getFirstVisiblePosition() + i)).getDSN())) {
                row = list.getChildAt(i).findViewById(R.id.node_item_container);
                if (!row.isShown()) {
                    row = list.getChildAt(i).findViewById(R.id.menu_item_container);
                }
            }
        }
        if (row == null) {
            fail("no waiting node " + dsn);
        }
        row.performClick();
        click(R.id.action_register);
        waitFor(NameDeviceFragment.class);
    }

    /** Settings, from the wheel. */
    protected void settings() {
        tapWheel(5);
        waitFor(SettingsFragment.class);
    }

    /** Taps the navigation wheel's icon of this page (1 Home, 2 All devices, .. 5 Settings, 7 Add). */
    protected void tapWheel(int page) {
        SpinWheelMenu wheel = hub.findViewById(R.id.main_wheel);
        // The hub shows the wheel once the dashboard has been fetched.
        waitUntil("the wheel", () -> wheel.getVisibility() == View.VISIBLE);
        // 100 ms of looper time after the wheel appears, before the icons' positions are read.
        idleFor(100);
        ViewGroup ring = (ViewGroup) wheel.getChildAt(0);
        for (int i = 0; i < ring.getChildCount(); i++) {
            View icon = ring.getChildAt(i);
            if (icon.getTag() instanceof RotatingWheelItem && ((RotatingWheelItem) icon.getTag()).getItemId() == page) {
                // The icon's centre in the wheel's coordinates, through the icon's and the ring's turns.
                float[] p = { icon.getWidth() / 2f, icon.getHeight() / 2f };
                // getMatrix works in the view's own frame, so each turn is applied before adding
                // that view's left and top. For example, an unturned 40×40 icon at (100, 20) in an
                // unturned ring at (0, 0) gives (120, 40).
                icon.getMatrix().mapPoints(p);
                p[0] += icon.getLeft();
                p[1] += icon.getTop();
                ring.getMatrix().mapPoints(p);
                p[0] += ring.getLeft();
                p[1] += ring.getTop();
                long t = SystemClock.uptimeMillis();
                // Both events share down time t and the up comes 50 ms later, so the wheel sees a
                // short tap, not a long press or a drag.
                wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
                wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
                // 300 ms lets the tap's handling and any turn of the wheel finish.
                idleFor(300);
                return;
            }
        }
        fail("no wheel item " + page);
    }

    /** Runs the main looper for this long of its clock. */
    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper, the client thread and the network run until cond holds. */
    protected void waitUntil(String what, BooleanSupplier cond) {
        waitUntil(what, 30000, 100, cond);
    }

    /**
     * As waitUntil, for the app's longer waits: up to timeout ms of the wall clock, running the
     * main looper's clock on by step ms at a time.
     */
    protected void waitUntil(String what, long timeout, long step, BooleanSupplier cond) {
        // The deadline is on the wall clock; idleFor moves only the looper's clock. With the
        // defaults each round moves the looper 100 ms and sleeps 10 ms, for at most 30 s of real
        // time.
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            idleFor(step);
            // Checked after each step and before the deadline, so a condition met on the last
            // round still passes.
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Real time for the client thread and the cloud, which run on their own threads.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the hub shows a screen of this class, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitFor(Class<T> screen) {
        // The screen must also be resumed, not only added, before its views are used.
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(screen()) && screen().isResumed());
        return (T) screen();
    }

    /** The screen the hub shows. */
    protected Fragment screen() {
        return hub.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The screen's views come first, so an id that also exists elsewhere in the hub resolves
        // to the screen's view.
        View v = screen() != null && screen().getView() != null ? screen().getView().findViewById(id) : null;
        if (v == null) {
            v = hub.findViewById(id);
        }
        if (v == null) {
            fail("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        }
        return (T) v;
    }

    protected void click(int id) {
        View v = view(id);
        // performClick returns false when no listener is set, which would otherwise pass silently.
        if (!v.performClick()) {
            fail("nothing handles a tap on " + v);
        }
        idle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button of the dialog shown. */
    protected void answer(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        idle();
    }

    /** Long-presses the row or tile of a list or grid and picks the context menu's item of that id. */
    protected void contextMenu(View item, int itemId) {
        // This returns false when no context menu is made for the child. The menu is then taken to
        // be the latest dialog.
        assertTrue(((ViewGroup) item.getParent()).showContextMenuForChild(item));
        idle();
        ListView items = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                // Child i stands for item i, so every item of the menu must be laid out.
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** The tile of the device of this name in the grid shown (the home screen's, All devices'), or null. */
    protected View tile(String name) {
        GridView grid = view(R.id.gridview);
        // Only tiles laid out on screen are searched.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View t = grid.getChildAt(i);
            if (name.equals(((TextView) t.findViewById(R.id.device_title)).getText().toString())) {
                return t;
            }
        }
        return null;
    }

    /** Whether the switch on the device's tile shows it on. */
    protected boolean tileSwitch(String name) {
        View t = tile(name);
        assertNotNull("no tile " + name, t);
        return ((CompoundButton) t.findViewById(R.id.device_switch)).isChecked();
    }

    /** Taps the device's tile. */
    protected void tapTile(String name) {
        GridView grid = view(R.id.gridview);
        View t = tile(name);
        assertNotNull("no tile " + name, t);
        int position = grid.getPositionForView(t);
        grid.performItemClick(t, position, grid.getItemIdAtPosition(position));
        idle();
    }

    /** The account's data in the cloud (the first account's), as they are now. */
    protected JsonArray userData() {
        // The copy is taken under the cloud's lock, so the caller holds a snapshot that later
        // changes to the cloud cannot alter.
        synchronized (cloud) {
            return cloud.array("users").get(0).getAsJsonObject().getAsJsonArray("data").deepCopy();
        }
    }

    /** A datum of the (first) account in the cloud, kept as the app keeps it: a key and a JSON text. */
    protected void addDatum(String key, String value) {
        JsonObject datum = new JsonObject();
        datum.addProperty("key", key);
        datum.addProperty("value", value);
        synchronized (cloud) {
            cloud.array("users").get(0).getAsJsonObject().getAsJsonArray("data").add(datum);
        }
    }

    /** A property of a device: the cloud's own record of it. */
    protected JsonObject property(String dsn, String name) {
        // This takes no lock itself; propertyValue calls it while holding the cloud's lock.
        for (JsonElement p : Devices.device(cloud, dsn).getAsJsonArray("properties")) {
            if (name.equals(p.getAsJsonObject().get("name").getAsString())) {
                return p.getAsJsonObject();
            }
        }
        throw new AssertionError("no property " + name);
    }

    /** The value of a device's property in the cloud, as it is now. */
    protected String propertyValue(String dsn, String name) {
        synchronized (cloud) {
            return property(dsn, name).get("value").getAsString();
        }
    }

    /** Whose the device is in the cloud (the account's e-mail), or null while it waits to be registered. */
    protected String owner(String dsn) {
        synchronized (cloud) {
            JsonElement owner = Devices.device(cloud, dsn).get("owner");
            // A missing owner and a JSON null both mean the device waits to be registered.
            return owner == null || owner.isJsonNull() ? null : owner.getAsString();
        }
    }
}
