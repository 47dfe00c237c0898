/*
 * Opens the camera once the preview surface exists, then tries to decode every preview frame as a
 * QR code with one shared QRCodeReader. onResume either starts the camera at once or waits for
 * surfaceCreated; onPause always closes it, so the camera is held only while this screen is in
 * front. The first frame that decodes closes the camera, plays a beep and finishes with the text;
 * frames without a code are skipped.
 */
package com.synotor.app.codescan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dorvolin.doormaster.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synotor.utils.MyLog;

import java.io.IOException;

/**
 * Shows the camera preview and decodes each preview frame as a QR code. The first code found is
 * returned with RESULT_OK under "result"; leaving by back returns ACTIVITY_BACK.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback
{
    /**
     * Same value as MainActivity.ACTIVITY_BACK.
     */
    public static final int ACTIVITY_BACK = 7;

    /**
     * Non-null only between a successful open in initCamera and closeCamera; initCamera returns at
     * once while it is set, so a second call does not open the camera again.
     */
    private Camera camera = null;
    /**
     * Tracks whether the preview surface exists right now; it outlives onPause, so onResume starts
     * the camera directly when the surface was kept.
     */
    private boolean hasSurface = false;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        ((TextView) findViewById(R.id.textview_title)).setText(R.string.scan_dev_qr_code);
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // 预览须等到Surface创建之后才能开始
        if (hasSurface)
        {
            initCamera(holder);
        }
        else
        {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause()
    {
        closeCamera();
        super.onPause();
    }

    private void initCamera(SurfaceHolder holder)
    {
        if (camera != null)
        {
            return;
        }
        try
        {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // Registering this activity as the preview callback sends each frame to
            // onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
        catch (IOException e)
        {
            MyLog.error("camera preview: " + e);
            // A failed preview setup releases the camera at once, so it is not held without a
            // preview.
            closeCamera();
        }
    }

    private void closeCamera()
    {
        if (camera != null)
        {
            // The callback is cleared before stopping, so no further frame is delivered for a
            // camera being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam)
    {
        // The preview size is read for each frame, and the whole frame is used with no crop; for a
        // 640 by 480 frame, the first 307200 bytes are read as luminance.
        Camera.Size size = cam.getParameters().getPreviewSize();
        // 预览帧为YUV格式，前 width*height 字节即为亮度
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                size.width, size.height, 0, 0, size.width, size.height, false);
        try
        {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            handleDecode(result.getText());
        }
        catch (ReaderException e)
        {
            // no code in this frame, wait for the next one
        }
        finally
        {
            // reset clears the reader's state after every attempt, decoded or not, so one frame's
            // decoding does not carry into the next.
            reader.reset();
        }
    }

    private void handleDecode(String text)
    {
        MyLog.debug("scan result: " + text);
        // Closing the camera first stops further frames, so only one result is returned.
        closeCamera();
        playBeep();
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", text);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void playBeep()
    {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.beep);
        // create returns null when the sound cannot be prepared
        if (mediaPlayer != null)
        {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // Each player releases itself when the beep ends, so none is kept after
                    // playback.
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back, from the key or the title-bar button, sets ACTIVITY_BACK rather than RESULT_OK.
        setResult(ACTIVITY_BACK);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The guard keeps a repeated surfaceCreated from calling initCamera again while the
        // surface is already known.
        if (!hasSurface)
        {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clearing the flag makes the next onResume wait for a new surface before opening the
        // camera.
        hasSurface = false;
    }
}
