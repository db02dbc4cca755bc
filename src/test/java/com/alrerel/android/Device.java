package com.alrerel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alrerel.android.pubnub.AlrerelMessengerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The host's part of a device for tests: the stand-in server on this machine (through the app's
 * alrerel.server setting), the launcher started from the manifest, started activities and services
 * brought up as Android would, and the main looper run while background work goes on.
 * Use it as a @Rule: after each test the process ends, as its activities and services are
 * destroyed and the event bus it held goes.
 */
public class Device extends org.junit.rules.ExternalResource {
    public static StandInServer sServer;

    /** Starts the stand-in server once per JVM; call it before the app is created (@BeforeClass). */
    public static StandInServer server() throws Exception {
        if (sServer == null) {
            sServer = StandInServer.start(0);
            System.setProperty("alrerel.server", "127.0.0.1:" + sServer.port());
        }
        return sServer;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private AlrerelMessengerService mService;

    /** Starts the LAUNCHER activity of the manifest, as a tap on the app's icon does. */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Brings up the activity an intent names, on top of the others. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            bindable();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (controller.get().isFinishing()) { // as on Android, an activity that finished in onCreate ends there
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            }
            stack.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The realtime service answers binds as Android does: created by the first screen that binds it. */
    private void bindable() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlrerelMessengerService.class),
                new android.os.Binder() {
                    @Override
                    public android.os.IInterface queryLocalInterface(String descriptor) {
                        return messenger().onBind(new Intent(app, AlrerelMessengerService.class)).queryLocalInterface(descriptor);
                    }
                });
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Starts the activity that the top one last started (for a result or not), and returns it. */
    public Activity next() {
        Intent intent = shadowOf(top()).peekNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app).peekNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("no activity was started from " + top().getClass().getSimpleName());
        }
        shadowOf(top()).getNextStartedActivity();
        return open(intent);
    }

    /** Finishes the top activity and hands its result to the one below, as Android does. */
    public Activity back() {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        Activity child = done.get();
        if (!child.isFinishing()) {
            child.finish();
        }
        Activity parent = top();
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(parent).getNextStartedActivityForResult();
        if (forResult != null) {
            shadowOf(parent).receiveResult(forResult.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        done.pause().stop().destroy();
        idle();
        return parent;
    }

    /** Runs the main looper and brings up started and bound services. */
    public void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service == null) {
                break;
            }
            startService(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (AlrerelMessengerService.class.getName().equals(name)) {
            messenger().onStartCommand(intent, 0, 1);
        } else if (name != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                controller.startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The realtime service, created once, as the system would. */
    public AlrerelMessengerService messenger() {
        if (mService == null) {
            mService = Robolectric.buildService(AlrerelMessengerService.class).create().get();
        }
        return mService;
    }

    /**
     * Signs up through the screens as a user does: the landing form with a US number (10 digits),
     * the PIN that the server sent, the profile's names, the first sync; returns the main screen.
     */
    public com.alrerel.android.ui.TabActivity signUp(String number, String firstName, String lastName) throws Exception {
        final Activity landing = launch();
        landing.findViewById(R.id.phone_number).requestFocus();
        ((android.widget.EditText) landing.findViewById(R.id.phone_number)).setText(number);
        landing.findViewById(R.id.signup_user).performClick();
        waitUntil("the PIN screen", () -> shadowOf(landing).peekNextStartedActivity() != null, 10000);
        final Activity pin = next();
        ((android.widget.EditText) pin.findViewById(R.id.control_input)).setText(sServer.pinFor("+1" + number));
        waitUntil("the PIN accepted", pin::isFinishing, 10000);
        back();
        final Activity profile = next();
        ((android.widget.EditText) profile.findViewById(R.id.first_name)).setText(firstName);
        ((android.widget.EditText) profile.findViewById(R.id.last_name)).setText(lastName);
        shadowOf(profile).clickMenuItem(R.id.continue_button);
        waitUntil("the profile saved", () -> shadowOf(profile).peekNextStartedActivity() != null, 10000);
        final Activity sync = next();
        waitUntil("the first sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 20000);
        com.alrerel.android.ui.TabActivity tabs = (com.alrerel.android.ui.TabActivity) next();
        final String me = com.alrerel.android.core.account.ProfileManager.getInstance().getLayerId();
        waitUntil("the realtime topics joined", () -> sServer.joined(me, "messages") && sServer.joined(me, "control"), 20000);
        return tabs;
    }

    /** Runs the main looper, its clock going on as the real one, until the condition holds. */
    public void waitUntil(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            idle();
        }
        idle();
    }

    @Override
    protected void after() {
        end();
        if (mService != null) {
            mService.onDestroy();
            // a socket still connecting when the process ends goes with it too
            java.util.concurrent.atomic.AtomicBoolean connecting =
                    org.robolectric.util.ReflectionHelpers.getField(mService, "phoenixConnecting");
            for (int i = 0; i < 500 && connecting.get(); i++) {
                android.os.SystemClock.sleep(20);
            }
            channels.Socket socket = org.robolectric.util.ReflectionHelpers.getField(mService, "phoenixWebSocket");
            if (socket != null) {
                try {
                    socket.disconnect();
                } catch (java.io.IOException e) {
                    // already closed
                }
            }
        }
        try {
            java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            newProcess();
            java.lang.reflect.Field clicks = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.set(null, true); // its re-enabling post went with the process's looper
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ends every activity on the stack, as when the app's process goes. */
    public void end() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isDestroyed()) {
                try {
                    stack.get(i).pause().stop().destroy();
                } catch (RuntimeException e) {
                    // an activity that already finished
                }
            }
        }
        stack.clear();
    }

    public static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Forgets the app's singletons (static fields of their own type, or their Holder's, renewed), as a new process would. */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(java.nio.file.Paths.get("target/classes/com/alrerel/android"))) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String name = f.toString().replaceAll(".*target/classes/", "").replace(".class", "").replace('/', '.');
                for (java.lang.reflect.Field field : Class.forName(name, false, Device.class.getClassLoader()).getDeclaredFields()) {
                    Class<?> type = field.getType();
                    int mod = field.getModifiers();
                    if (!java.lang.reflect.Modifier.isStatic(mod) || type.isEnum() || (type != field.getDeclaringClass()
                            && !field.getDeclaringClass().getName().equals(type.getName() + "$Holder"))) {
                        continue;
                    }
                    if (!java.lang.reflect.Modifier.isFinal(mod)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    } else {
                        java.lang.reflect.Constructor<?> fresh = type.getDeclaredConstructor();
                        fresh.setAccessible(true);
                        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), fresh.newInstance());
                    }
                }
            }
        }
        // the realtime service's bound clients, and what a library keeps: JobIntentService's schedulers
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(AlrerelMessengerService.class, "mClients")).clear();
        org.robolectric.util.ReflectionHelpers.setStaticField(AlrerelMessengerService.class, "isPresenceConnected", false);
        java.lang.reflect.Field enqueuers = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Ends the realtime service, as when the app's process is gone; the next screen starts it anew. */
    public void restartMessenger() {
        mService.onDestroy();
        mService = null;
    }

    /** Each test starts as a new process: the final singletons are renewed with this test's application. */
    @Override
    protected void before() throws Exception {
        newProcess();
    }

    /** Another app (a camera, a picker) that the top activity started for a result answers it. */
    public void answer(int resultCode, Intent data) {
        shadowOf(top()).getNextStartedActivity();
        shadowOf(top()).receiveResult(shadowOf(top()).getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }
}
