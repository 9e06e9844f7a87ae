/*
 * Lets the user choose the server address the app talks to, either by typing it or by picking from
 * a server list fetched from a settings endpoint when the screen opens. Each request runs in a
 * ServerUrlTask on a worker thread, which stores the body in the shared response field and posts
 * message 1 (failure) or 2 (success) to ServerResponseHandler on the main thread. The first
 * success after onCreate parses that body into the list. Saving runs the same task against the
 * typed address, and only a reply containing "resultCode" stores the address and closes the
 * screen.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.presencepro.LoadingIndicator;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.DynamicUrlAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.protectedpro.R;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.parser.ConnectionSettingsParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Server URL 설정 화면
 */
public class PPDynamicUrlSettingActivity extends Activity {

    private Button cancelButton;
    private Button saveButton;

    private EditText urlInput;

    private ListView serverList;
    private RelativeLayout dynamicUrlLayout;
    private RelativeLayout urlCancelLayout = null;

    /**
     * Address the screen will save. It starts as the app's current server address and is rewritten
     * by the text watcher, the Done key, the clear control and setUrl.
     */
    public String baseUrl = PPApp.getServerUrl();

    /**
     * Task started by saveUrl. doInBackground compares itself with this field to tell a save probe
     * from the initial settings fetch, which is never stored here.
     */
    private ServerUrlTask urlTask = null;

    /**
     * Body of the most recently finished request, written on the worker thread and read by
     * loadServerList. A fetch reply and a save reply both overwrite it.
     */
    private String response = "";
    private static boolean responseHandled = false;

    private final ServerResponseHandler responseHandler = new ServerResponseHandler(this);

    private static class ServerResponseHandler extends Handler {
        /**
         * Holds the activity only weakly, so a queued message does not keep a closed screen alive,
         * and each use checks for null.
         */
        private final WeakReference<PPDynamicUrlSettingActivity> activityRef;

        public ServerResponseHandler(PPDynamicUrlSettingActivity act) {
            activityRef = new WeakReference<PPDynamicUrlSettingActivity>(act);
        }

        @Override
        public void handleMessage(Message m) {

            PPDynamicUrlSettingActivity act = activityRef.get();

            // what 1 is sent when the background task throws, or when a save probe's reply lacks
            // "resultCode". what 2 is sent when a reply contains "resultCode".
            switch (m.what) {
                case 1: {
                    LoadingIndicator.dismiss();

                    Logger.debug("PPDynamicUrlSettingActivity", "SERVER_RESPONSE_ERROR");
                    // The dialog is skipped when the activity has been collected or is already
                    // finishing.
                    if (act != null && !act.isFinishing())
                        act.showErrorDialog(PPApp.appContext.getString(R.string.err_msg_server_response));
                }
                break;

                case 2: {

                    // The first success after onCreate parses the last reply into the list and
                    // sets the flag. A save reply has already been stored in doInBackground.
                    if (!responseHandled && act != null) {
                        responseHandled = true;

                        act.loadServerList();
                    }

                    // Runs on every success message, including after the list was already filled,
                    // so the indicator shown by saveUrl is always taken down.
                    LoadingIndicator.dismiss();

                    Logger.debug("PPDynamicUrlSettingActivity", "SERVER_RESPONSE_SUCCESS");
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dynamic_url_setting);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        saveButton = (Button) findViewById(R.id.btn_save);

        urlInput = (EditText) findViewById(R.id.et_url);
        urlInput.setOnClickListener(clickListener);

        urlCancelLayout = (RelativeLayout) findViewById(R.id.layout_url_cancel);
        urlCancelLayout.setOnClickListener(clickListener);

        serverList = (ListView) findViewById(R.id.lv_servers);

        // The saved address takes priority over the app's current one; both branches show the
        // clear control.
        if (PPApp.preferences.getSavedServerUrl() == null) {
            urlInput.setText(baseUrl);
            urlCancelLayout.setVisibility(View.VISIBLE);
        } else {
            urlInput.setText(PPApp.preferences.getSavedServerUrl());
            urlCancelLayout.setVisibility(View.VISIBLE);
        }

        // Puts the cursor after the prefilled text.
        urlInput.setSelection(urlInput.length());

        dynamicUrlLayout = (RelativeLayout) findViewById(R.id.layout_dynamic_url);
        dynamicUrlLayout.setBackgroundResource(R.drawable.bg_round_rect);

        cancelButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    baseUrl = urlInput.getText().toString();
                }
                // Returning false leaves the action unconsumed, so the framework's default Done
                // handling still runs.
                return false;
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change passes through here, including setText calls from setUrl and the
                // clear control.
                baseUrl = PPDynamicUrlSettingActivity.this.urlInput.getText().toString();

                // An empty field falls back to the default main address, so saveUrl never probes
                // an empty base.
                if (baseUrl.equals("")) {
                    baseUrl = "https://main.vendor.example";
                    urlInput.setHint("https://main.vendor.example");
                    PPApp.preferences.setDeveloperServer(false);
                    urlCancelLayout.setVisibility(View.GONE);
                } else if (baseUrl.equals("https://staging.vendor.example")
                        || baseUrl.equals("https://dev.vendor.example")) {
                    // Only the two fixed non-production addresses mark the developer server; any
                    // other text clears the flag.
                    PPApp.preferences.setDeveloperServer(true);
                    urlCancelLayout.setVisibility(View.VISIBLE);
                } else {
                    PPApp.preferences.setDeveloperServer(false);
                    urlCancelLayout.setVisibility(View.VISIBLE);
                }

                // Any edit shows the server list again.
                setServerListVisible(true);
            }
        });

        // Reset before the first fetch so that the first success message fills the server list.
        // The field is static, so it is shared by every instance of this screen.
        responseHandled = false;

        // This fetch is not stored in urlTask and shows no loading indicator; a non-200 reply
        // sends no message, leaving the list empty.
        fetchSettings();
    }

    /**
     * The parser fills the list passed to it inside an Object array. The adapter is replaced only
     * when at least one entry comes back, so an empty or unparseable body keeps the previous list.
     */
    public void loadServerList() {
        List<PPConnectionSettingsModel> serverListData = new ArrayList<PPConnectionSettingsModel>();
        new ConnectionSettingsParser().parse(response, new Object[]{serverListData});

        if (serverListData != null && serverListData.size() > 0) {
            DynamicUrlAdapter adapter = new DynamicUrlAdapter(PPDynamicUrlSettingActivity.this, R.layout.dynamic_url_row, serverListData);
            serverList.setAdapter(adapter);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_cancel:
                    // Cancel returns result 1, the same code a successful save returns.
                    setResult(1);
                    finish();
                    break;

                case R.id.btn_save:
                    saveUrl();
                    break;

                case R.id.et_url:
                    setServerListVisible(true);
                    break;

                case R.id.layout_url_cancel:
                    // Clearing the text fires the watcher, which already resets baseUrl and hides
                    // this control; the next two lines repeat that.
                    urlInput.setText("");
                    baseUrl = "https://main.vendor.example";
                    urlCancelLayout.setVisibility(View.GONE);

                    break;
            }
        }
    };

    /**
     * Saves at once: setText fires the watcher, which sets baseUrl to the same text, then saveUrl
     * probes it.
     */
    public void setUrl(String url) {
        baseUrl = url;
        urlInput.setText(url);
        saveUrl();
    }

    private void setServerListVisible(boolean isVisible) {
        if (isVisible) {
            serverList.setVisibility(View.VISIBLE);
        } else {
            serverList.setVisibility(View.GONE);
        }
    }

    private void fetchSettings() {
        new ServerUrlTask().execute("https://config.vendor.example/espapi/cloud/json/settings");
    }

    private void saveUrl() {
        // The field is assigned before execute so the worker sees itself as urlTask. A second save
        // replaces it, and the earlier save's reply is then handled like a fetch reply.
        urlTask = new ServerUrlTask();
        // The probe path is appended directly, so a base "B" is probed as "B/cloud/json/", and a
        // base ending in a slash gives a double slash.
        urlTask.execute(baseUrl + "/cloud/json/");

        LoadingIndicator.show(PPDynamicUrlSettingActivity.this, false);

        // Only ever sets the flag; clearing it is left to the text watcher.
        if (baseUrl.equals("https://staging.vendor.example") || baseUrl.equals("https://dev.vendor.example")) {
            PPApp.preferences.setDeveloperServer(true);
        }

        Logger.debug("PPDynamicUrlSettingActivity", "URL = " + baseUrl);
    }

    /*
     * Exceptional error dialog
     */
    private void showErrorDialog(String msg) {
        // The button has no action beyond closing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(PPDynamicUrlSettingActivity.this);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }


    /*
     * 서버 URL 응답 확인
     */
    private class ServerUrlTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            Logger.debug("PPDynamicUrlSettingActivity", "Http connect request for response==============");
            URL url;

            StringBuffer respBuffer = new StringBuffer();

            try {

                String strurl = params[0];
                url = new URL(strurl);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

                if (urlConn != null) {

                    // Connect timeout is 10,000 ms; no read timeout is set here.
                    urlConn.setConnectTimeout(10000);

                    urlConn.setUseCaches(false);

                    // Any other status leaves the buffer empty, so response becomes "".
                    if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader tmp = new InputStreamReader(urlConn.getInputStream());
                        BufferedReader reader = new BufferedReader(tmp);
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, which is enough for the
                            // containment check below.
                            respBuffer.append(line);
                        }
                        reader.close();
                        urlConn.disconnect();
                    }

                }

                response = respBuffer.toString();

                // A reply counts as valid if "resultCode" appears anywhere in the body. A non-200
                // status leaves the body empty; for a saveUrl probe that shows the error dialog.
                if (response.contains("resultCode")) {
                    // A reply to the saveUrl probe writes baseUrl and its preference, and the
                    // screen closes with result 1.
                    if (this == urlTask) {
                        //서버 URL이 정상인 경우에만 저장
                        PPApp.setServerUrl(baseUrl, this);
                        // The address is stored only after the probe replied with "resultCode".
                        PPApp.preferences.setSavedServerUrl(baseUrl);

                        responseHandler.sendEmptyMessage(2);
                        // Result 1 is set and the screen closed from the worker thread right after
                        // posting success.
                        setResult(1);
                        finish();
                    } else {
                        responseHandler.sendEmptyMessage(2);
                    }
                } else if (this == urlTask) {
                    responseHandler.sendEmptyMessage(1);
                }

                Logger.debug("PPDynamicUrlSettingActivity", "url== " + url);
                Logger.debug("PPDynamicUrlSettingActivity", "Response== " + response);

            } catch (Exception err) {

                // Any exception from either task, such as a malformed address or a connection
                // failure, sends message 1, so a failed initial fetch also shows the error dialog.
                Logger.error("PPDynamicUrlSettingActivity", "Server URL Exception = " + err.getMessage());

                responseHandler.sendEmptyMessage(1);
            }

            return null;
        }

    }
}
