package com.WelroDor.SLetterWallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here, Robolectric, the way Android does: the manifest's launcher
 * activity. Waits for the config fetch and prints what the screen then shows. Not a test: it is
 * left out of the default run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo;
        System.out.println("Launching " + info.name + " from the manifest");
        Class<? extends Activity> launcher = Class.forName(info.name).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, main).setup();

        long end = System.currentTimeMillis() + 15000;
        while (ShadowToast.getTextOfLatestToast() == null && ShadowDialog.getLatestDialog() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        } else {
            System.out.println("Config shown: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
