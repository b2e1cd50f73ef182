package hu.zallemex.ttorrent.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Checks that the Transdroid Search app, which serves the sites and the results, is installed, and
 * offers to install it when it is not.
 */
public class TransdroidSearchInstaller {

    private static final String PACKAGE_NAME = "org.transdroid.search";

    public static boolean checkInstalledTransdroidVersion(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The install button opens the app's store page. A missing store app is only logged.
     */
    public static void showTransdroidSearchNotInstalled(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.transdroid_search_not_installed_title)
                .setMessage(R.string.transdroid_search_not_installed_message)
                .setPositiveButton(R.string.dialog_button_install, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)));
                    } catch (ActivityNotFoundException ex) {
                        Log.e("TransdroidSearchInstaller", ex.toString());
                    }
                })
                .setNegativeButton(R.string.dialog_button_close, null).show();
    }
}
