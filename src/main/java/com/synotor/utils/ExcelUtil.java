/*
 * Exports data to .xls spreadsheets with the jxl library on a background thread and reports the
 * outcome on the main thread. Each public export first checks that external storage is mounted and
 * has at least 1,000,000 free bytes. If it fails that check, it shows a toast, dismisses the
 * caller's dialog and returns. Otherwise it stores the calling activity in a shared static field
 * and starts a thread that writes a bold blue header row and one row per item, then posts a
 * success or error message to the main-looper handler. The handler shows the toast and dismisses
 * the progress dialog of whichever activity was stored last, unless clearContext has emptied the
 * field.
 */
package com.synotor.utils;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.dorvolin.doormaster.R;
import com.synotor.app.MyApplication;
import com.synotor.app.fragment.CardManageActivity2;
import com.synotor.app.fragment.ReadCardExcelActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelUtil {

    /**
     * Activity whose dialog the handler dismisses. Both exports share it, so a later call replaces
     * an earlier one. After clearContext it is null and no dialog is dismissed.
     */
    private static Activity mContext;
    /**
     * Message codes posted from the export threads; a message with any other code leaves the toast
     * text empty.
     */
    private static final int Success = 10;
    private static final int writeError = -1;
    /**
     * Bound to the main looper, so the toast and dialog calls run on the UI thread even though the
     * messages are sent from worker threads.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String toastContent = "";
            switch (msg.what) {
                case Success:
                    toastContent = MyApplication.getInstance().getResources().getString(
                            R.string.read_cardno_save_card_complete);
                    break;
                case writeError:
                    // The error message carries its full text in obj, already built on the worker
                    // thread.
                    toastContent = (String) msg.obj;
                    break;
                default:
                    break;
            }
            ToastUtil.showToast(MyApplication.getInstance(), toastContent);
            if (mContext instanceof CardManageActivity2) {
                ((CardManageActivity2) mContext).dismissDialog();
            } else if (mContext instanceof ReadCardExcelActivity) {
                ((ReadCardExcelActivity) mContext).dismissDialog();
            }
        };
    };

    /**
     * Exports card numbers into one column under a single header cell, and returns at once while
     * the write goes on in the background. Row 0 holds the header and card i goes to row i + 1, so
     * an empty list gives a file with only the header.
     */
    public static void writeCardExcel(CardManageActivity2 context, final ArrayList<String> cardnumbers, final String fileName) throws Exception {
        // Runs on the calling thread, comparing the free bytes from getAvailableStorage with
        // 1000000. On failure no thread starts and mContext keeps its previous value.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                || getAvailableStorage() < 1000000) {
            ToastUtil.showToast(MyApplication.getInstance(), R.string.sdcard_not_available);
            context.dismissDialog();
            return;
        }
        // Set before the thread starts so the handler already has the activity when the result
        // message arrives.
        mContext = context;
        Thread saveThread = (new Thread(new Runnable() {
            public void run() {
                OutputStream os = null;
                File file = null;
                try {
                    String[] title = {MyApplication.getInstance().getResources().getString(R.string.read_cardno_cardno)};
                    File fileDir = new File(DmUtil.cardnoDataFileName);
                    // The file is assigned before the stream is opened, so whenever os is non-null
                    // in the catch block, discard also has the file to delete.
                    file = new File(fileDir, fileName + ".xls");
                    // mkdirs must run before the stream opens the file, because the file sits
                    // inside this directory.
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    os = new FileOutputStream(file);
                    WritableWorkbook wwb = Workbook.createWorkbook(os);
                    WritableSheet sheet = wwb.createSheet(MyApplication.getInstance().getResources().getString(R.string.read_cardno_cardno), 0);

                    Label label;
                    for (int i = 0; i < title.length; i++) {
                        label = new Label(i, 0, title[i], getHeader());
                        sheet.addCell(label);
                    }

                    for (int i = 0; i < cardnumbers.size(); i++) {
                        // Data cells use the default format; only header cells get the getHeader
                        // format.
                        Label cardnumber = new Label(0, i + 1, cardnumbers.get(i));
                        sheet.addCell(cardnumber);
                    }

                    // write emits the workbook to the stream and must come before close. The
                    // success message is sent only after the stream is closed as well.
                    wwb.write();
                    wwb.close();
                    os.close();
                    handler.sendEmptyMessage(Success);
                } catch (Exception e) {
                    // Any failure in the block is shown as the save-error text, a colon and the
                    // exception's message. A workbook never closes the stream it was given, so
                    // the stream is closed here and the unfinished file removed.
                    discard(os, file);
                    Message message = handler.obtainMessage();
                    message.what = writeError;
                    message.obj = MyApplication.getInstance().getResources().getString(
                            R.string.read_cardno_save_error)
                            + ":" + e.getLocalizedMessage();
                    handler.sendMessage(message);
                    Log.e("exceltest", e.getLocalizedMessage());
                }
            }
        }));
        saveThread.start();
    }

    /**
     * Exports open-door records as seven columns: serial, type, date, card number, identity,
     * password and result. Each map must hold the keys type, result, date, serialNumber, cardno,
     * userIdentity and password. A missing key gives a null whose toString throws, and that, like
     * any parse error, ends the whole export through the catch block, which deletes the partly
     * written file.
     */
    public static void writeRecordExcel(ReadCardExcelActivity context, final ArrayList<Map> records, final String fileName) throws Exception {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                || getAvailableStorage() < 1000000) {
            ToastUtil.showToast(MyApplication.getInstance(), R.string.sdcard_not_available);
            context.dismissDialog();
            return;
        }
        mContext = context;
        Thread saveThread = (new Thread(new Runnable() {
            public void run() {
                OutputStream os = null;
                File file = null;
                try {
                    String[] title = {DmUtil.getString(R.string.opendoor_record_seri),
                            DmUtil.getString(R.string.opendoor_record_type),
                            DmUtil.getString(R.string.opendoor_record_date),
                            DmUtil.getString(R.string.opendoor_record_cardno),
                            DmUtil.getString(R.string.opendoor_record_identity),
                            DmUtil.getString(R.string.opendoor_record_pwd),
                            DmUtil.getString(R.string.opendoor_record_result)};
                    // Records go to a different directory from the card export, given by
                    // DmUtil.openRecordFileName.
                    File fileDir = new File(DmUtil.openRecordFileName);
                    file = new File(fileDir, fileName + ".xls");
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    os = new FileOutputStream(file);
                    WritableWorkbook wwb = Workbook.createWorkbook(os);
                    WritableSheet sheet = wwb.createSheet(MyApplication.getInstance().getResources().getString(
                            R.string.opendoor_record), 0);

                    Label label;
                    for (int i = 0; i < title.length; i++) {
                        label = new Label(i, 0, title[i], getHeader());
                        sheet.addCell(label);
                    }

                    for (int i = 0; i < records.size(); i++) {
                        Map record = records.get(i);
                        // Type codes 1 to 7 each map to a label, and any other number leaves the
                        // type cell empty. A non-numeric value throws NumberFormatException and
                        // fails the export.
                        int type = Integer.parseInt(record.get("type").toString());
                        String typeStr = "";
                        switch (type) {
                            case 1:
                                typeStr = DmUtil.getString(R.string.opendoor_record_ble_open);
                                break;
                            case 2:
                                typeStr = DmUtil.getString(R.string.opendoor_record_swipe_open);
                                break;
                            case 3:
                                typeStr = DmUtil.getString(R.string.opendoor_record_pwd_open);
                                break;
                            case 4:
                                typeStr = DmUtil.getString(R.string.opendoor_record_remote_open);
                                break;
                            case 5:
                                typeStr = DmUtil.getString(R.string.opendoor_record_touch_open);
                                break;
                            case 6:
                                typeStr = DmUtil.getString(R.string.opendoor_record_fingerprint);
                                break;
                            case 7:
                                typeStr = DmUtil.getString(R.string.opendoor_record_qrcode);
                                break;
                            default:
                                break;
                        }
                        // Only result 0 counts as success; every other value, negative ones
                        // included, is written as failed.
                        int ret = Integer.parseInt(record.get("result").toString());
                        String resultStr;
                        if (ret == 0) {
                            resultStr = DmUtil.getString(R.string.operation_success);
                        } else {
                            resultStr = DmUtil.getString(R.string.operation_failed);
                        }
                        // yyyyMMddHHmmss -> yyyy/MM/dd  HH:mm:ss
                        String dateStr = record.get("date").toString();
                        // Needs at least 14 characters, since it takes pieces 0-4, 4-6, 6-8, 8-10,
                        // 10-12 and 12-14. A shorter string throws StringIndexOutOfBoundsException
                        // and fails the whole export.
                        String date = dateStr.substring(0, 4) + "/" + dateStr.substring(4, 6)
                                + "/" + dateStr.substring(6, 8) + "  "
                                + dateStr.substring(8, 10) + ":" + dateStr.substring(10, 12)
                                + ":" + dateStr.substring(12, 14);
                        // Record i fills row i + 1 across columns 0 to 6, in the same order as the
                        // title array.
                        Label seri = new Label(0, i + 1, record.get("serialNumber").toString());
                        Label typeLabel = new Label(1, i + 1, typeStr);
                        Label dateLabel = new Label(2, i + 1, date);
                        Label cardno = new Label(3, i + 1, record.get("cardno").toString());
                        Label identity = new Label(4, i + 1, record.get("userIdentity").toString());
                        Label password = new Label(5, i + 1, record.get("password").toString());
                        Label result = new Label(6, i + 1, resultStr);
                        sheet.addCell(seri);
                        sheet.addCell(typeLabel);
                        sheet.addCell(dateLabel);
                        sheet.addCell(cardno);
                        sheet.addCell(identity);
                        sheet.addCell(password);
                        sheet.addCell(result);

                    }

                    wwb.write();
                    wwb.close();
                    os.close();
                    handler.sendEmptyMessage(Success);
                } catch (Exception e) {
                    discard(os, file);
                    Message message = handler.obtainMessage();
                    message.what = writeError;
                    message.obj = MyApplication.getInstance().getResources().getString(
                            R.string.read_cardno_save_error)
                            + ":" + e.getLocalizedMessage();
                    handler.sendMessage(message);
                    Log.e("exceltest", e.getLocalizedMessage());
                }
            }
        }));
        saveThread.start();
    }

    /**
     * Closes the stream of a failed export and removes its unfinished file.
     */
    private static void discard(OutputStream os, File file) {
        // Skipped when the stream was never opened; in that case FileOutputStream threw before a
        // file was created for this export. A failure to close is only printed, and the file is
        // still deleted.
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file.delete();
        }
    }

    /**
     * Lets an activity detach, so a later result only shows the toast and dismisses no dialog.
     */
    public static void clearContext() {
        mContext = null;
    }

    /**
     * Builds a new header format on each call: bold 10-point Times in blue, centred horizontally
     * and vertically. A WriteException from a setter is printed, and the format is returned with
     * whatever settings were applied.
     */
    public static WritableCellFormat getHeader() {
        WritableFont font = new WritableFont(WritableFont.TIMES, 10, WritableFont.BOLD);

        try {
            font.setColour(Colour.BLUE);
        } catch (WriteException e) {
            e.printStackTrace();
        }

        WritableCellFormat format = new WritableCellFormat(font);

        try {
            format.setAlignment(Alignment.CENTRE);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);
        } catch (WriteException e) {
            e.printStackTrace();
        }
        return format;
    }

    /**
     * Path of the external storage root, read once when the class loads; getAvailableStorage
     * measures free space there.
     */
    public static String root = Environment.getExternalStorageDirectory().getPath();

    private static long getAvailableStorage() {

        StatFs statFs = new StatFs(root);
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Both factors are held as long, so the product is computed in long arithmetic; the result
        // is free space in bytes.
        return blockSize * availableBlocks;
    }
}
