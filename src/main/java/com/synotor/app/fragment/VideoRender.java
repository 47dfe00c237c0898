/*
 * Plays a stream only while the activity is in the foreground: onResume starts it and onPause
 * stops it, both guarded by the playing flag so repeated calls do nothing. Frames and status lines
 * arrive through the StreamListener on whatever thread the StreamSource uses and are moved onto
 * the UI thread before any view is touched. Each frame updates the counters and lastFrame, which
 * saveFrame writes out. A QR scan swaps devId and restarts the stream for the new id.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.synotor.app.codescan.MipcaActivityCapture;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the stream of the video intercom given by the extra "dev_id", with its status and transfer
 * lines. Stop ends the stream, camera saves the frame shown, scan reads another intercom's id from
 * a QR code and plays that one.
 */
public class VideoRender extends Activity implements OnClickListener
{
    /**
     * Receives what the intercom sends: encoded picture frames and status lines.
     */
    public interface StreamListener
    {
        /**
         * Called with one encoded image per frame; the bytes are kept as they were sent.
         */
        void onFrame(byte[] frame);

        void onStatus(String status);
    }

    /**
     * Where intercom streams come from.
     */
    public interface StreamSource
    {
        void start(String devId, StreamListener listener);

        void stop(String devId);
    }

    /**
     * 对讲设备视频流的来源，由运行环境设置；为空时没有视频流
     */
    public static StreamSource streamSource = null;

    private static final int SCAN_REQ_CODE = 1;

    private String devId;
    /**
     * True from startStream to the next stopStream; it makes both calls no-ops when repeated and
     * drops frames that arrive after a stop.
     */
    private boolean playing = false;
    private int frames = 0;
    /**
     * Both counters are reset at each start, so the transfer line counts only the current stream.
     */
    private long bytes = 0;
    /**
     * Raw encoded bytes of the newest frame, kept even when they fail to decode.
     */
    private byte[] lastFrame = null;

    private TextView mDevId;
    private TextView mStatus;
    private TextView mTransfer;
    private ImageView mVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_render);
        devId = getIntent().getStringExtra("dev_id");

        mDevId = (TextView) findViewById(R.id.textViewDevID);
        mStatus = (TextView) findViewById(R.id.StatusInfo);
        mTransfer = (TextView) findViewById(R.id.TransferInfo);
        // The picture view is made in code and added to the layoutVideo container.
        mVideo = new ImageView(this);
        ((ViewGroup) findViewById(R.id.layoutVideo)).addView(mVideo);
        mDevId.setText(devId);

        findViewById(R.id.ib_video_back).setOnClickListener(this);
        findViewById(R.id.btnStop).setOnClickListener(this);
        findViewById(R.id.btnCamera).setOnClickListener(this);
        findViewById(R.id.btnScan).setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        startStream();
    }

    @Override
    protected void onPause()
    {
        stopStream();
        super.onPause();
    }

    private void startStream()
    {
        // Nothing starts without a source or without a device id, as when the intent had no
        // "dev_id".
        if (streamSource != null && devId != null && !playing)
        {
            playing = true;
            frames = 0;
            bytes = 0;
            streamSource.start(devId, listener);
        }
    }

    private void stopStream()
    {
        // playing becomes true only in startStream, after streamSource was checked there.
        if (playing)
        {
            playing = false;
            streamSource.stop(devId);
        }
    }

    private StreamListener listener = new StreamListener()
    {
        @Override
        public void onFrame(final byte[] frame)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Frames already queued on the UI thread when the stream stops are dropped
                    // here instead of being counted.
                    if (!playing)
                    {
                        return;
                    }
                    frames++;
                    // Example: frames of 1200 and 800 bytes show "2 frames, 2000 bytes".
                    bytes += frame.length;
                    lastFrame = frame;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                    // decodeByteArray returns null for bytes it cannot decode; the previous
                    // picture then stays on screen while the counters still advance.
                    if (bitmap != null)
                    {
                        mVideo.setImageBitmap(bitmap);
                    }
                    mTransfer.setText(frames + " frames, " + bytes + " bytes");
                }
            });
        }

        @Override
        public void onStatus(final String status)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Status lines are shown even after a stop, since there is no playing check
                    // here.
                    mStatus.setText(status);
                }
            });
        }
    };

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ib_video_back:
                finish();
                break;
            case R.id.btnStop:
                // Stop leaves the activity open; the stream starts again on the next onResume or
                // after a scan.
                stopStream();
                break;
            case R.id.btnCamera:
                saveFrame();
                break;
            case R.id.btnScan:
                // The scanned result comes back in onActivityResult under SCAN_REQ_CODE.
                startActivityForResult(new Intent(this, MipcaActivityCapture.class), SCAN_REQ_CODE);
                break;
        }
    }

    //保存当前画面
    private void saveFrame()
    {
        File dir = getExternalFilesDir(null);
        // Without external storage sdcard_not_available is shown; with storage but no frame yet,
        // operation_failed.
        if (lastFrame == null || dir == null)
        {
            ToastUtil.showToast(this, dir == null ? R.string.sdcard_not_available : R.string.operation_failed);
            return;
        }
        // Named from the device id, an underscore and the current time in milliseconds, with no
        // extension, so each save makes a new file.
        File file = new File(dir, devId + "_" + System.currentTimeMillis());
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            out.write(lastFrame);
            out.close();
            ToastUtil.showToast(this, R.string.operation_success);
        }
        catch (IOException e)
        {
            // A failure to open or write the file is logged and shown as operation_failed.
            MyLog.error("save frame: " + e);
            ToastUtil.showToast(this, R.string.operation_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanned code is the id of the intercom to play next.
        if (requestCode == SCAN_REQ_CODE && resultCode == RESULT_OK)
        {
            // The old stream is stopped before devId changes, so the stop goes to the id it was
            // started with.
            stopStream();
            devId = data.getExtras().getString("result");
            mDevId.setText(devId);
            mStatus.setText("");
            mTransfer.setText("");
            // Counters and info lines were cleared, so the new stream is shown from zero.
            startStream();
        }
    }
}
