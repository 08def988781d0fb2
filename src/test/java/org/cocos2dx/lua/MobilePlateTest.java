/*
 * Tests MobilePlate's static helpers against a freshly launched AppActivity. Each test sets up
 * device state through Robolectric shadows, preferences or a temporary APK file, then compares
 * MobilePlate's answer.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * MobilePlate's static calls, as Lua makes them, on a launched AppActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MobilePlateTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * 420dpi gives a density of 2.625, so the expected dp width is the pixel width divided by
     * 2.625 and truncated.
     */
    @Test
    @Config(qualifiers = "420dpi")
    public void deviceInfoAnswersFromTheDeviceAndManifest() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The permission and the shadowed device ID are what getIMEI is expected to report.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        assertEquals("a1b2c3", MobilePlate.getMachineID());
        // getOsVersion is expected to return ANDROID_ID too, not a version string.
        assertEquals("a1b2c3", MobilePlate.getOsVersion());
        assertEquals(Build.MODEL, MobilePlate.getMobileType());
        assertEquals(Build.BRAND, MobilePlate.getDeviceBrand());
        assertEquals("Android" + Build.VERSION.RELEASE, MobilePlate.getOS());
        assertEquals("356938035643809", MobilePlate.getIMEI());
        // The trailing "|" lets an empty string match as well as six uppercase hex pairs.
        assertTrue(MobilePlate.getMacAddr().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}|"));
        assertEquals("1.0", MobilePlate.getVersionName());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Pixel sizes are formatted as floats, for example "1080.0X1920.0".
        assertEquals((float) width + "X" + (float) activity.getResources().getDisplayMetrics().heightPixels, MobilePlate.getScreenRes());
        assertEquals((int) (width / activity.getResources().getDisplayMetrics().density), MobilePlate.getScreenSize("width"));
        // A key other than the ones MobilePlate knows gives 0.
        assertEquals(0, MobilePlate.getScreenSize("depth"));
    }

    @Test
    public void md5KeepsTheMiddleSixteenHexDigits() {
        // Expects the 16 hex digits from positions 8 to 23 of the 32-digit MD5 of "abc".
        assertEquals("3cd24fb0d6963f7d", MobilePlate.getMd5("abc"));
    }

    @Test
    public void clipboardIsWrittenFromTheGlThreadAndReadAfterFocus() throws Exception {
        // Writes from a non-main thread, as Lua does from the GL thread; join makes sure the write
        // has finished before the check.
        Thread glThread = new Thread(() -> MobilePlate.copyStrToShearPlate("invite code 42"));
        glThread.start();
        glThread.join();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Gaining focus refreshes the cached string that getStrFromShearPlate returns.
        activity.onWindowFocusChanged(true);
        assertEquals("invite code 42", MobilePlate.getStrFromShearPlate());
    }

    @Test
    public void channelComesFromTheApkAndFallsBackTo117() throws Exception {
        File apk = File.createTempFile("channel", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            // An empty entry is enough; the channel is read from the name after the prefix
            // "META-INF/cztchannel_", so "205" becomes 205.
            zip.putNextEntry(new ZipEntry("META-INF/cztchannel_205"));
        }
        // Points the APK path that ChannelUtil opens at the temporary file.
        activity.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals(205, MobilePlate.getDefaultChannelName());

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        }
        // With no channel entry, ChannelUtil returns "" and the expected fallback is 117.
        assertEquals(117, MobilePlate.getDefaultChannelName());
    }

    @Test
    public void savedValuesAreReadBack() {
        MobilePlate.saveAppSpreadInfo("spread=7");
        // commit writes synchronously, so getMasterID sees the value at once.
        activity.getSharedPreferences("openinstall", 0).edit().putString("openInstallData", "master-9").commit();

        assertEquals("spread=7", MobilePlate.getAppSpreadInfo());
        assertEquals("master-9", MobilePlate.getMasterID());
    }

    @Test
    public void vibrateRunsForTheGivenMilliseconds() {
        MobilePlate.vibrate(250.7f);
        // The float duration is expected to be truncated, so 250.7 gives 250 ms.
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void bitmapBecomesPngBytes() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        byte[] png = MobilePlate.bmpToByteArray(bitmap, true);

        // A PNG always starts with 0x89 followed by "PNG".
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // PNG is lossless, so the decoded pixel keeps the exact colour that was filled in.
        assertEquals(0xFF336699, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(1, 1));
        // Passing true is expected to recycle the source bitmap.
        assertTrue(bitmap.isRecycled());
    }
}
