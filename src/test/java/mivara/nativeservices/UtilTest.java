/*
 * Checks Util's file and sharing helpers against a DeepLinkActivity built for each test. They
 * cover saving bytes as a PNG under the public Pictures folder, writing and reading files,
 * checking for installed packages, and sharing an image through a chooser. Shared images arrive as
 * content URIs whose authority is the package name, so each share is checked by reading the stream
 * back through the ContentResolver. Util returns strings: empty on success, otherwise an error
 * text or the caller's fallback.
 */
package mivara.nativeservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Built with no intent. JUnit makes a new test object for every test method, so each test gets
     * its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(DeepLinkActivity.class).setup().get();

    /** FileProvider caches its roots per authority, and each test gets a new files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field, so it is reached by reflection and emptied before
        // every test. Otherwise a later test's URIs could resolve against an earlier test's files
        // folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static File pictures(String folder) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Checks the chooser that a share started and returns the intent that it wraps. */
    private Intent sharedIntent(String title, String text) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName(), stream.getAuthority());
        // Reading through the ContentResolver shows that the URI resolves, via FileProvider, to
        // exactly the bytes that were shared.
        assertArrayEquals(PNG, Util.readFileContent(activity.getContentResolver().openInputStream(stream)));
        return share;
    }

    @Test
    public void savesTheImageAsANewPngUnderPictures() throws Exception {
        assertEquals("", Util.SaveImageToExternalFolder("Shots", PNG));

        File[] saved = pictures("Shots").listFiles();
        assertEquals(1, saved.length);
        // 36 characters of hex digits and dashes is the text form of a UUID, so each save gets a
        // fresh name.
        assertTrue(saved[0].getName().matches("[0-9a-f-]{36}\\.png"));
        assertArrayEquals(PNG, Util.readFileContent(saved[0].getPath()));
    }

    @Test
    public void saveReportsAFolderThatCantBeMadeAndAFailedWrite() throws Exception {
        pictures("").mkdirs();
        // A plain file named Blocked inside Pictures means Blocked cannot act as a folder. So
        // Blocked/Shots can't be created, and a new file can't be written into Blocked.
        Util.writeFile(pictures("Blocked"), PNG);

        assertEquals("CREATE DIRECTORY ERROR: Blocked/Shots", Util.SaveImageToExternalFolder("Blocked/Shots", PNG));
        // The write failure returns a message naming the path; only its mention of Blocked is
        // checked.
        assertTrue(Util.SaveImageToExternalFolder("Blocked", PNG).contains("Blocked"));
    }

    @Test
    public void sharesTheImageThroughAChooser() throws Exception {
        assertEquals("", Util.ShareImage(activity, "Share", "My score", PNG));

        // A general share sets no target package.
        assertNull(sharedIntent("Share", "My score").getPackage());
    }

    @Test
    public void sharesToAnAppOnlyWhenItIsInstalled() throws Exception {
        assertEquals("missing", Util.ShareImageToApp(activity, "com.other.app", "Share", "My score", "missing", PNG));
        assertFalse(new File(activity.getFilesDir(), "ShareImage.png").exists());
        // A missing package returns the fallback before anything is written or started: no
        // ShareImage.png in the files folder and no activity queued.
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("com.other.app");
        assertEquals("", Util.ShareImageToApp(activity, "com.other.app", "Share", "My score", "missing", PNG));
        assertEquals("com.other.app", sharedIntent("Share", "My score").getPackage());
    }

    @Test
    public void tellsWhetherAPackageIsInstalled() {
        assertFalse(Util.isPackageExisted(activity, "com.other.app"));
        install("com.other.app");
        assertTrue(Util.isPackageExisted(activity, "com.other.app"));
    }

    @Test
    public void writeReplacesTheContentAndReadGoesPastOneBuffer() throws Exception {
        File file = new File(activity.getCacheDir(), "data.bin");
        // 5000 bytes with a non-zero last byte: a read that stopped after one buffer or dropped
        // the tail would fail the comparison.
        byte[] big = new byte[5000];
        big[4999] = 7;
        Util.writeFile(file.getPath(), big);
        assertArrayEquals(big, Util.readFileContent(file.getPath()));

        // Rewriting with the 7-byte array and reading back exactly 7 bytes shows the old 5000
        // bytes were replaced, not partly overwritten.
        Util.writeFile(file, PNG);
        assertArrayEquals(PNG, Util.readFileContent(file.getPath()));
    }
}
