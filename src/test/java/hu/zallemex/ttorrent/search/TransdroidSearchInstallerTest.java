/*
 * Checks the screen's handling of a missing search app. With the package absent, starting the
 * screen shows the not-installed dialog. That dialog's install button opens the store page for
 * org.transdroid.search, and choosing settings shows a new copy of the dialog. With the package
 * present, no dialog appears.
 */
package hu.zallemex.ttorrent.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransdroidSearchInstallerTest {

    @Test
    public void startWithoutTransdroidSearchOffersToInstallIt() {
        // No package is installed here, so the app counts as missing.
        final TransdroidSearchActivity activity = Robolectric.buildActivity(TransdroidSearchActivity.class).setup().get();

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.transdroid_search_not_installed_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted click work before the recorded start is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=org.transdroid.search", intent.getDataString());

        // Settings shows a second dialog instance instead of opening the app.
        shadowOf(activity).clickMenuItem(R.id.search_menu_settings);
        assertEquals(activity.getString(R.string.transdroid_search_not_installed_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithTransdroidSearchShowsNoDialog() {
        final PackageInfo info = new PackageInfo();
        info.packageName = "org.transdroid.search";
        // installPackage makes getPackageInfo succeed for that name, so the installed check
        // passes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.buildActivity(TransdroidSearchActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
