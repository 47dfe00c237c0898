/*
 * Drives the lock's card screens from end to end. setUp registers the user and device at
 * FakeServer, stores the same device in the phone's database, starts a FakeLock answering for it
 * and opens CardManageActivity2 on its serial number and MAC. Each test then clicks buttons and
 * follows started activities with next. It waits for the background work to show on the lock's
 * card list, in the server's pending cards, in an Excel file under DmUtil's folders, or in a
 * toast. Card numbers come from cards, so expected lists can be compared in order.
 */
package com.synotor.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvolin.doormaster.R;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.testutil.AppTestBase;
import com.synotor.utils.DmUtil;
import com.synotor.utils.ExcelUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import stubs.FakeLock;
import stubs.FakeServer;

/** The lock's cards through CardManageActivity2 and the screens it opens. */
public class CardManageActivity2Test extends AppTestBase {

	private static final String USER = "13800000001", SN = "0001a", MAC = "AA:BB:CC:DD:EE:01";
	private static final String KEY = "0123456789abcdef0123456789abcdef";
	private FakeServer server;
	private FakeLock lock;
	private CardManageActivity2 activity;

	@Before
	public void setUp() throws Exception {
		// The server is shared across tests, so reset clears whatever an earlier test left before
		// this one adds its user and device.
		server = FakeServer.shared();
		server.reset();
		server.addUser(USER, "secret", "Ann");
		server.addDevice(USER, SN, MAC, 1, "Front door", KEY);
		logInAtServer(USER, "secret");
		DeviceDom dev = new DeviceDom();
		dev.setUsername(USER);
		dev.setDevSn(SN);
		dev.setDevMac(MAC);
		dev.setDevType(1);
		dev.setDevName("Front door");
		// The stored key string begins with the same KEY the FakeLock is given below, followed by
		// the user and further fields, built the same way as in the other device tests.
		dev.setEkey(KEY + "13800000001" + "13900000002" + "0000000000" + "0" + "abc");
		new DeviceData(app()).saveDevice(dev);
		FakeLock.enableBluetooth(app());
		lock = new FakeLock(app(), "DM", SN, MAC, KEY).start();
		// Earlier exports are removed so the read-card test can expect exactly one file here;
		// listFiles gives null while the folder doesn't exist yet, and the loop condition covers
		// that.
		File[] old = new File(DmUtil.cardnoDataFileName).listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		// External storage is reported as mounted and the Excel root is given free blocks, because
		// the exports are written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(ExcelUtil.root, 100000, 100000, 100000);
		Intent intent = new Intent().putExtra(DeviceDom.DEVICE_SN, SN).putExtra(DeviceDom.DEVICE_MAC, MAC);
		// setup runs the activity through create, start and resume, so its views can be clicked as
		// soon as a test begins.
		activity = Robolectric.buildActivity(CardManageActivity2.class, intent).setup().get();
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each call follows exactly one
	 * launch; the class check fails the test early if the click opened a different screen.
	 */
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Consecutive decimal card numbers: cards(1000, 12) gives "1000" up to "1011".
	 */
	private static List<String> cards(int from, int count) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(String.valueOf(from + i));
		}
		return list;
	}

	@Test
	public void swipeAddModeTakesTheSwipedCardAndExitLeavesIt() throws Exception {
		assertEquals(View.GONE, activity.findViewById(R.id.bt_exit_swipe).getVisibility());
		activity.findViewById(R.id.bt_swipe_add).performClick();
		// Entering swipe-add mode happens off the main thread, so the test waits on the lock's
		// mode and then idles the looper so the exit button can be shown.
		waitFor(() -> lock.mode == FakeLock.MODE_SWIPE_ADD);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_exit_swipe).getVisibility());
		lock.swipeCard("305419896");
		// The swiped number must be the only card on the lock, added once.
		assertEquals(Arrays.asList("305419896"), lock.cards);

		activity.findViewById(R.id.bt_exit_swipe).performClick();
		// Leaving the mode is checked first by the exit button hiding again, then by the lock
		// being back in normal mode.
		waitFor(() -> activity.findViewById(R.id.bt_exit_swipe).getVisibility() == View.GONE);
		assertEquals(FakeLock.MODE_NORMAL, lock.mode);
	}

	@Test
	public void cardsReadFromTheLockLandInAnExcelFile() throws Exception {
		lock.cards.addAll(cards(1000, 12));
		activity.findViewById(R.id.bt_read_card).performClick();
		// The read first asks for confirmation in a dialog, and only its positive button starts
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String saved = app().getString(R.string.read_cardno_save_card_complete);
		waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

		File[] files = new File(DmUtil.cardnoDataFileName).listFiles();
		assertEquals(1, files.length);
		// The file name starts with the device name given in setUp, followed by an underscore.
		assertTrue(files[0].getName().startsWith("Front door_"));
		Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
		// Twelve cards give 13 rows, and row 12 holds the last card, 1011. So the first row is not
		// a card, and card i sits on row i + 1.
		assertEquals(13, sheet.getRows());
		assertEquals("1011", sheet.getCell(0, 12).getContents());
	}

	@Test
	public void openRecordsReadFromTheLockLandInAnExcelFile() throws Exception {
		FakeLock.Record r = new FakeLock.Record();
		r.type = 2;
		r.result = 0;
		r.date = "20240102030405";
		r.cardno = "1234567";
		r.identity = "";
		lock.records.add(r);
		// The screen is opened directly with "type" set to 1; with that value, the output lands in
		// the open-record folder checked below.
		Intent intent = new Intent().putExtra(DeviceDom.DEVICE_SN, SN).putExtra("type", 1);
		ReadCardExcelActivity read = Robolectric.buildActivity(ReadCardExcelActivity.class, intent).setup().get();
		read.findViewById(R.id.bt_serial_start).performClick();
		String saved = app().getString(R.string.read_cardno_save_card_complete);
		waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

		File[] files = new File(DmUtil.openRecordFileName).listFiles();
		// This folder is not cleared in setUp, so the test reads the last file that listFiles
		// returns.
		Sheet sheet = Workbook.getWorkbook(files[files.length - 1]).getSheet(0);
		assertEquals(app().getString(R.string.opendoor_record_swipe_open), sheet.getCell(1, 1).getContents());
		// The fourteen-digit stamp is expected back as year/month/day, then two spaces, then
		// hours:minutes:seconds. Column 1 holds the text for record type 2 and column 3 holds the
		// card number.
		assertEquals("2024/01/02  03:04:05", sheet.getCell(2, 1).getContents());
		assertEquals("1234567", sheet.getCell(3, 1).getContents());
	}

	@Test
	public void typedCardIsAddedAndAnEmptyOneRefused() throws Exception {
		activity.findViewById(R.id.bt_input_manager).performClick();
		InputManageCard input = next(activity, InputManageCard.class);
		// With nothing typed, the empty-number toast is read at once, without waiting.
		input.findViewById(R.id.bt_input_add).performClick();
		assertEquals(app().getString(R.string.empty_card_num), ShadowToast.getTextOfLatestToast());
		((EditText) input.findViewById(R.id.et_cardno)).setText("12a");
		// A letter in the number gets the error_card_num toast instead.
		input.findViewById(R.id.bt_input_add).performClick();
		assertEquals(app().getString(R.string.error_card_num), ShadowToast.getTextOfLatestToast());

		((EditText) input.findViewById(R.id.et_cardno)).setText("4294967295");
		// 4294967295 is 2^32 - 1, the largest value that fits in 32 unsigned bits; it is accepted
		// and reaches the lock unchanged.
		input.findViewById(R.id.bt_input_add).performClick();
		waitFor(() -> lock.cards.contains("4294967295"));
		// The success toast is read only after the lock holds the card and the main looper has
		// been idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void localExcelBatchEndsOnTheLock() throws Exception {
		// Seventy cards from 5000 are written below a header cell in row 0, so card i sits on row
		// i + 1.
		List<String> batch = cards(5000, 70);
		File dir = new File(DmUtil.cardnoDataFileName);
		dir.mkdirs();
		WritableWorkbook book = Workbook.createWorkbook(new File(dir, "cards.xls"));
		WritableSheet sheet = book.createSheet("cards", 0);
		sheet.addCell(new Label(0, 0, "Card number"));
		for (int i = 0; i < batch.size(); i++) {
			sheet.addCell(new Label(0, i + 1, batch.get(i)));
		}
		book.write();
		book.close();

		activity.findViewById(R.id.bt_serial_add_local).performClick();
		ReadCardExcelActivity files = next(activity, ReadCardExcelActivity.class);
		ListView list = (ListView) files.findViewById(R.id.list_card_view);
		// The sheet written above comes first in the file list, since setUp emptied the folder of
		// anything else.
		assertEquals("cards.xls", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		final SerialCardManageActivity serial = next(files, SerialCardManageActivity.class);
		final ListView cardList = (ListView) serial.findViewById(R.id.list_card_view);
		// The spreadsheet is parsed in the background; the list reaching 70 shows that the header
		// row is not counted as a card.
		waitFor(() -> cardList.getAdapter() != null && cardList.getAdapter().getCount() == 70);
		serial.findViewById(R.id.bt_serial_start).performClick();
		waitFor(() -> lock.cards.size() == 70);
		// The lock must hold the batch in the sheet's order.
		assertEquals(batch, lock.cards);
	}

	@Test
	public void serverBatchEndsOnTheLockAndLeavesTheServer() throws Exception {
		List<String> batch = cards(7000, 25);
		// Pending "add" cards on the server for this lock make up the batch that the serial-add
		// button fetches.
		server.addPendingCards(SN, "add", batch.toArray(new String[0]));
		activity.findViewById(R.id.bt_serial_add).performClick();
		// The fetch is asynchronous, so the test waits for the next screen to be started before
		// following it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		SerialCardManageActivity serial = next(activity, SerialCardManageActivity.class);
		serial.findViewById(R.id.bt_serial_start).performClick();
		// Success needs both the lock holding all 25 cards and the server having no pending adds
		// left for this lock.
		waitFor(() -> lock.cards.size() == 25 && server.pendingCards(SN, "add").isEmpty());
		assertEquals(batch, lock.cards);
	}

	@Test
	public void buttonsDoNothingWhenNoStoredDeviceMatches() throws Exception {
		// A crash on a background thread would not fail the test by itself, so the default handler
		// is replaced to record it, and the old one is restored in finally.
		final AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
		try {
			// "0009z" is stored neither at the server nor in the phone's database, so the screen
			// has no device to act on.
			Intent intent = new Intent().putExtra(DeviceDom.DEVICE_SN, "0009z").putExtra(DeviceDom.DEVICE_MAC, MAC);
			CardManageActivity2 other = Robolectric.buildActivity(CardManageActivity2.class, intent).setup().get();
			other.findViewById(R.id.bt_serial_add).performClick();
			other.findViewById(R.id.bt_serial_del).performClick();
			other.findViewById(R.id.bt_swipe_add).performClick();
			// The sleep gives background work started by the clicks time to run or fail before the
			// looper is idled and the crash slot is checked.
			Thread.sleep(500);
			idle();
			assertNull(crash.get());
			// Swipe-add was clicked, yet the lock started in setUp is still in normal mode.
			assertEquals(FakeLock.MODE_NORMAL, lock.mode);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void serverRefusingTheWrittenBatchIsReported() throws Exception {
		Bundle data = new Bundle();
		// The bundle hands SerialCardManageActivity a batch directly, so no fetch from the server
		// is involved.
		data.putString("last_time", "20240101000000001");
		data.putString("cmd_status", "add");
		data.putStringArrayList("cardData", new ArrayList<String>(cards(7000, 3)));
		data.putString("devSn", SN);
		SerialCardManageActivity serial = Robolectric.buildActivity(SerialCardManageActivity.class,
				new Intent().putExtra("data", data)).setup().get();
		// the session has ended at the server, so it refuses to mark the written batch
		app().setClientId("ended");
		serial.findViewById(R.id.bt_serial_start).performClick();
		waitForToast(R.string.server_error);
		// The lock still takes all three cards, and only the server's refusal is reported.
		assertEquals(cards(7000, 3), lock.cards);
		// After the failure, the start button can be clicked again and the latest dialog is
		// closed.
		assertTrue(serial.findViewById(R.id.bt_serial_start).isClickable());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void missingSpreadsheetIsReported() throws Exception {
		// "gone.xls" is never written, so reading it fails and the read-error toast is shown.
		Intent intent = new Intent().putExtra("FileName", "gone.xls").putExtra(DeviceDom.DEVICE_SN, SN).putExtra("statu", "add");
		Robolectric.buildActivity(SerialCardManageActivity.class, intent).setup();
		waitForToast(R.string.read_cardno_read_card_error);
	}
}
