/*
 * Finds a TED energy gateway on the local network and activates it with the cloud. When
 * AppUtils.getNetworkType returns 1, stats.xml is fetched from the configured gateway address; if
 * that fails or the body lacks "TED", LocalAddressThread finds the phone's IPv4 address and
 * ActivityHandler queues one fetch task for each address of that /24 subnet. The first body
 * containing "TED" fixes tedIpAddress, cancels the scan and asks for CalibratorStatus.xml, whose
 * parsed GatewayID, GWVERSION and Activated values lead to a DeviceManager activation request.
 * When the reply to request 159 arrives, configureDevice either writes the activation settings to
 * the gateway or fetches its third-party status and registers the device. Fetch tasks and threads
 * run off the main thread and reach the UI only through ActivityHandler messages, sharing the
 * activity's fields such as tedIpAddress, activated, activating, scanStarted and tedFound.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovik.presencepro.AppUtils;
import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.handler.ResponseHandler;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.models.PPDeviceActivationInformationModel;
import com.ixrovik.virtuoso.models.PPDeviceRegistrationInfoModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements ResponseListener so that DeviceManager replies reach onSuccess and onFailure, but
 * only while screenTracker is registered, that is between onResume and onPause.
 */
public class PPTedDeviceSetupActivity extends Activity implements ResponseListener {

    // Log Tag
    private final static String TAG = "PPTedDeviceSetupActivity";

    // Handler messages
    private static final int GOT_IP_LOACL_ADDRESS = 0;
    private static final int FOUND_TED = 1;
    private static final int DEVICE_ACTIVATION_REQ = 2;
    /**
     * Sent from parseXml whenever an Activated element reads "1", and from the ThirdParty branch
     * of the fetch task.
     */
    private static final int CHECK_ACTIVATTION = 5;
    /**
     * Sent by a failed fetch while the network type is not 1; it shows the connect prompt and
     * cancels the scan.
     */
    private static final int GATEWAY_NOT_CONFIGURED_CELL = 6;
    private static final int ACTIVATION_FAIL = 7;

    // Local variables
    private final ActivityHandler handler = new ActivityHandler(this);
    private Button cancelButton = null;
    private Button okButton = null;
    private Button errorOkayButton = null;
    private TextView plugGatewayText = null;
    private TextView foundTedText = null;
    private TextView doneVerifyingText = null;
    private TextView connectWifiText = null;
    private TextView tedSuccessText = null;
    private TextView tedErrorText = null;
    private TextView checkWifiText = null;

    private ImageView wifiIcon = null;
    private ImageView tedIcon = null;

    private ProgressBar progressBar = null;

    // strings
    private String xmlResponse;
    /**
     * Text of the GatewayID element, set by parseXml; configureDevice combines it with mtuId into
     * deviceId.
     */
    private String gatewayId = null;
    /**
     * Digits of the GWVERSION text as returned by AppUtils.extractDigits; configureDevice parses
     * it as an int and compares it with 601 to pick the setup path.
     */
    private String gatewayVersion = null;
    /**
     * Text of the Activated element; "1" counts as activated. It stays null until a response with
     * that element has been parsed.
     */
    private String activated = null;
    private String host = null;
    private String mtuId = null;
    private String mtuDeviceId = null;
    /**
     * Built as "MTU" + gatewayId + "-" + mtuId; for example, gateway "1A2B" and MTU "3C" give
     * "MTU1A2B-3C". It is passed to the naming screen and to registerDevice.
     */
    private String deviceId = null;
    private String results = null;

    private int counter = 0;
    /**
     * Replaced by DeviceManager's activation info when request 159 succeeds; its host, uri, port,
     * ssl and key values go into the setSystemData URLs.
     */
    private PPDeviceActivationInformationModel activationInfo = null;
    private PPDeviceRegistrationInfoModel registrationInfo = null;

    // Response handle
    private final ResponseHandler screenTracker = new ResponseHandler(this);

    private final DeviceManager deviceManager = DeviceManager.getInstance();

    /**
     * Written by LocalAddressThread on its own thread and read by the handler after
     * GOT_IP_LOACL_ADDRESS arrives.
     */
    private String localIpAddress = null;
    private String subnetPrefix = null;
    /**
     * Host part of the URL whose body contained "TED", set in doInBackground; every later gateway
     * URL is built from it.
     */
    private String tedIpAddress = null;

    /**
     * Holds only the most recently started fetch task and is overwritten each time a new one
     * starts; the scan's tasks are tracked in scanTasks.
     */
    private TedXmlFetchTask scanTask = null;
    /**
     * Keeps every task of the subnet scan so that FOUND_TED and GATEWAY_NOT_CONFIGURED_CELL can
     * cancel them.
     */
    private Vector<TedXmlFetchTask> scanTasks = null;

    /**
     * Set by the handler once the subnet scan is queued. Until then, each fetch that neither finds
     * the gateway nor succeeds starts a LocalAddressThread; the handler checks this flag so the
     * scan is queued only once.
     */
    private boolean scanStarted = false;
    /**
     * Set after configureDevice sends the setSystemData calls and on activation success. It stops
     * DEVICE_ACTIVATION_REQ from repeating once Activated is "1" and suppresses ACTIVATION_FAIL.
     */
    private boolean activating = false;
    private boolean pending = false;
    private boolean tedFound = false;

    /**
     * Advanced once a second by progressThread, wrapped back to 0 when it reaches 100, and reset
     * by configureDevice.
     */
    private int progressTicks = 0;
    /**
     * Bar maximum. Because progressTicks wraps at 100, the bar shows at most 100 of 400, and the
     * while condition stays true, so the thread runs until onDestroy interrupts it.
     */
    private final int progressMax = 400;
    private Thread progressThread = null;
    private int pendingCount = 0;
    private int pendingTotal = 0;

    public PPTedDeviceSetupActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ted_setup);
        initViews();
    }

    // Handles button clicks
    View.OnClickListener clickListener = new View.OnClickListener() {

        // Cancel and error-okay both close the screen. Okay opens PPNameRegisteredDeviceActivity
        // with deviceId, a fixed description, device type 1002 and the session location, using
        // request code 3114.
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {

            if (v == cancelButton) {
                finish();
            } else if (v == okButton) {
                Intent i = new Intent(PPTedDeviceSetupActivity.this,
                        PPNameRegisteredDeviceActivity.class);
                i.putExtra("deviceId", deviceId);
                i.putExtra("description", "TED Energy Meter");
                i.putExtra("deviceType", 1002);
                i.putExtra("locationId", PPApp.session.getLocationId());

                PPTedDeviceSetupActivity.this.startActivityForResult(i, 3114);

            } else if (v == errorOkayButton) {
                finish();
            }
        }
    };

    /**
     * Registers under TAG, the same key that onPause unregisters, so replies are only delivered
     * while the screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.registerHandler(screenTracker, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(TAG);
    }

    /**
     * Interrupting the thread makes its sleep throw InterruptedException, which ends the progress
     * loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressThread != null) {
            progressThread.interrupt();
        }
    }

    /**
     * Request 159 carries the activation info. configureDevice needs gatewayId, gatewayVersion and
     * tedIpAddress, which are already set by the earlier CalibratorStatus parse. Request 150 is
     * only logged.
     */
    @Override
    public void onSuccess(int reqNum, int entityId, int customId, Object result, String msg) {
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.hide();
        }

        switch (reqNum) {
            case 150:
                Logger.debug(TAG, "REQ_POST_REGISTER_DEVICE SUCCESS");
                break;
            case 159:
                activationInfo = deviceManager.getDeviceActivationInfo();
                configureDevice();
                Logger.debug(TAG, "REQ_GET_DEVICE_ACTIVATION_INFO_AT_LOCATION SUCCESS");
                break;
            default:
                break;
        }
    }

    /**
     * Failures are only logged after the loading indicator is hidden; the screen keeps its current
     * state.
     */
    @Override
    public void onFailure(int reqNum, int errorCode, int statusCode, Object result, String msg) {
        if (LoadingIndicator.isShowing()) {
            LoadingIndicator.hide();
        }

        switch (reqNum) {
            case 150:
                Logger.error(TAG, "REQ_POST_REGISTER_DEVICE FAILURE");
                break;
            case 159:
                Logger.error(TAG, "REQ_GET_DEVICE_ACTIVATION_INFO_AT_LOCATION FAILURE");
                break;
            default:
                break;
        }
    }

    /**
     * Initializes the views and starts looking for the gateway on the local network.
     */
    public void initViews() {

        cancelButton = (Button) findViewById(R.id.btncancel);
        okButton = (Button) findViewById(R.id.btn_okay);
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);

        errorOkayButton = (Button) findViewById(R.id.btn_error_okay);
        errorOkayButton.setOnClickListener(clickListener);

        plugGatewayText = (TextView) findViewById(R.id.tv_plug_gateway);
        foundTedText = (TextView) findViewById(R.id.tv_found_ted);
        doneVerifyingText = (TextView) findViewById(R.id.tv_done_verifying);
        connectWifiText = (TextView) findViewById(R.id.tv_connect_wifi);
        tedSuccessText = (TextView) findViewById(R.id.tv_ted_success);
        tedErrorText = (TextView) findViewById(R.id.tv_ted_error);
        checkWifiText = (TextView) findViewById(R.id.tv_check_wifi);

        wifiIcon = (ImageView) findViewById(R.id.iv_icon_wifi);
        tedIcon = (ImageView) findViewById(R.id.iv_icon_ted);

        progressBar = (ProgressBar) findViewById(R.id.pro);

        // These must exist before the fetch below starts, because its background thread and the
        // handler use scanTasks.
        scanTasks = new Vector<>();
        activationInfo = new PPDeviceActivationInformationModel();
        registrationInfo = new PPDeviceRegistrationInfoModel();
        progressBar.setMax(progressMax);

        // Sets the bar's progress from this background thread once a second.
        progressThread = new Thread() {
            public void run() {
                try {
                    while (progressTicks <= progressMax) {
                        progressBar.setProgress(progressTicks);
                        sleep(1000);
                        progressTicks++;
                        if (progressTicks == 100) {
                            progressTicks = 0;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        progressThread.start();

        // The gateway is queried only when getNetworkType returns 1. For any other value, the
        // connect prompt and wifi icon are shown and no search starts.
        if (AppUtils.getNetworkType(this) == 1) {
            // Asks the gateway at its address first (a setting, by default the gateway's fixed address)
            scanTask = new TedXmlFetchTask();
            // If this fetch fails or its body lacks "TED", doInBackground starts
            // LocalAddressThread, which leads to the subnet scan.
            scanTask.execute("http://" + PPApp.session.getTedGatewayAddress() + "/stats.xml");
        } else if (AppUtils.getNetworkType(this) != 1) {
            plugGatewayText.setVisibility(View.INVISIBLE);
            connectWifiText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            wifiIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Issues the http request appropriate to set the ted calibrator values for that model.
     */
    private void configureDevice() {
        deviceId = "MTU" + gatewayId + "-" + mtuId;
        // gatewayVersion must hold digits here, because a null or non-numeric value makes parseInt
        // throw. Versions below 601 get the activation settings written through three
        // setSystemData calls, each on its own task.
        if (Integer.parseInt(gatewayVersion) < 601) {

            // The first call sets field 3ACTH to the activation host, the second sets 3ACTP to the
            // uri, and the third sets 3ACT with port, ssl flag and activation key as separate
            // parameters.
            String setupTedUrl = "http://" + tedIpAddress
                    + "/api/setSystemData.cgi?FIELD=3ACTH&VALUE="
                    + activationInfo.getHost();

            scanTask = new TedXmlFetchTask();
            scanTask.execute(setupTedUrl);

            Logger.debug(TAG, "Request set system data host");

            setupTedUrl = "http://" + tedIpAddress
                    + "/api/setSystemData.cgi?FIELD=3ACTP&VALUE="
                    + activationInfo.getUri();

            scanTask = new TedXmlFetchTask();
            scanTask.execute(setupTedUrl);

            Logger.debug(TAG, "Request set system data uri");

            setupTedUrl = "http://" + tedIpAddress
                    + "/api/setSystemData.cgi?FIELD=3ACT&P="
                    + activationInfo.getPort()
                    + "&S=" + activationInfo.getSsl()
                    + "&C=" + activationInfo.getDevcieActivationKey();

            scanTask = new TedXmlFetchTask();
            scanTask.execute(setupTedUrl);

            Logger.debug(TAG, "Request set system data port ssl activatekey");

            // Switches the screen to the verifying step and restarts the progress count.
            tedIcon.setVisibility(View.VISIBLE);
            foundTedText.setVisibility(View.INVISIBLE);
            doneVerifyingText.setVisibility(View.VISIBLE);
            progressTicks = 0;

            // A "TED" body from this fetch triggers FOUND_TED again, which fetches
            // CalibratorStatus.xml. With activating now true and Activated "1", parseXml sends
            // CHECK_ACTIVATTION and no new activation request goes out.
            setupTedUrl = "http://" + tedIpAddress + "/stats.xml";
            scanTask = new TedXmlFetchTask();
            scanTask.execute(setupTedUrl);

            activating = true;
        } else {
            // For version 601 and above, thirdparty.xml is fetched and its ThirdParty branch
            // checks activation, while the device is registered under deviceId and type "1002";
            // the reply to request 150 is only logged.
            foundTedText.setVisibility(View.INVISIBLE);

            String setupTedUrl = "http://" + tedIpAddress
                    + "/api/thirdparty.xml";

            scanTask = new TedXmlFetchTask();
            scanTask.execute(setupTedUrl);

            deviceManager.registerDevice(TAG, deviceId, "1002");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child's result code, not the request code, is compared with 3114; on a match this
        // screen closes as well.
        if (resultCode == 3114) {
            this.finish();
        }
    }

    /**
     * Parses an xml response received from the TED gateway.
     *
     * @param xml The xml response String.
     */
    private void parseXml(String xml) {
        // Each START_TAG of a wanted element sets its flag, and the next TEXT event takes the
        // value and clears the flag. Results are stored in the activity's fields.
        String sTag = null;
        boolean getGWID = false;
        boolean getGWVER = false;
        boolean getActivated = false;
        boolean getResults = false;
        boolean getHost = false;
        boolean getMTUID = false;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            // Builds "MTU" + gatewayId + "-" + mtuId for the debug log only; deviceId is built
            // separately in configureDevice.
            StringBuilder sb = new StringBuilder();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // At START_DOCUMENT no tag is open yet, so getName returns null here.
                        sTag = parser.getName();
                        Logger.debug(TAG, "START_DOCUMENT sTag = " + sTag);
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        Logger.debug(TAG, "END_DOCUMENT");
                        break;
                    case XmlPullParser.START_TAG:
                        sTag = parser.getName();
                        Logger.debug(TAG, "START_TAG sTag = " + sTag);
                        if (sTag.equals("GatewayID")) {
                            getGWID = true;
                        } else if (sTag.equals("GWVERSION")) {
                            getGWVER = true;
                        } else if (sTag.equals("Activated")) {
                            getActivated = true;
                        } else if (sTag.equals("Results")) {
                            getResults = true;
                        } else if (sTag.equals("Host")) {
                            getHost = true;
                        } else if (sTag.equals("MTUID1")) {
                            getMTUID = true;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        sTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (getGWID) {
                            Logger.debug(TAG,
                                    "TEXT, GatewayID Text = " + parser.getText());
                            gatewayId = parser.getText();
                            sb.append("MTU");
                            sb.append(gatewayId);
                            sb.append("-");
                            getGWID = false;
                        } else if (getGWVER) {
                            Logger.debug(TAG,
                                    "TEXT, GatewayVer Text = " + parser.getText());
                            if (parser.getText() != null) {
                                // Only the digits of the version text are kept, so that
                                // configureDevice can parse it as a number.
                                gatewayVersion = AppUtils.extractDigits(parser.getText());

                                Logger.debug(TAG,
                                        "extract digit version = " + gatewayVersion);
                            }
                            getGWVER = false;
                        } else if (getActivated) {
                            Logger.debug(TAG,
                                    "TEXT, Activated Text = " + parser.getText());
                            activated = parser.getText();
                            // An activated gateway immediately triggers the success check on the
                            // main thread.
                            if (activated.equals("1")) {
                                handler.sendEmptyMessage(PPTedDeviceSetupActivity.CHECK_ACTIVATTION);
                            }
                            getActivated = false;
                        } else if (getResults) {
                            Logger.debug(TAG,
                                    "TEXT, Activated Text = " + parser.getText());
                            results = parser.getText();
                            getResults = false;
                        } else if (getHost) {
                            Logger.debug(TAG, "TEXT, Host Text = " + parser.getText());
                            host = parser.getText();
                            getHost = false;
                        } else if (getMTUID) {
                            Logger.debug(TAG,
                                    "TEXT, MTUID Text = " + parser.getText());
                            mtuId = parser.getText();
                            sb.append(mtuId);
                            Logger.debug(TAG,
                                    "TEXT, DEVICEID Text = " + sb.toString());
                            mtuDeviceId = null;
                            getMTUID = false;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        }

        Logger.debug(TAG, "Device Id = " + mtuDeviceId);
    }

    /**
     * Each instance fetches one URL given as the first execute argument and stores the body in the
     * shared xmlResponse. It then reacts to the markers "TED", "CalibratorStatus" and "ThirdParty"
     * in that body, while every UI change goes through handler messages.
     */
    private class TedXmlFetchTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
        }

        @Override
        protected Void doInBackground(String... urlStr) {
            Logger.debug(TAG, "Http connect request for xml");

            StringBuffer sb = new StringBuffer();
            try {
                URL url = new URL(urlStr[0]);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                if (connection != null) {
                    // A gateway that does not accept within 10 seconds makes getResponseCode
                    // throw, which sends control to the catch block below.
                    connection.setConnectTimeout(10000);
                    connection.setUseCaches(false);
                    try {
                        int response = connection.getResponseCode();
                        // A status other than 200 leaves the body empty, so no marker matches and
                        // the scan decision below applies.
                        if (response == HttpURLConnection.HTTP_OK) {
                            InputStream is = connection.getInputStream();
                            InputStreamReader isr = new InputStreamReader(is);
                            BufferedReader reader = new BufferedReader(isr);
                            try {
                                String xmlLine;
                                while ((xmlLine = reader.readLine()) != null) {
                                    sb.append(xmlLine);
                                }
                            } finally {
                                reader.close();
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
                // Shared by all running tasks, so the checks below read whatever body was stored
                // last, possibly by another task.
                xmlResponse = sb.toString();
                // The query may carry the activation key, so it is left out of the log.
                Logger.debug(TAG, "url== " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
                Logger.debug(TAG, "xml== " + xmlResponse);

                if (xmlResponse.toString().contains("TED")) {
                    int startIndex = 7;
                    int endIndex = 0;
                    endIndex = url.toString().lastIndexOf("/");
                    tedIpAddress = url.toString().substring(startIndex, endIndex);
                    handler.sendEmptyMessage(PPTedDeviceSetupActivity.FOUND_TED);
                    Logger.debug(TAG, "TED  ip address = " + tedIpAddress);
                    tedFound = true;
                }

                // Several tasks may each start a thread before the scan is queued; the handler's
                // scanStarted check keeps the scan from being queued twice.
                if (!tedFound && !scanStarted) {
                    // Not at its own address: looks for the gateway on the local network.
                    new LocalAddressThread().start();
                }

                // If a response is received send device activation request to
                // cloud.
                if (xmlResponse.contains("CalibratorStatus")) {
                    xmlResponse.replace(" ", "");
                    parseXml(xmlResponse);
                    // Once the activation was sent and the gateway reports it, it is not asked again.
                    if (!activating || !"1".equals(activated)) {
                        handler.sendEmptyMessage(PPTedDeviceSetupActivity.DEVICE_ACTIVATION_REQ);
                    }
                }

                // If a response from the 3rd party api is received, check
                // whether the device is activated.
                if (xmlResponse.contains("ThirdParty")) {
                    xmlResponse.replace(" ", "");
                    parseXml(xmlResponse);

                    Logger.debug(TAG, "m_bActivate = "
                            + activating);

                    // activated must already be set by the parse above, because equals is called
                    // on it.
                    if (activating && activated.equals("1")) {
                        handler.sendEmptyMessage(PPTedDeviceSetupActivity.CHECK_ACTIVATTION);
                        activating = true;

                        Logger.debug(TAG, "SENT CHECK_ACTIVATTION1");
                    }
                }

            } catch (Exception e) {
                // Connection errors end up here. Before the scan starts, an error starts the local
                // address lookup. Afterwards, an error whose message names the configured gateway
                // address reports ACTIVATION_FAIL unless activation is under way.
                if (!tedFound && !scanStarted) {
                    // Not at its own address: looks for the gateway on the local network.
                    new LocalAddressThread().start();
                } else if (e.getMessage() != null) {
                    Logger.error(TAG, e.getMessage());
                    if (e.getMessage().contains(PPApp.session.getTedGatewayAddress())) {
                        if (!activating) {
                            handler.sendEmptyMessage(PPTedDeviceSetupActivity.ACTIVATION_FAIL);
                        }
                    }
                } else {
                    Logger.error(TAG, "Exeption");
                }

                // On any failure, a network type other than 1 switches the screen to the connect
                // prompt.
                if (AppUtils.getNetworkType(PPTedDeviceSetupActivity.this) != 1) {
                    handler.sendEmptyMessage(PPTedDeviceSetupActivity.GATEWAY_NOT_CONFIGURED_CELL);
                }
            }
            return null;
        }
    }

    /**
     * Holds the activity through a WeakReference so that queued messages do not keep it alive. It
     * is created in a field initializer, so it runs on the thread that built the activity.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<PPTedDeviceSetupActivity> activityRef;

        public ActivityHandler(PPTedDeviceSetupActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PPTedDeviceSetupActivity theActivity = activityRef.get();

            if (msg.what == PPTedDeviceSetupActivity.GOT_IP_LOACL_ADDRESS) {
                Logger.debug(TAG,
                        "Recicved Ip address is = " + theActivity.localIpAddress);
                int lastindex = theActivity.localIpAddress.lastIndexOf(".");
                theActivity.subnetPrefix = theActivity.localIpAddress
                        .substring(0, (lastindex + 1));
                Logger.debug(TAG, "subIpAddess Ip address is = "
                        + theActivity.subnetPrefix);

                if (!theActivity.scanStarted) {
                    // With length 255, the loop probes host numbers 0 to 254, each on its own
                    // task.
                    int length = 255;

                    // Probe every address of the local subnet for a TED gateway
                    for (int i = 0; i < length; i++) {
                        theActivity.scanTask = theActivity.new TedXmlFetchTask();
                        theActivity.scanTask.execute("http://" + theActivity.subnetPrefix
                                + Integer.toString(i)
                                + "/stats.xml");
                        Logger.debug(TAG, theActivity.subnetPrefix
                                + Integer.toString(i)
                                + "/stats.xml");

                        theActivity.scanTasks.add(theActivity.scanTask);
                    }
                    theActivity.scanStarted = true;
                }
            } else if (msg.what == PPTedDeviceSetupActivity.FOUND_TED) {
                // remove(i) shifts later tasks down, so each pass of the for loop skips every
                // other task; the do-while repeats until scanTasks is empty.
                do {
                    for (int i = 0; i < theActivity.scanTasks.size(); i++) {
                        theActivity.scanTasks.get(i).cancel(true);
                        theActivity.scanTasks.remove(i);

                        Logger.debug("PPBlueLineSoftwareUpdateActivity5",
                                "m_vector.size = " + theActivity.scanTasks.size());
                    }
                } while (theActivity.scanTasks.size() > 0);

                Logger.debug(TAG, "FOUND TED!");
                theActivity.plugGatewayText.setVisibility(View.INVISIBLE);
                theActivity.foundTedText.setVisibility(View.VISIBLE);

                // Calibration status is asked from the found gateway; its CalibratorStatus body
                // leads to parsing and the activation request.
                String requestXmlURL = "http://" + theActivity.tedIpAddress
                        + "/api/CalibratorStatus.xml";

                theActivity.scanTask = theActivity.new TedXmlFetchTask();
                theActivity.scanTask.execute(requestXmlURL);
            } else if (msg.what == PPTedDeviceSetupActivity.DEVICE_ACTIVATION_REQ) {
                // The reply arrives in onSuccess as request 159 and continues in configureDevice.
                theActivity.deviceManager.requestDeviceActivation(TAG, "1004");
            } else if (msg.what == PPTedDeviceSetupActivity.CHECK_ACTIVATTION) {
                // The flag is checked again on the main thread; success shows the okay button that
                // leads to naming the device.
                if (theActivity.activated.equals("1")) {
                    theActivity.doneVerifyingText.setVisibility(View.INVISIBLE);
                    theActivity.foundTedText.setVisibility(View.INVISIBLE);
                    theActivity.tedIcon.setVisibility(View.INVISIBLE);
                    theActivity.tedSuccessText.setVisibility(View.VISIBLE);
                    theActivity.okButton.setVisibility(View.VISIBLE);
                    theActivity.errorOkayButton.setVisibility(View.INVISIBLE);
                    theActivity.tedErrorText.setVisibility(View.INVISIBLE);
                    theActivity.progressBar.setVisibility(View.INVISIBLE);

                    theActivity.activating = true;

                    Logger.debug(TAG, "Activation success");
                }
            } else if (msg.what == PPTedDeviceSetupActivity.ACTIVATION_FAIL) {
                Logger.error(TAG, "ACTIVATTION FAIL");
                theActivity.tedErrorText.setVisibility(View.VISIBLE);
                theActivity.doneVerifyingText.setVisibility(View.INVISIBLE);
                theActivity.plugGatewayText.setVisibility(View.INVISIBLE);
                theActivity.errorOkayButton.setVisibility(View.VISIBLE);
                theActivity.progressBar.setVisibility(View.INVISIBLE);
                theActivity.tedIcon.setVisibility(View.INVISIBLE);
            } else if (msg.what == PPTedDeviceSetupActivity.GATEWAY_NOT_CONFIGURED_CELL) {
                theActivity.plugGatewayText.setVisibility(View.INVISIBLE);
                theActivity.connectWifiText.setVisibility(View.VISIBLE);
                theActivity.progressBar.setVisibility(View.INVISIBLE);
                theActivity.wifiIcon.setVisibility(View.VISIBLE);

                do {
                    for (int i = 0; i < theActivity.scanTasks.size(); i++) {
                        theActivity.scanTasks.get(i).cancel(true);
                        theActivity.scanTasks.remove(i);

                        Logger.debug(TAG,
                                "m_vector.size = " + theActivity.scanTasks.size());
                    }
                } while (theActivity.scanTasks.size() > 0);
            }
        }
    }

    /**
     * Posts GOT_IP_LOACL_ADDRESS for each non-loopback address shorter than 16 characters, which
     * keeps dotted IPv4 forms (at most 15) and drops longer IPv6 text. When several match,
     * localIpAddress holds the last one written, and the handler scans only once.
     */
    class LocalAddressThread extends Thread {
        public void run() {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            Logger.debug(TAG, "inetAddress.getHostAddress() : "
                                    + inetAddress.getHostAddress().toString());
                            if (inetAddress.getHostAddress().toString()
                                    .length() < 16) {
                                localIpAddress = inetAddress.getHostAddress()
                                        .toString();
                                handler.sendEmptyMessage(PPTedDeviceSetupActivity.GOT_IP_LOACL_ADDRESS);
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                // If interfaces cannot be listed, no address is posted and no scan starts.
                Log.e("Testing", ex.toString());
            }
        }
    }
}
