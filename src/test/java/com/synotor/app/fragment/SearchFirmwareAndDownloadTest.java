/*
 * Checks that the firmware download screen lists only the images the fake server offers for the
 * device type in its Intent, and that confirming one writes its bytes into the folder
 * File.getFolderPath names. A click on a list item opens a confirm dialog, its positive button
 * starts the download, and a success toast marks the end. The saved file, File.list and the row's
 * button label are then all expected to reflect the download.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.dorvolin.doormaster.R;
import com.synotor.app.upgradeutil.data.File;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import stubs.FakeServer;

public class SearchFirmwareAndDownloadTest extends AppTestBase {

    @Test
    public void firmwareOfferedForTheDeviceTypeIsDownloadedIntoSuotaFolder() throws Exception {
        FakeServer server = FakeServer.shared();
        server.reset();
        byte[] image = {0x70, 0x51, 1, 2, 3};
        server.addFirmware(1, "lock_v2.img", image);
        // The type 2 image exists only to be filtered out, leaving a single row for devType 1.
        server.addFirmware(2, "other_type.img", new byte[] {9});

        SearchFirmwareAndDownload activity = Robolectric.buildActivity(SearchFirmwareAndDownload.class,
                new Intent().putExtra("devType", 1)).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.firmware_list);
        // The adapter is set only after the server reply, so the test waits for it before counting
        // rows.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("lock_v2.img", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final java.io.File saved = new java.io.File(File.getFolderPath(), "lock_v2.img");
        final String success = activity.getString(R.string.operation_success);
        waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));

        // A byte-for-byte match shows the file holds exactly what the server served, with nothing
        // added or cut.
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        assertTrue(File.list().containsValue("lock_v2.img"));
        Button label = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.item_firmware_download);
        assertEquals(activity.getString(R.string.upgrade_downloaded_firmware), label.getText().toString());
    }
}
