package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Toolbar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric: launches each launcher activity of the manifest as
 * Android would (one after the other, in one process) and prints what its screen shows, its title
 * and its track rows ("*" marks the current track). A screen whose class is not built is named as
 * such. Not a test; README tells how to run it:
 * mvn -B -q test-compile exec:java -Dexec.mainClass=com.Evnotro.LaguSaredonaKuburanBand.StartApp -Dexec.classpathScope=test
 */
public final class StartApp {

    private StartApp() {
    }

    public static void main(String[] args) {
        // Robolectric then instruments the Android classes at run time instead of loading
        // pre-instrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Running Screens through JUnit is what makes RobolectricTestRunner set up the Android
        // environment first.
        Result result = new JUnitCore().run(Screens.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric; JUnit is only the way into it. */
    @RunWith(RobolectricTestRunner.class)
    public static class Screens {

        @Test
        public void start() {
            AppHost host = new AppHost();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            boolean allStarted = true;
            for (ResolveInfo info : screens) {
                String name = info.activityInfo.name;
                // Drops the package; a name with no dot stays whole, since lastIndexOf gives -1.
                String shortName = name.substring(name.lastIndexOf('.') + 1);
                Class<? extends Activity> screenClass;
                try {
                    screenClass = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    // A missing class is only reported and does not count as a failure.
                    System.out.println(shortName + ": not built yet");
                    continue;
                }
                try {
                    ActivityController<? extends Activity> controller = host.launch(screenClass);
                    Activity screen = controller.get();
                    Toolbar toolbar = screen.findViewById(R.id.toolbar);
                    System.out.println(shortName + ": " + (toolbar != null ? toolbar.getTitle() : screen.getTitle()));
                    for (String row : AppHost.rows(screen)) System.out.println("    " + row);
                    // Screens share one process, so each is torn down before the next starts.
                    controller.pause().stop().destroy();
                    host.settle();
                } catch (RuntimeException e) {
                    allStarted = false;
                    System.out.println(shortName + ": could not start: " + e);
                    e.printStackTrace(System.out);
                }
            }
            // Makes the JUnit run fail, so main exits with 1.
            if (!allStarted) throw new AssertionError("Some screens could not start");
        }
    }
}
