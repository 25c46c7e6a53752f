package com.galvilio.strangers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvilio.strangers.activities.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the app's activities the way Android does, as one task. Started intents
 * become activities (the one below is paused, then stopped), finished ones are destroyed and the
 * one below resumes, CLEAR_TOP delivers to an instance already in the task, a bind to a declared
 * service hands over its binder. The main looper's clock moves with real time, so socket threads
 * and delayed work meet as on a device.
 */
public class AppDriver {

    public final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    public App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public LaunchActivity launch() {
        bindServices();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), LaunchActivity.class);
        start(intent);
        return (LaunchActivity) top();
    }

    /** As Android: a bind to a service the manifest declares hands over the binder that its onBind returns. */
    private void bindServices() {
        try {
            for (ServiceInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app(), info.name);
                Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** Runs the app until the check holds or the time is up; returns whether it held. */
    public boolean runUntil(long timeoutMs, Callable<Boolean> check) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        try {
            while (true) {
                step();
                if (check.call()) return true;
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(10);
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the app until an activity of this class is on top; fails otherwise. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntilTop(Class<T> type, long timeoutMs) {
        if (!runUntil(timeoutMs, () -> type.isInstance(top()))) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, was "
                    + describe(top()));
        }
        return (T) top();
    }

    /** Runs the app for this long. */
    public void run(long ms) {
        runUntil(ms, () -> false);
    }

    /** Moves the main looper's clock ahead, running what falls due. */
    public void skip(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        step();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = task.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = task.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == task.size() - 1;
                task.remove(i);
                if (wasTop) c.pause();
                if (wasTop && !task.isEmpty()) task.get(task.size() - 1).start().resume();
                c.stop().destroy();
            }
        }
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) return; // an outside app (browser, mail, store)
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < task.size(); i++) {
                if (type.isInstance(task.get(i).get())) {
                    ActivityController<? extends Activity> target = task.get(i);
                    List<ActivityController<? extends Activity>> above = new ArrayList<>(task.subList(i + 1, task.size()));
                    task.subList(i + 1, task.size()).clear();
                    // As Android: those above pause, the target comes back, then they stop
                    for (ActivityController<? extends Activity> c : above) c.pause();
                    if (!above.isEmpty()) target.start();
                    target.newIntent(intent).resume();
                    for (ActivityController<? extends Activity> c : above) c.stop().destroy();
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
        if (below != null && !below.get().isFinishing()) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        task.add(controller);
        controller.setup();
        if (below != null && !below.get().isFinishing()) below.stop();
        if (below != null && !below.get().isFinishing() && noHistory(below.get())) below.get().finish();
    }

    /** Whether the manifest gives the activity android:noHistory (finished once another covers it) */
    private static boolean noHistory(Activity activity) {
        try {
            return (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags
                    & ActivityInfo.FLAG_NO_HISTORY) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Ends the task: every activity is finished and destroyed, top first. */
    public void finishAll() {
        while (!task.isEmpty()) {
            ActivityController<? extends Activity> c = task.remove(task.size() - 1);
            c.get().finish();
            c.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        resetGlideTag();
        timber.log.Timber.uprootAll(); // App plants its tree anew in each test
    }

    /** Glide's ViewTarget keeps App's tag id in statics that outlive the test: clear them for the next App. */
    static void resetGlideTag() {
        try {
            for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
                java.lang.reflect.Field f = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, name.equals("tagId") ? null : Boolean.FALSE);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The activity's class and the texts that show on its screen. */
    public static String describe(Activity activity) {
        if (activity == null) return "no activity";
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(" | ").append(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
