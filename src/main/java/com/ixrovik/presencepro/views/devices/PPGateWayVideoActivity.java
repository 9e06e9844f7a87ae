/*
 * Plays a looping setup video with timed subtitles while polling the device manager until first a
 * gateway and then a new sensor appear. The activity starts in the gateway stage or the sensor
 * stage depending on the raw video id passed in, and resourceId records which stage is current.
 * Responses arrive through messageHandler into onSuccess. There the activity either moves from the
 * gateway video to the sensor video, or, once a new device is found, stops polling, turns joining
 * off and asks for that device's goals. The goals reply then opens either the scenarios screen or
 * the device sharing screen, while a separate handler drives subtitle updates every 100 ms until
 * onPause drops it.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.subtitles.format.srt.SrtParser;
import com.subtitles.format.srt.SubtitleLine;
import com.subtitles.format.srt.SubtitleTrack;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;

import java.io.InputStream;
import java.util.Locale;

/**
 * Acts as its own ResponseListener: messageHandler wraps this instance, and registering it with
 * the device manager in onResume is what makes onSuccess and onFailure fire.
 */
public class PPGateWayVideoActivity extends Activity implements ResponseListener {
    /**
     * Points at the live activity for the listeners and format call that use it as a Context; set
     * in onCreate and cleared in onDestroy only by the same instance.
     */
    public static Context instance = null;

    public static final String TAG = "PPGateWayVideoActivity";

    private final DeviceManager deviceManager = DeviceManager.getInstance();
    private final ResponseHandler messageHandler = new ResponseHandler(this);

    /**
     * Created lazily in startPolling; it issues a single device request, and the next one is
     * scheduled only when a success response calls startPolling again.
     */
    private Runnable statusPollRunnable = null;
    /**
     * Turns joining back on in the sensor stage; startPolling schedules it at most once per
     * pairing timeout window.
     */
    private Runnable pairingRetryRunnable = null;

    private Button cancelButton = null;
    private Button buyButton = null;
    private Button faqButton = null;

    private VideoView videoView = null;
    private TextView headerView = null;
    private TextView subtitleView = null;
    private MediaPlayer mediaPlayer = null;
    private TextView sensorNameView = null;

    /**
     * Filled in by onPrepared and updateScreenSize and combined in adjustVideoLayout.
     */
    private int videoWidth = 0, videoHeight = 0;
    private int screenWidth = 0,  screenHeight = 0;
    private float aspectRatio = 0.0f;

    /**
     * Drives subtitleRunnable only; onPause sets it to null so the runnable stops reposting
     * itself, and onResume creates a new one.
     */
    private Handler handler = new Handler();
    private final ActivityStack activityStack = ActivityStack.getInstance();

    /**
     * Selects the stage: new_gateway for the gateway video, new_sensor for the sensor video;
     * initViews, onSuccess, switchToSensorSetup, startPolling and SubtitleLoader all branch on it.
     */
    private int resourceId = R.raw.new_gateway;

    /**
     * Position restored from saved state; onPrepared seeks to it before starting, so it is 0 on a
     * fresh start.
     */
    private int seekPosition = 0;
    /**
     * Pairing retries are skipped until this long has passed since the last successful
     * send-command response stored in lastRequestTime.
     */
    private final static long PAIRING_TIMEOUT_MS = 10000;


    private SubtitleTrack subtitles;
    private SubtitleLoader subtitleLoadTask;

    /**
     * Zero at start, so the first sensor-stage call to startPolling always schedules a pairing
     * retry.
     */
    private long lastRequestTime = 0;

    /**
     * Target of every permitJoining request sent by sendPairingRequest.
     */
    private String deviceId = "";
    private String storeUrl = "";
    private String deviceName = "";

    private String deviceTypeText =  "";
    private int deviceType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gateway_video_activity);
        activityStack.push(this);
        instance = this;


        // initViews reads the extras and sets resourceId, which loadVideo needs; the screen size
        // must be known before onPrepared calls adjustVideoLayout.
        initViews();
        updateScreenSize();
        // display video
        loadVideo();
    }

    private void updateScreenSize() {
        Point size = new Point();
        // API 17 and later report the real display size including system decorations; older
        // versions fall back to getSize.
        if (Build.VERSION.SDK_INT >= 17) {
            getWindowManager().getDefaultDisplay().getRealSize(size);
        } else {
            getWindowManager().getDefaultDisplay().getSize(size);
        }

        screenWidth = size.x;
        screenHeight = size.y;
    }

    public void initViews(){
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        buyButton = (Button) findViewById(R.id.btn_buy);
        faqButton = (Button) findViewById(R.id.btn_faq);
        headerView = (TextView) findViewById(R.id.tv_header);
        videoView = (VideoView) findViewById(R.id.vv_example_video);
        subtitleView = (TextView) findViewById(R.id.tv_subtitles);
        sensorNameView = (TextView) findViewById(R.id.tv_sensor_name);

        Intent intent = this.getIntent();
        // Without this extra the activity stays in the gateway stage.
        if(intent.getExtras().containsKey("VideoResourceID")) {
            int videoResourceId = intent.getIntExtra("VideoResourceID", R.raw.new_gateway);
            this.resourceId = videoResourceId;

            videoResourceId = intent.getIntExtra("VideoResourceID", R.raw.new_sensor);
            this.resourceId = videoResourceId;
        }

        if(intent.getExtras().containsKey("DeviceID")) {
            String deviceId = intent.getStringExtra("DeviceID");
            this.deviceId = deviceId;
        }

        if(intent.getExtras().containsKey("DeviceType")) {
            int deviceType = intent.getIntExtra("DeviceType", 0);

            // Kept both as a number, for the FAQ extra, and as text.
            this.deviceType = deviceType;
            deviceTypeText = Integer.toString(deviceType);
        }

        if(intent.getExtras().containsKey("StoreURL")) {
            String storeUrl = intent.getStringExtra("StoreURL");
            this.storeUrl = storeUrl;
        }

        if(intent.getExtras().containsKey("DeviceName")) {
            String deviceName = intent.getStringExtra("DeviceName");
            this.deviceName = deviceName;
        }

        if(resourceId == R.raw.new_sensor) {
            // Device type 10038 gets the pairing-button header text; any other type gets the
            // general sensor header.
            if(this.deviceType == 10038)
                headerView.setText(R.string.connect_your_sensors_paring_button);
            else
                headerView.setText(R.string.connect_your_sensors);

            // An empty name shows the generic ready text; any other value is formatted into the
            // sensor_name string and the view is made visible.
            if(this.deviceName != null && this.deviceName.equals(""))
                sensorNameView.setText(getString(R.string.ready_add_device));
            else {
                sensorNameView.setVisibility(View.VISIBLE);
                sensorNameView.setText(String.format(instance.getString(R.string.sensor_name), this.deviceName));
            }
        }
        else
            sensorNameView.setText(getString(R.string.connect_gateway));

        // An empty store URL hides the buy button; any other non-null URL shows it and opens the
        // market web view with that URL.
        if(storeUrl != null && storeUrl.equals("") && buyButton != null)
            buyButton.setVisibility(View.INVISIBLE);
        else if(storeUrl != null && buyButton != null) {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent actIntent = new Intent(instance, PPMarketWebViewActivity.class);
                    actIntent.putExtra("URL", storeUrl);
                    startActivity(actIntent);
                }
            });
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent actIntent = new Intent(PPGateWayVideoActivity.this, PPSettingFaqActivity.class);
                // Passes the numeric device type under the DEVICEID key.
                actIntent.putExtra("DEVICEID", deviceType);
                actIntent.putExtra("PRODUCT_FAQ", true);
                startActivity(actIntent);
            }
        });
    }


    /**
     * Sets the raw resource as the video source and installs the prepared listener; playback,
     * sizing and subtitle loading wait until the player reports it is prepared.
     */
    private void loadVideo() {
        try {
            // No playback controls
            videoView.setMediaController(null);
            // Get the URI of the video file
            String VideoURL = "android.resource://" + getPackageName() + "/" + this.resourceId;
            videoView.setVideoURI(Uri.parse(VideoURL));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();

        // Runs on each prepare, including after switchToSensorSetup swaps the video, so the
        // subtitles for the current stage are loaded again each time.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                mp.setLooping(true);

                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                // Width over height, e.g. a 1920x1080 video gives about 1.78.
                aspectRatio =  (float) videoWidth / videoHeight;

                adjustVideoLayout();

                // clear if resources are still running
                cancelSubtitleUpdates();
                // load subtitles in background
                subtitleLoadTask = new SubtitleLoader();
                subtitleLoadTask.execute();

                // The scaling mode setter exists only from API 16.
                if (Build.VERSION.SDK_INT >= 16) {
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                }

                videoView.seekTo(seekPosition);
                videoView.start();
            }
        });
    }

    /**
     * In portrait the video gets the screen height plus one pixel and a width from the aspect
     * ratio, so it overflows sideways, and the view is shifted left by a sixth of that width. For
     * a 1080x1920 screen and a 1.78 video: height 1921, width 3415, shift (3415/3)/2 = 569 px. In
     * landscape the view takes the full screen size with no shift.
     */
    public void adjustVideoLayout() {
        final int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            int adjustedVideoHeight = screenHeight + 1;
            int adjustedVideoWidth = (int) (adjustedVideoHeight * aspectRatio);
            int marginWidth = (adjustedVideoWidth / 3) / 2;

            ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
            videoParams.height = adjustedVideoHeight;
            videoParams.width = adjustedVideoWidth;

            videoView.setLayoutParams(videoParams);
            videoView.setTranslationX(-marginWidth);
            videoView.requestLayout();

        } else {
            int adjustedVideoHeight = screenHeight;
            int adjustedVideoWidth = screenWidth;

            ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
            videoParams.height = adjustedVideoHeight;
            videoParams.width = adjustedVideoWidth;

            videoView.setLayoutParams(videoParams);
            videoView.setTranslationX(0);
            videoView.requestLayout();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen size is read again first because the layout math depends on it.
        updateScreenSize();
        adjustVideoLayout();
    }

    @Override
    public void onSuccess(int requestCode, int arg1, int arg2, Object obj, String req_id) {
        // Stays true unless a new device was found in the sensor stage, the one case where polling
        // is not restarted.
        boolean isGateway = true;
        switch (requestCode) {
            case 171:
                // Marks a successful send-command response; startPolling compares against this
                // time before scheduling another pairing retry.
                lastRequestTime = System.currentTimeMillis();
                Logger.debug(TAG, "REQ_PUT_SEND_COMMAND");
                break;

            case 159:
            case 165:
            case 150:
            case 151:
                if(resourceId == R.raw.new_gateway) {
                    // gateway is online - move on to sensor setup and keep polling
                    if(deviceManager.isDeviceConnected(deviceId)) {
                        switchToSensorSetup();
                    }
                } else {
                    // a new device was found - stop polling and load its goals
                    if(deviceManager.hasNewDevice()) {
                        isGateway = false;
                        switchToSensorSetup();
                    }
                }
                // Scheduling the next poll here is what keeps polling running; onFailure schedules
                // nothing.
                if(isGateway)
                    startPolling();

                Logger.debug(TAG, "=========== SUCCESS");
                break;

            case 275:
                // With goals, the stack is cleared, the scenarios screen opens for the new device
                // and this one closes. Without goals, device sharing opens for the new device
                // instead, clearing the stack first only in OOBE mode; nothing happens if no new
                // device is known.
                if(!deviceManager.getDeviceGoals().isEmpty()) {
                    activityStack.finishAll();
                    launchScenarios();
                    finish();
                }
                else {
                    PPDeviceInfoModel deviceItem = deviceManager.getNewDevice();
                    if (deviceItem != null) {
                        String deviceTypeText = Integer.toString(deviceItem.nDeviceType);
                        String deviceName = deviceItem.sDescription;
                        String deviceId = deviceItem.sDeviceId;

                        Intent intent = new Intent(PPGateWayVideoActivity.this, PPOOBEDeviceSharingActivity.class);
                        intent.putExtra("deviceName", deviceName);
                        intent.putExtra("deviceType", deviceTypeText);
                        intent.putExtra("deviceID", deviceId);
                        intent.putExtra("isOOBE", true);
                        if (PPApp.session.isOobeMode())
                            activityStack.finishAll();

                        startActivity(intent);
                        finish();
                    }
                }

                Logger.debug(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE SUCCESS");
                break;
        }
    }


    @Override
    public void onFailure(int requestCode, int arg1, int arg2, Object obj, String req_id) {
        switch (requestCode) {
            case 171:
                Logger.error(TAG, "REQ_PUT_SEND_COMMAND FAILURE");
                break;

            case 159:
            case 165:
            case 150:
            case 151:
                Logger.error(TAG, "=========== FAILURE");
                break;

            case 275:
                Logger.error(TAG, "REQ_GET_DEVICE_GOALS_BY_TYPE FAILURE");
                break;
        }
    }

    /**
     * Gateway stage: switches to the sensor video and reloads, so onPrepared loads sensor
     * subtitles. Sensor stage: stops polling, turns joining off, records the new device's type and
     * name and asks for its goals, whose reply comes back as the goals request code.
     */
    public void switchToSensorSetup() {
        if(resourceId == R.raw.new_gateway) {
            // The gateway subtitle loop is stopped before the video changes.
            if(this.handler != null)
                this.handler.removeCallbacks(subtitleRunnable);

            sensorNameView.setText(getString(R.string.ready_add_device));
            headerView.setText(R.string.connect_your_sensors);

            if(videoView.isPlaying())
                videoView.stopPlayback();

            // Must change before loadVideo, which builds the URI from it.
            this.resourceId = R.raw.new_sensor;
            this.loadVideo();
        } else {
            messageHandler.removeCallbacks(statusPollRunnable);

            sendPairingRequest(false);
            PPDeviceInfoModel deviceItem = deviceManager.getNewDevice();

            // deviceId stays the gateway's, which onPause turns joining off on.
            deviceType = deviceItem.nDeviceType ;
            deviceName = deviceItem.sDescription;
            deviceTypeText = Integer.toString(deviceType);

            deviceManager.requestDeviceGoals(TAG, deviceTypeText);
        }

    }

    /**
     * Reads the new device from the device manager rather than the stored fields; if there is
     * none, nothing starts, though the caller still finishes.
     */
    private void launchScenarios() {
        final PPDeviceInfoModel deviceItem = deviceManager.getNewDevice();

        if (deviceItem != null) {
            String deviceTypeText = Integer.toString(deviceItem.nDeviceType);
            String deviceName = deviceItem.sDescription;
            String deviceId = deviceItem.sDeviceId;

            Intent intent = new Intent(instance, PPScenariosActivity.class);
            intent.putExtra("DEVICEID", deviceId);
            intent.putExtra("TITLE", deviceName);
            intent.putExtra("DEVICETYPE", deviceTypeText);

            intent.putExtra("isOOBE", true);
            startActivity(intent);
        }
    }

    /**
     * Schedules one device request 5 s ahead. In the sensor stage it first posts a
     * permitJoining=true retry 1 s ahead when more than 10 s have passed since the last
     * send-command success: with lastRequestTime at 12000 ms, a call at 22001 ms posts a retry and
     * one at 21000 ms does not.
     */
    private void startPolling() {
        if(statusPollRunnable == null) {
            statusPollRunnable = new Runnable() {
                @Override
                public void run() {
                    deviceManager.requestDevices(TAG);
                }
            };
        }

        if(resourceId == R.raw.new_sensor) {
            if(pairingRetryRunnable == null) {
                pairingRetryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendPairingRequest(true);
                    }
                };
            }

            if(System.currentTimeMillis() > lastRequestTime + PAIRING_TIMEOUT_MS)
                messageHandler.postDelayed(pairingRetryRunnable, 1000);
        }

        // Both runnables go through messageHandler, which is where onPause and switchToSensorSetup
        // remove them.
        messageHandler.postDelayed(statusPollRunnable, 5000);
    }

    public void sendPairingRequest(boolean shouldPair) {
        // The flag is sent as the string "true" or "false" for the permitJoining parameter.
        final String command =  shouldPair ? "true" : "false";

        Logger.debug(TAG,"REQ_PUT_DEVICE_PARAMETER: PAIRING SENT");
        deviceManager.sendDeviceParameter(TAG, "permitJoining", command, deviceId);
    }


    /**
     * Removing pending posts and cancelling the loader keeps a new prepare from running a second
     * loop beside the old one; does nothing once onPause has dropped the handler.
     */
    public void cancelSubtitleUpdates() {
        if(this.handler != null) {
            this.handler.removeCallbacks(subtitleRunnable);

            if(subtitleLoadTask != null)
                subtitleLoadTask.cancel(true);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        seekPosition = savedInstanceState.getInt("Position");
        videoView.seekTo(seekPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause limits responses to the time the activity
        // is in the foreground.
        deviceManager.registerHandler(messageHandler, TAG);
        startPolling();
        // onPause drops the subtitle handler; the video prepares again on its return.
        if (handler == null)
            handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        // Clears instance only if no newer activity has replaced it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops responses and both scheduled runnables, then turns joining off on deviceId.
        deviceManager.unregisterHandler(TAG);
        messageHandler.removeCallbacks(statusPollRunnable);

        messageHandler.removeCallbacks(pairingRetryRunnable);

        sendPairingRequest(false);

        if(handler != null) {
            handler.removeCallbacks(subtitleRunnable);
            // Nulling the handler ends the subtitle loop, because subtitleRunnable reposts itself
            // only while handler is non-null.
            handler = null;

            if(subtitleLoadTask != null)
                subtitleLoadTask.cancel(true);
        }
    }

    private Runnable subtitleRunnable = new Runnable() {

        @Override
        public void run() {
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                int millis = mediaPlayer.getCurrentPosition();

                for (SubtitleLine line : subtitles.lines.values()) {
                    if (millis >= line.start.millis && millis <= line.end.millis) {
                        showSubtitle(line);
                        break;

                    } else {
                        if(millis > line.end.millis)
                            showSubtitle(null);
                    }
                }

            }
            if(handler != null)
                handler.postDelayed(this, 100);
        }
    };

    /**
     * A null line hides the view; otherwise the line's text is rendered as HTML.
     */
    public void showSubtitle(SubtitleLine line) {
        if (line == null) {
            this.subtitleView.setVisibility(View.INVISIBLE);
        } else {
            this.subtitleView.setText(Html.fromHtml(line.text));
            this.subtitleView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Loads the SRT subtitles for the current stage off the main thread and starts the subtitle
     * loop when done.
     */
    public class SubtitleLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Gateway subtitles by default, the zh variants when the default locale language
                // is zh, and the sensor pair when the sensor video is current; a zh locale in the
                // sensor stage ends on new_sensor_sub_zh.
                int subID = R.raw.new_gateway_sub;
                String subtitleName = "new_gateway_sub.srt";

                final boolean isChinese = Locale.getDefault().getLanguage().equals("zh");
                if(isChinese) {
                    subID = R.raw.new_gateway_sub_zh;
                    subtitleName = "new_gateway_sub_zh.srt";
                }

                if(resourceId == R.raw.new_sensor) {
                    subID = R.raw.new_sensor_sub;
                    subtitleName = "new_sensor_sub.srt";

                    if(isChinese) {
                        subID = R.raw.new_sensor_sub_zh;
                        subtitleName = "new_sensor_sub_zh.srt";
                    }
                }

                // import SRT sub file
                InputStream subImportIS = getResources().openRawResource(subID);
                try {
                    SrtParser sp = new SrtParser();
                    subtitles = sp.parse(subtitleName, subImportIS);
                } finally {
                    subImportIS.close();
                }
            } catch (Exception e) {
                // On any error subtitles keeps its previous value, and the loop starts only if
                // that value is non-null.
                e.printStackTrace();
                Logger.error(TAG, "error in importing subs");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onSubtitlesReady(result);

            super.onPostExecute(result);
        }

        /**
         * Runs on the main thread; clears old text before the loop starts, and starts nothing if
         * the handler was dropped.
         */
        protected void onSubtitlesReady(Void result) {
            if(subtitles != null) {
                subtitleView.setText("");

                if(handler != null)
                    handler.post(subtitleRunnable);
            }
        }
    }
}
