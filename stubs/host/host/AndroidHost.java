/*
 * Stand-in for the Android host's part (the app runs in Robolectric, which is its host): it starts
 * the launcher activity, runs the main looper along with the real clock, starts the activities and
 * services the app asks Android to start (pausing and stopping the one it leaves, handing results
 * back), turns the screen when an activity requests another orientation (a configuration change),
 * runs the views' scroll animations as drawing frames would, reports the app's running tasks,
 * services and process and its mounted external storage, and prints each screen when it shows; it
 * keeps a permission request the app makes for the test to answer, as a person would in Android's
 * permission dialog. Used by the start driver (AppStart) and by the tests.
 */
package host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static final long STEP_MS = 20;

    public final Application app;
    private final Deque<Started> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private Started current;
    private Dialog lastDialog;
    private Toast lastToast;
    private Activity permissionRequester;
    private Intent permissionRequest;
    private boolean print;

    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public AndroidHost(boolean print) {
        this.print = print;
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        report();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as a person tapping the app's icon. */
    public AndroidHost launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step();
        return this;
    }

    /** Answers the pending permission request, as a person in Android's permission dialog. */
    public void answerPermissions(boolean grant) {
        if (permissionRequest == null) throw new AssertionError("no permission request to answer");
        String[] names = permissionRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(names);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        log("permissions " + (grant ? "granted" : "denied"));
        shadowOf(permissionRequester).receiveResult(permissionRequest, Activity.RESULT_OK, answer);
        permissionRequest = null;
        step();
    }

    /** Runs the host for the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    /** Runs the host until the condition holds; fails after the given time. */
    public void runUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step();
        }
    }

    public Activity activity() {
        return current == null ? null : current.controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The screens shown so far, one line each: the activity and its visible texts. */
    public List<String> shown() {
        return Collections.unmodifiableList(shown);
    }

    /** One step of the host: the main looper, the clock, and what the app asked Android to do. */
    public void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        if (current != null) computeScroll(current.controller.get().getWindow().getDecorView());
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            start(next.intent, next.requestCode);
        }
        shadowOf(app).clearNextStartedActivities();
        Intent serviceIntent;
        while ((serviceIntent = shadowOf(app).getNextStartedService()) != null) {
            startService(serviceIntent);
        }
        if (current != null && current.controller.get().isFinishing()) finishCurrent();
        if (current != null) turnScreen(current.controller.get().getRequestedOrientation());
        showDialogsAndToasts();
    }

    /** As Android does after setRequestedOrientation: the screen turns and the activity gets the configuration change. */
    private void turnScreen(int requested) {
        int to;
        // Only the portrait and landscape families turn the screen here; any other requested
        // orientation leaves it as it is, whereas Android may also turn it by the sensor.
        if (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || requested == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            to = Configuration.ORIENTATION_PORTRAIT;
        } else if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || requested == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            to = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return;
        }
        if (app.getResources().getConfiguration().orientation == to) return;
        RuntimeEnvironment.setQualifiers(to == Configuration.ORIENTATION_PORTRAIT ? "+port" : "+land");
        current.controller.configurationChange();
        log("screen turned to " + (to == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
    }

    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) component = intent.resolveActivity(app.getPackageManager());
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && current != null) {
            permissionRequester = current.controller.get();
            permissionRequest = intent;
            String line = "permissions " + Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
            shown.add(line);
            log("screen: " + line);
            return;
        }
        // Unlike Android, activities of other apps are only logged and never started.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            log("activity outside the app not started: " + intent);
            return;
        }
        if (current != null) {
            Activity leaving = current.controller.get();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION) == 0) current.controller.userLeaving();
            current.controller.pause().stop();
            if (leaving.isFinishing()) current.controller.destroy();
            else stack.push(current);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().controller.destroy();
        }
        try {
            Class<? extends Activity> activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // Each start builds a new instance, and no launch flags but CLEAR_TASK and
            // NO_USER_ACTION are looked at, unlike Android, which for example reuses the top
            // instance for FLAG_ACTIVITY_SINGLE_TOP or clears above an existing one for
            // FLAG_ACTIVITY_CLEAR_TOP.
            current = new Started(Robolectric.buildActivity(activityClass, intent).setup(), intent, requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        report();
        showScreen();
    }

    private void finishCurrent() {
        Started finished = current;
        ShadowActivity shadow = shadowOf(finished.controller.get());
        finished.controller.pause().stop().destroy();
        current = stack.isEmpty() ? null : stack.pop();
        if (current != null) {
            if (finished.requestCode >= 0) {
                // The result arrives before onRestart and onStart here, while Android delivers
                // onActivityResult after onStart, just before onResume.
                shadowOf(current.controller.get()).receiveResult(finished.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            current.controller.restart().resume();
        }
        report();
        showScreen();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // A service stays in this map, and so is reported as running, until stop(), even after
            // it stops itself.
            services.put(name, controller);
            log("service started: " + name);
            report();
        }
        // Android gives each start request a new startId; here the id is the count of services
        // started so far, so a service started twice gets the same id both times.
        controller.withIntent(intent).startCommand(0, services.size());
    }

    /** What ActivityManager reports: the app's one process, its task and its running services. */
    private void report() {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        // The process is reported in the foreground even when no activity is shown, where Android
        // would lower its importance.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            info.process = app.getPackageName();
            info.started = true;
            running.add(info);
        }
        shadowOf(manager).setServices(running);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = current != null ? current.controller.get().getComponentName()
                : new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        // The base activity is set to the top one, while Android reports the task's root activity
        // as its base.
        task.baseActivity = task.topActivity;
        task.numActivities = stack.size() + (current != null ? 1 : 0);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    private void showScreen() {
        Activity activity = activity();
        if (activity == null) {
            log("screen: (home)");
            return;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        String line = activity.getClass().getSimpleName() + " " + texts;
        shown.add(line);
        log("screen: " + line);
    }

    private void showDialogsAndToasts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            String line = "dialog " + dialog.getClass().getSimpleName() + " " + texts;
            shown.add(line);
            log("screen: " + line);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && toast.getView() != null) {
                List<String> texts = new ArrayList<>();
                collectTexts(toast.getView(), texts);
                text = String.valueOf(texts);
            }
            shown.add("toast " + text);
            log("toast: " + text);
        }
    }

    /** What drawing a frame does for scroll animations (a sliding drawer, for one): computeScroll on each view. */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) computeScroll(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private void log(String line) {
        if (print) System.out.println("HOST " + line);
    }

    /** Stops what runs: activities, then services. What the app posted before runs first, as Android's queue does. */
    public void stop() {
        shadowOf(Looper.getMainLooper()).idle();
        while (current != null) {
            current.controller.get().finish();
            finishCurrent();
        }
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
