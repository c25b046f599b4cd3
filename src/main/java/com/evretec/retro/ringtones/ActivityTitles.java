package com.evretec.retro.ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the screen at that index of activity_000_classes, or the app's name when the
     * index names none.
     */
    static String getTitle(Context context, int index) {
        // Entries of activity_000_classes are class names relative to the package; index picks one
        // of them.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();
            try {
                // The full class name is the package name, a dot and the entry, matching how the
                // manifest declares screens of this package.
                return packageManager.getActivityInfo(new ComponentName(packageName,
                        packageName + "." + classes[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's name.
            }
        }
        // Reached for an index outside the array and for an entry no declared activity matches.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
