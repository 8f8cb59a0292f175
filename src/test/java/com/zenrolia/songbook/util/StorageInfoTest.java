/*
 * Checks on the Robolectric app that StorageInfo gives one entry per external files folder, that
 * an entry matches only that folder itself, and that a path is described in words.
 */
package com.zenrolia.songbook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageInfoTest {

    @Test
    public void oneLocationPerExternalFilesDirNamedInWords() {
        Context ctx = RuntimeEnvironment.getApplication();
        StorageInfo[] infos = StorageInfo.storageInfos(ctx);
        File[] dirs = ctx.getExternalFilesDirs(null);
        assertEquals(dirs.length, infos.length);
        // A trailing slash still matches the folder, while its subfolder Folk does not.
        assertTrue(infos[0].matchesPath(new File(dirs[0].getPath() + "/")));
        assertFalse(infos[0].matchesPath(new File(dirs[0], "Folk")));
        String folk = StorageInfo.humanReadablePath(new File(dirs[0], "Folk"), ctx);
        // A path inside the first folder is described as "Internal storage: " plus the path below
        // the storage root.
        assertTrue(folk, folk.startsWith("Internal storage: Android/data/" + ctx.getPackageName()));
        assertTrue(folk, folk.endsWith("/Folk"));
        // The info text ends with the free space in parentheses.
        assertTrue(infos[0].info(ctx).endsWith(" free)"));
        // A path outside every storage location is returned unchanged.
        assertEquals("/elsewhere", StorageInfo.humanReadablePath(new File("/elsewhere"), ctx));
    }
}
