package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageTableTest {

    @Test
    public void readsShareConfigFromAssets() throws Exception {
        PackageTable.init(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && PackageTable.getAppName(4) == null; i++) {
            Thread.sleep(50);
        }

        assertEquals(Arrays.asList("jp.naver.line.android"), PackageTable.getPackageSet("LINE"));
        assertEquals(Arrays.asList("com.facebook.katana"), PackageTable.getPackageSet(2));
        assertEquals("Facebook", PackageTable.getAppName(1));
        assertEquals("com.facebook.katana.ShareActivity", PackageTable.getClassName(1));
        assertNull(PackageTable.getClassName(2));
        assertTrue(PackageTable.shouldShowFloating(3));
        assertFalse(PackageTable.shouldShowFloating(1));

        assertNull(PackageTable.getPackageSet("unknown"));
        assertNull(PackageTable.getPackageSet(99));
        assertNull(PackageTable.getAppName(99));
        assertFalse(PackageTable.shouldShowFloating(99));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "share_compat_config.json").exists());
    }
}
