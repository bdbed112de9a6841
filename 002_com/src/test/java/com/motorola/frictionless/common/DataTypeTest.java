/*
 * Checks how DataType lists and MigrateMode values travel in Intent extras, and how unknown names
 * or ordinals are handled. It then checks which migrate modes are offered on a device that has a
 * system package for Google's services. Both types are read back from the extras by name, so a
 * name with no matching constant maps to nothing instead of failing.
 */
package com.motorola.frictionless.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataTypeTest {

    @Test
    public void chosenDataTypesTravelInIntents() {
        Intent intent = new Intent();
        DataType.fillIntent(intent, Arrays.asList(DataType.SMS, DataType.PHOTO));
        assertEquals(Arrays.asList(DataType.SMS, DataType.PHOTO), DataType.fromIntent(intent));
        // Overwriting the extra with raw names shows that fromIntent drops a name with no matching
        // constant, here "BOGUS", and keeps the rest in order.
        intent.putExtra(DataType.EXTRA_STRARR_DATATYPES, new String[] {"BOGUS", "CALL_LOGS"});
        assertEquals(Arrays.asList(DataType.CALL_LOGS), DataType.fromIntent(intent));
        // With no extra at all, the result is an empty list, not null.
        assertEquals(0, DataType.fromIntent(new Intent()).size());
    }

    @Test
    public void migrateModeChoices() {
        Intent intent = new Intent();
        MigrateMode.fillIntent(intent, MigrateMode.FEATURE);
        assertEquals(MigrateMode.FEATURE, MigrateMode.fromIntent(intent));
        // An unknown mode name yields null instead of a mode.
        assertNull(MigrateMode.fromIntent(intent.putExtra(MigrateMode.EXTRA_STR_MIGRATE_MODE, "BOGUS")));
        assertEquals(MigrateMode.ANDROID, MigrateMode.toMode(MigrateMode.ANDROID.ordinal()));
        // An ordinal past the last constant also yields null.
        assertNull(MigrateMode.toMode(99));

        // iPhone stays out while iCloud migration is unsupported, even with Google services
        Context context = RuntimeEnvironment.getApplication();
        // A system-flagged package with this name is installed so that appropriateModes sees the
        // services present; the expected list still has no iPhone mode.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(gms);
        assertEquals(Arrays.asList(MigrateMode.NONE, MigrateMode.ANDROID, MigrateMode.FEATURE),
                MigrateMode.appropriateModes(context));
    }
}
