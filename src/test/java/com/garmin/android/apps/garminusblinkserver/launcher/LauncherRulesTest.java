/*
 * Tests two launcher rules without an activity: LauncherConfig's saved page sequence and
 * free-index search, and the app list AppUtils blocks. The page sequence is created with five
 * pages on first read and stored in CAR_MODE_PREF. The block list is built from the package
 * manager as set up in the test.
 */
package com.garmin.android.apps.garminusblinkserver.launcher;

import static com.garmin.android.apps.garminusblinkserver.LinkTestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.garmin.android.apps.garminusblinkserver.LinkTestHost;
import com.garmin.android.apps.garminusblinkserver.device.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {

    @Before
    public void setUp() throws Exception {
        LinkTestHost.resetAppState();
    }

    @Test
    public void pageSequenceIsCreatedOnceAndFreeIndexFillsTheFirstGap() {
        LauncherConfig config = LauncherConfig.getInstance();
        // The first read creates the default five pages and writes them under
        // "current_pager_sequence".
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), config.getPageSequence());
        assertTrue(app().getSharedPreferences("CAR_MODE_PREF", 0).contains("current_pager_sequence"));

        config.savePageSequence(Arrays.asList("0", "1", "3"));
        assertEquals(Arrays.asList("0", "1", "3"), config.getPageSequence());
        // The search looks for the first missing index: in [0, 1, 3] that is 2.
        assertEquals(2, config.findFreePageIndex());

        config.savePageSequence(new ArrayList<>());
        // An empty sequence gives -1, not 0.
        assertEquals(-1, config.findFreePageIndex());
    }

    @Test
    public void blockListHoldsOtherCarAndHomeLaunchersAndSystemPhoneAppsOnce() {
        PackageInfo systemDialer = new PackageInfo();
        systemDialer.packageName = "com.example.dialer";
        systemDialer.applicationInfo = new ApplicationInfo();
        systemDialer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // FLAG_SYSTEM on the installed package is what puts this dialer on the list; the user
        // dialer has no such PackageInfo.
        shadowOf(app().getPackageManager()).installPackage(systemDialer);
        LinkTestHost.installActivity("com.example.car/.Main", Intent.ACTION_MAIN, Intent.CATEGORY_CAR_DOCK,
                Intent.CATEGORY_CAR_MODE);
        // The same package is also a home launcher, but the expected list holds it only once.
        LinkTestHost.installActivity("com.example.car/.Main", Intent.ACTION_MAIN, Intent.CATEGORY_HOME,
                Intent.CATEGORY_MONKEY);
        LinkTestHost.installActivity("com.example.home/.Main", Intent.ACTION_MAIN, Intent.CATEGORY_HOME,
                Intent.CATEGORY_MONKEY);
        LinkTestHost.installActivity("com.example.dialer/.Main", Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT);
        LinkTestHost.installActivity("com.example.userdialer/.Main", Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT);

        List<?> blocked = AppUtils.getBlockAppList(false);
        // The expected order is the car launcher, then the home launcher, then the system dialer;
        // the user dialer is absent.
        assertEquals(Arrays.asList("com.example.car", "com.example.home", "com.example.dialer"),
                blocked.stream().map(r -> ((ResolveInfo) r).activityInfo.packageName).collect(Collectors.toList()));
    }
}
