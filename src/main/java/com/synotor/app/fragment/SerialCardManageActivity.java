/*
 * Pushes a list of card numbers to a door device in batches of 59 and shows progress in a list, a
 * bar and a counter. The list comes either from an intent bundle or from the first column of a
 * local .xls sheet, which is read on a worker thread. Each batch goes through syncData to the
 * device library. Its callback posts NEXT_DATA with the next start index to mHandler, and
 * handleMessage on the main thread slices off the following batch until the index reaches the list
 * size. For bundle data, the end of a pass reports to the server and fetches a fresh card list. If
 * a list comes back, it replaces mCardData and another pass runs, so the cycle stops only when the
 * server returns no list or fails.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.doormaster.R;
import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.services.RequestTool;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.DmUtil;
import com.synotor.utils.MyLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerialCardManageActivity extends Activity implements Handler.Callback {
    private static final int UPDATE_ERROR = 1;      // 更新失败标示
    private static final int NEXT_DATA = 0;         // 下一批数据标示
    private static final int SYNC_DATA_NULL = 2;    // 空数据反馈
    private static final int SYNC_DATA_CHECK = 3;   // 数据终检
    private static final int SYNC_DATA_UPDATE = 4;  // 数据更新
    private static final int Success = 10;         //从本地加载列表

    private ListView mListView = null;
    private DeviceDom mDevice = null;

    /**
     * mLastTime and mCmdStatus are sent back to the server by getUpdate. mCmdStatus "add" makes
     * syncData write cards, and any other value makes it delete them.
     */
    private String mLastTime = null;
    private String mCmdStatus = null;
    private String mDevSn = null;

    private Button mBtSerialStart = null;
    private TextView mProBarInfo = null;
    private ProgressBar mProgressBar = null;
    /**
     * Touched by several threads: the xls reader and reqServer replace it off the main thread,
     * while handleMessage slices it into batches on the main thread.
     */
    private ArrayList<String> mCardData = null;
    ProgressDialog dialog;

    // 直接读取本地EXCEL卡号，而不下载
    private boolean useLocalCardno = false;
    private static String filesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DoorMasterCardnoData";

    // 处理失败操作次数
    private static int reconnect_count = 0;

    /**
     * Built while the activity is created, so it belongs to the main looper, and device callbacks
     * posted from any thread reach handleMessage on the main thread.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Start index of the batch in flight. A local sync resumes from here when the button is
     * pressed again after an error.
     */
    private int curIndex = 0;

    // 本地卡号读取完成后在主线程刷新列表
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissDialog();
            // A failed sheet read leaves an empty list, so the list view and progress bar are then
            // left unset.
            if (msg.what == Success && mCardData != null && mCardData.size() > 0) {
                setAdapter(mCardData);
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_serial_manager);
        initTileView();
        initView();

    }


    /**
     * 初始化标题栏
     */
    private void initTileView()
    {
        ImageButton btBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
        TextView tvTitle = (TextView) findViewById(R.id.ib_frag_title);
        ImageButton btFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);

        tvTitle.setText(R.string.card_manage_batch_manage);
        btBack.setVisibility(View.VISIBLE);
        btFind.setVisibility(View.INVISIBLE);

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

    }

    // 子项信息及各View对象初始化
    private void initView() {
        mListView = (ListView) findViewById(R.id.list_card_view);
        mProgressBar = (ProgressBar) findViewById(R.id.sync_proBar);
        mProBarInfo = (TextView) findViewById(R.id.tv_sync_state);
        mBtSerialStart = (Button) findViewById(R.id.bt_serial_start);
        // A non-empty FileName extra selects the local sheet path; otherwise every value comes
        // from the "data" bundle.
        Intent intent = getIntent();
        String fileName = intent.getStringExtra("FileName");
        // 读取本地
        if(fileName!=null &&fileName.length()>0){

            useLocalCardno = true;
            mDevSn = intent.getStringExtra("com.synotor.app.domain.DeviceDom.DEVICE_SN");
            mCmdStatus = intent.getStringExtra("statu");
            showDialog(getResources().getString(R.string.read_cardno_reading));
            Thread getDataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Success is posted even when the read yields nothing, so the reading dialog
                    // always closes.
                    mCardData = getXlsData(DmUtil.cardnoDataFileName + "/" + fileName, 0);
                    handler.sendEmptyMessage(Success);
                }
            });
            getDataThread.start();
        }
        else {
            Bundle bundle = getIntent().getBundleExtra("data");
            mLastTime = bundle.getString("last_time");
            mCmdStatus = bundle.getString("cmd_status");
            mCardData = bundle.getStringArrayList("cardData");
            mDevSn = bundle.getString("devSn");
            setAdapter(mCardData);
        }
        // Both branches end here: the device is found by the current user and mDevSn, and it is
        // the target of syncData and reqServer.
        DeviceData devData = new DeviceData(this);
        String username = MyApplication.getInstance().getUserName();
        mDevice = devData.getDevice(username, mDevSn);
    }



    /**
     * One dialog is reused for every phase, and only its message changes.
     */
    private void showDialog(String title) {
        if (dialog == null) {
            dialog = new ProgressDialog(SerialCardManageActivity.this);
        }
        dialog.setMessage(title);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The bar is sized from mCardData, not from the argument; every caller passes that same list,
     * and the counter starts at 0/size.
     */
    private void setAdapter(ArrayList<String> cardData)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SerialCardManageActivity.this,
                R.layout.serialcard_list, R.id.serialcard_textView, cardData);
        mListView.setAdapter(adapter);
        if (null != mCardData && mCardData.size() > 0)
        {
            mProgressBar.setMax(mCardData.size());
            modifyProgressBar(0);
        }
    }

    // 点击事件启动同步任务
    public void syncDataStart(View view)
    {
        if (mCardData.size() <= 0)
        {
            Toast.makeText(this, R.string.card_manage_batch_sync_finished, Toast.LENGTH_SHORT).show();
        }
        mBtSerialStart.setText(R.string.card_manage_batch_synchronizing);
        mBtSerialStart.setClickable(false);
        // Local data starts at curIndex: 0 the first time, or the failed batch's start after an
        // error. Bundle data always starts at 0.
        if (useLocalCardno) {
            Message msg = new Message();
            msg.what = NEXT_DATA;
            msg.obj = curIndex;
            mHandler.sendMessage(msg);
        }else{

            List<String> data;
            // The first batch holds at most 59 cards. With 130 cards it is indexes 0 to 58,
            // because subList excludes its end index.
            if (mCardData.size() > 59)
            {
                data = mCardData.subList(0, 59);
            }
            else
            {
                data = mCardData.subList(0, mCardData.size());
            }
            syncData(0, data);
        }
        showDialog(getResources().getString(R.string.card_manage_batch_synchronizing));
    }


    // 执行同步数据
    public void syncData(final int startIndex, List<String> cardData)
    {
        // The callback does not touch the UI. It only posts messages to mHandler, so all view
        // changes happen in handleMessage.
        LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback()
        {
            @Override
            public void setResult(int result, Bundle bundle)
            {
                if (result == 0)
                {
                    Message msg = new Message();
                    msg.what = NEXT_DATA;
                    // The next start is this start plus 59. For 130 cards the starts run 0, 59,
                    // 118 and then 177, which ends the pass.
                    msg.obj = startIndex + 59;
                    SerialCardManageActivity.this.curIndex = startIndex + 59;
                    mHandler.sendMessage(msg);
                }
                else if (result == Constants.RESULT_ERROR_TIMER_OUT || result == Constants.RESULT_ERROR_L1_REC_CMD)
                {
                    // Timeouts and the receive-command error retry the same batch. The return
                    // skips the reset below, so failures build up, and the tenth in a row is
                    // reported as an error.
                    ++reconnect_count;
                    if (reconnect_count < 10)
                    {
                        Message msg = new Message();
                        msg.what = NEXT_DATA;
                        msg.obj = startIndex;
                        SerialCardManageActivity.this.curIndex = startIndex;
                        mHandler.sendMessage(msg);
                        return;
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.what = UPDATE_ERROR;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }

                }
                else
                {
                    Message msg = new Message();
                    msg.what = UPDATE_ERROR;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                    MyLog.debug(" SerialCardManager Result" + result);
                }
                // A success or a reported error clears the retry count for the next batch.
                reconnect_count = 0;
            }
        };

        // mCmdStatus must not be null, or equals throws here.
        if (mCmdStatus.equals("add"))
        {
            LibDevModel.writeCard(this, DmUtil.getLibDev(mDevice), cardData, callback, true);
        }
        else
        {
            LibDevModel.deleteCard(this, DmUtil.getLibDev(mDevice), cardData, callback);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int index = 0;
        List<String> data = null;
        switch (msg.what) {
            case NEXT_DATA:
                // For NEXT_DATA, obj is always an Integer start index.
                index = (Integer)msg.obj;
                // Reaching the list size ends a pass. Bundle data goes on to the server update,
                // while local data only closes the dialog.
                if (index >= mCardData.size())
                {
                    mBtSerialStart.setText(R.string.card_manage_batch_sync_finished);
                    modifyProgressBar(mCardData.size());
                    if(!useLocalCardno)
                        getUpdate();
                    else
                        dismissDialog();
                    return false;
                }
                modifyProgressBar(index);
                MyLog.debug("********************next:*********"+ index + "cardSize:" + mCardData.size());

                // Takes 59 cards when that many remain, else the rest. With 130 cards, index 118
                // sends cards 118 to 129.
                if (index + 59 <= mCardData.size())
                {
                    data = mCardData.subList(index, index + 59);
                }
                else
                {
                    data = mCardData.subList(index, mCardData.size());
                }
                syncData(index, data);
                break;

            // A local sync makes the button usable again so it can continue from curIndex. A
            // bundle sync leaves the button disabled.
            case UPDATE_ERROR:
                dismissDialog();
                int result = (Integer) msg.obj;
                if (!useLocalCardno)
                    mBtSerialStart.setText(R.string.card_manage_batch_sync_finished);
                else
                {
                    mBtSerialStart.setText(R.string.write_cardno_local_continue);
                    mBtSerialStart.setClickable(true);
                }
                Constants.tips(result);
                break;

            case SYNC_DATA_NULL:
                dismissDialog();
                Toast.makeText(this, R.string.card_manage_batch_sync_finished, Toast.LENGTH_SHORT).show();
                break;

            // Posted by getUpdate after the server accepted the update.
            case SYNC_DATA_CHECK:
                reqServer(mCmdStatus);
                break;

            // Posted by reqServer after it has replaced mCardData with the server list. The view
            // is rebound and a new pass starts at 0.
            case SYNC_DATA_UPDATE:
                resetView();
                syncCheckDataStart();
                break;

        }

        return false;
    }

    // 数据内容校验
    public void syncCheckDataStart()
    {
        // Starts a pass over the current mCardData from index 0, as the bundle branch of
        // syncDataStart does.
        if (mCardData.size() <= 0)
        {
            Toast.makeText(this, R.string.card_manage_batch_synchronizing, Toast.LENGTH_SHORT).show();
        }

        List<String> data;
        if (mCardData.size() > 59)
        {
            data = mCardData.subList(0, 59);
        }
        else
        {
            data = mCardData.subList(0, mCardData.size());
        }
        mBtSerialStart.setText(getResources().getString(R.string.activity_device_synchronizeing));
        mBtSerialStart.setClickable(false);
        showDialog(getResources().getString(R.string.card_manage_batch_synchronizing));
        syncData(0, data);
    }


    /**
     * Needed because the old adapter still holds the list that reqServer replaced.
     */
    private void resetView()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SerialCardManageActivity.this,
                R.layout.serialcard_list, R.id.serialcard_textView, mCardData);
        mListView.setAdapter(adapter);
        if (null != mCardData && mCardData.size() > 0)
        {
            mProgressBar.setMax(mCardData.size());
            modifyProgressBar(0);
        }
    }

    // 批量更新服务器卡号数据
    private void getUpdate()
    {
        Thread update_th = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject update_ret;
                try
                {
                    // Runs on a worker thread because it calls the network. Only ret 0 continues
                    // the chain; any other outcome is reported below and the button is enabled
                    // again.
                    update_ret = RequestTool.updateServiceCardList(mDevSn, mLastTime, mCmdStatus);
                    if (update_ret != null && !update_ret.isNull("ret"))
                    {
                        int ret = update_ret.getInt("ret");
                        if (ret == 0)
                        {
                            MyLog.debug("更新卡完成");
                            // Hands control back to the main thread, which then calls reqServer.
                            mHandler.sendEmptyMessage(SYNC_DATA_CHECK);
                            return;
                        }
                        else
                        {
                            MyLog.debug("update sever card list failed" + update_ret.toString());
                        }
                    }
                } catch (JSONException e)
                {
                    MyLog.debug("error:" + e.getMessage());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        mBtSerialStart.setText(R.string.card_manage_batch_manage);
                        mBtSerialStart.setClickable(true);
                        Toast.makeText(SerialCardManageActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        update_th.start();
    }

    // 获取服务器卡号信息
    public void reqServer(final String model)
    {
        Thread serial_add_th = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject card_req_ret;
                try {
                    // Asks for the list in the same mode, so the next pass adds or deletes as this
                    // one did.
                    card_req_ret = RequestTool.getCardList(mDevice.getDevSn(), model);
                    // The dialog closes as soon as a reply arrives, whatever it holds.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    });
                    if (card_req_ret != null && !card_req_ret.isNull("ret")) {
                        final int ret = card_req_ret.getInt("ret");
                        if (ret == 0) {
                            MyLog.debug(card_req_ret.toString());
                            // A reply with no data or no card_list means nothing is left to sync,
                            // and that ends the cycle.
                            if (card_req_ret.isNull("data") || card_req_ret.getJSONObject("data").isNull("card_list"))
                            {
                                mHandler.sendEmptyMessage(SYNC_DATA_NULL);
                            }
                            else
                            {
                                JSONObject data = card_req_ret.getJSONObject("data");
                                String last_time = data.getString("last_time");
                                JSONArray jsonCardlist = data.getJSONArray("card_list");
                                ArrayList<String> cardList = new ArrayList<String>();
                                for (int i = 0; i < jsonCardlist.length(); i++)
                                {
                                    String card_num = jsonCardlist.getString(i);
                                    cardList.add(card_num);
                                }
                                Bundle bd = new Bundle();
                                bd.putString("last_time", last_time);

                                // These fields are set before SYNC_DATA_UPDATE is posted, so the
                                // next pass and a later getUpdate use the new list and last_time.
                                mLastTime = last_time;
                                mCmdStatus = model;
                                mCardData = cardList;
                                Message msg = new Message();
                                msg.what = SYNC_DATA_UPDATE;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SerialCardManageActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
        serial_add_th.start();
    }

    //更新进度框
    private void modifyProgressBar(int currentValue)
    {
        // Shows progress as done/total, e.g. 59/130 when the second batch starts.
        String info = currentValue + "/" + mCardData.size();
        mProBarInfo.setText(info);
        mProgressBar.setProgress(currentValue);
    }

    // 读取表格第一列的卡号，跳过首行表头
    private ArrayList<String> getXlsData(String xlsName, int index)
    {
        ArrayList<String> cardnoList = new ArrayList<String>();
        getAssets();

        Workbook workbook = null;
        InputStream is = null;
        try {
            is = new FileInputStream(xlsName);
            // jxl reads the binary .xls format, and the sheet is chosen by the index argument,
            // which is 0 from the only caller.
            workbook = Workbook.getWorkbook(is);
            Sheet sheet = workbook.getSheet(index);
            workbook.getNumberOfSheets();
            int rows = sheet.getRows();
            sheet.getColumns();
            // Row 0 is the header, so rows minus 1 cells are read from column 0, e.g. a 4-row
            // sheet gives 3 card numbers. If an exception is thrown, no number is returned and
            // the failure is shown.
            for(int i = 0 ;i< rows - 1;i++) {
                Cell tempcell = sheet.getCell(0, i + 1);

                // getContents gives the cell text as displayed, so card numbers stay strings.
                cardnoList.add(tempcell.getContents());


            }

        }catch (Exception e)
        {
            Log.e("bensontest",e.getLocalizedMessage());
            cardnoList.clear();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SerialCardManageActivity.this, R.string.read_cardno_read_card_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
        finally {
            // Both are closed whether or not the read succeeded.
            if (workbook != null) {
                workbook.close();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cardnoList;
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before the activity's window goes away, so it is not left showing on a
        // destroyed activity.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        super.onDestroy();
    }

}
