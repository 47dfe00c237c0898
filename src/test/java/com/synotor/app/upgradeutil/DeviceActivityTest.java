/*
 * Runs a firmware upgrade end to end against a simulated lock with an upgrade service. connectWith
 * starts the lock, stores a matching device, writes the image into the firmware folder, picks it
 * in FirmwareFile and opens the resulting DeviceActivity, connecting it before returning. The
 * tests then send the image and check what the lock received, the toasts and the progress bar, and
 * for a good image the version the lock later reports.
 */
package com.synotor.app.upgradeutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.FirmwareFile;
import com.synotor.app.upgradeutil.data.File;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.zip.CRC32;

import stubs.FakeLock;
import stubs.FakeLockSuota;

public class DeviceActivityTest extends AppTestBase {

    static final String KEY = "0123456789abcdef0123456789abcdef";
    static final String SN = "0001A";
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /** A firmware image as the lock accepts it: 64-byte header (size, CRC32, version) and code. */
    static byte[] image(int codeSize, String version) {
        // Seed 7 gives the same code bytes on every run, so a failure can be reproduced.
        byte[] code = new byte[codeSize];
        new Random(7).nextBytes(code);
        CRC32 crc = new CRC32();
        crc.update(code);
        // Little-endian layout: four fixed leading bytes at offsets 0 to 3, the code size at 4,
        // the CRC32 of the code at 8 and the version text from 12, with the rest up to byte 64
        // left zero; the code starts at 64, so 1000 bytes of code give a 1064-byte array.
        ByteBuffer b = ByteBuffer.allocate(64 + codeSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x70).put((byte) 0x51).put((byte) 0xAA).put((byte) 1);
        b.putInt(codeSize).putInt((int) crc.getValue()).put(version.getBytes());
        b.position(64);
        b.put(code);
        return b.array();
    }

    /**
     * Records the image and version the lock accepted; getFirmwareVersion stays null until an
     * upgrade is applied.
     */
    FakeLockSuota suota = new FakeLockSuota();
    DeviceDom dom = new DeviceDom();

    /** The lock with the upgrade service, its stored device, the image in the Suota folder, and
     *  DeviceActivity opened from FirmwareFile and connected. */
    DeviceActivity connectWith(byte[] image) throws Exception {
        Context ctx = app();
        FakeLock.enableBluetooth(ctx);
        // Same serial, MAC and key as the stored device, so the lock accepts the app's connection.
        new FakeLock(ctx, "DM", SN, MAC, KEY).withSuota(suota).start();
        app().setUserName("13800000001");
        dom.setUsername("13800000001");
        dom.setDevSn(SN);
        dom.setDevMac(MAC);
        dom.setDevName("Front door");
        dom.setDevType(1);
        dom.setPrivilege(1);
        dom.setEkey(KEY + "13800000001" + "13900000002" + "0000000000" + "0" + "abc");
        new DeviceData(ctx).saveDevice(dom);
        // The folder may not exist yet; FirmwareFile lists the files found there.
        new java.io.File(File.getFolderPath()).mkdirs();
        FileOutputStream out = new FileOutputStream(File.getFolderPath() + "/lock_v772.img");
        out.write(image);
        out.close();

        Intent start = new Intent().putExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN", dom.getDevSn())
                .putExtra("com.synotor.app.domain.DeviceDom.DEVICE_MAC", MAC);
        FirmwareFile files = Robolectric.buildActivity(FirmwareFile.class, start).setup().get();
        ListView list = (ListView) files.findViewById(R.id.file_list);
        // The image written above must be the first file listed.
        assertEquals("lock_v772.img", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The Intent FirmwareFile started is reused to build DeviceActivity, so the test follows
        // the app's own path between the two screens.
        Intent next = shadowOf(files).getNextStartedActivity();

        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An activity still open after setup shows it accepted the extras it was started with.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.connectToDeviceButton).performClick();
        final String connected = activity.getString(R.string.upgrade_connect_success);
        waitFor(() -> connected.equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    @Test
    public void imageChosenInFirmwareFileEndsInTheLockWithSuccessShown() throws Exception {
        // 1000 bytes of code: 1065 bytes with header and checksum, so 4 blocks of 240 and one of 105
        byte[] image = image(1000, "772");
        DeviceActivity activity = connectWith(image);
        activity.findViewById(R.id.sendToDeviceButton).performClick();
        // The lock sets its version only after taking the whole image, so this waits for the end
        // of the transfer.
        waitFor(() -> suota.getFirmwareVersion() != null);

        assertArrayEquals(image, suota.getImage());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.upgrade_success)));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertFalse(activity.isFinishing());

        final Bundle[] config = new Bundle[1];
        // Asks the lock for its configuration through the SDK; the reported version is expected to
        // be 772, matching the version text in the image header.
        LibDevModel.getDeviceConfig(app(), DeviceDom.getLibDev(dom), new LibInterface.ManagerCallback() {
            public void setResult(int ret, Bundle data) {
                config[0] = data;
            }
        });
        waitFor(() -> config[0] != null);
        assertEquals(772, config[0].getInt("com.synotor.sdk.ConstantsUtils.DEV_VERSION"));
    }

    @Test
    public void imageFailingItsChecksumIsRefusedAndTheErrorShown() throws Exception {
        byte[] image = image(300, "772");
        // Flipping the low bit of byte 100, which lies in the code after the 64-byte header, keeps
        // the size right but breaks the CRC32, so the lock refuses the image.
        image[100] ^= 1;
        final DeviceActivity activity = connectWith(image);
        activity.findViewById(R.id.sendToDeviceButton).performClick();
        final String refused = activity.getString(R.string.operation_failed) + " (0x4)";
        waitFor(() -> ShadowToast.showedToast(refused));

        // No version is recorded, so the refused image was never applied.
        assertEquals(null, suota.getFirmwareVersion());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.upgrade_success)));
        assertFalse(activity.isFinishing());
    }
}
