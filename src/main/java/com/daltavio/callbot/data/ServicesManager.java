/*
 * Wraps the app's HTTP API so that phones can be registered and validated, calls started and their
 * audio uploaded, and call status synced, with each result passed back through a ServiceHandler
 * callback. Every request except register carries the signed fields from getSecureParams, which
 * depend on the userId and servicesKey that register stores in SettingsManager, so register must
 * succeed first. Each successful response also passes through updateOffset, which keeps this
 * singleton's lastOffset in line with the server clock for later signatures. startCall chains on
 * its own into uploadAudio and then uploadComplete.
 */
package com.daltavio.callbot.data;

import android.util.Log;

import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.data.model.CallResult;
import com.daltavio.callbot.data.model.CallResultState;
import com.daltavio.callbot.util.DebugUtil;
import com.daltavio.callbot.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesManager {

    private static String TAG = "services";
    private static ServicesManager INSTANCE;

    /**
     * Shared by every call to the services URL; the S3-style audio upload uses a separate client.
     */
    AsyncHttpClient client;
    /**
     * Minutes by which the local clock runs ahead of the server's, as set by updateOffset; it
     * stays 0 until a response carries a positive "ts".
     */
    private long lastOffset;

    private ServicesManager() {
        setupClient();
    }

    public static ServicesManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ServicesManager();
        }
        return INSTANCE;
    }

    private void setupClient() {
        client = new AsyncHttpClient();
    }

    private String getUrl(String path) {
        // servicesURL ends with a slash, so "app/" gives ".../services/app/".
        return SettingsManager.getInstance().servicesURL + path;
    }

    // REGISTER

    public void register(String phoneNumber, final ServiceHandler<Boolean> handler) {
        // A null phone number returns at once and the handler is never called.
        if (phoneNumber != null) {
            final SettingsManager settings = SettingsManager.getInstance();
            // A new number drops the old key and sets the state to "calling", and this is saved
            // before the request, so a failed request still leaves the old registration cleared.
            if (!phoneNumber.equals(settings.phone)) {
                settings.phone = phoneNumber;
                settings.validated = "calling";
                settings.servicesKey = null;
                settings.save();
            }

            RequestParams params = new RequestParams();
            params.put("action", "register");
            params.put("phone", phoneNumber);
            params.put("deviceId", settings.deviceId);

            client.get(getUrl("app/"), params,  new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                    try {
                        // org.json getString throws on a missing key, so a reply without user_id,
                        // key, validated or trial lands in the catch and then in onFailure(null).
                        if (data != null && data.getString("user_id") != null) {
                            settings.userId = data.getString("user_id");
                            settings.servicesKey = data.getString("key");
                            settings.validated = data.getString("validated");
                            settings.trialUsed = data.getBoolean("trial");
                            settings.save();

                            // Called through getInstance rather than on the outer instance; both
                            // give the same singleton.
                            ServicesManager.getInstance().updateOffset(data);
                            handler.onSuccess();
                            return;
                        }
                    } catch (JSONException e) {
                        DebugUtil.logError(e);
                    }
                    handler.onFailure(null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject data) {
                    DebugUtil.logError(e);
                    handler.onFailure(e);
                }
            });

        }
    }

    // VALIDATE
    public void startValidation(final ServiceHandler<String> handler) {
        // Asks the server for a validation code and passes it to the handler; the offset is
        // updated before the handler runs.
        RequestParams params = getSecureParams();
        params.put("action", "validate");
        params.put("deviceId", SettingsManager.getInstance().deviceId);
        Log.i(TAG, params.toString());

        client.get(getUrl("app/"), params,  new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    DebugUtil.log("startValidation response: " + data);
                    if (data != null && data.getString("code") != null) {
                        ServicesManager.getInstance().updateOffset(data);
                        handler.onSuccess(data.getString("code"));
                        return;
                    }
                } catch (JSONException e) {
                    DebugUtil.logError(e);
                }
                handler.onFailure(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject data) {
                DebugUtil.logError(e);
                handler.onFailure(e);
            }
        });
    }

    /**
     * Any failure here, whether a transport error, a null body or a missing "validated", stores
     * "failed" as the validated state, so the caller can read the outcome from SettingsManager.
     */
    public void checkValidation(final ServiceHandler<Boolean> handler) {
        RequestParams params = getSecureParams();
        params.put("action", "validate_status");
        params.put("deviceId", SettingsManager.getInstance().deviceId);

        client.get(getUrl("app/"), params,  new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                SettingsManager settings = SettingsManager.getInstance();

                if (data != null) {
                    try {
                        if (data.getString("validated") != null) {
                            ServicesManager.getInstance().updateOffset(data);

                            settings.validated = data.getString("validated");
                            settings.save();
                            handler.onSuccess();
                            return;
                        }
                    } catch (JSONException e) {
                        DebugUtil.logError(e);
                    }
                }

                settings.validated = "failed";
                settings.save();
                handler.onFailure(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject data) {
                SettingsManager settings = SettingsManager.getInstance();
                settings.validated = "failed";
                settings.save();

                DebugUtil.logError(e);
                handler.onFailure(e);
            }
        });
    }

    // CALL

    public void startCall(final Call call, final ServiceHandler<Call> handler) {
        // The call is saved locally before any network work, so it exists on the device even if
        // the request fails.
        DataManager.getInstance().saveCall(call);

        RequestParams params = getSecureParams();
        params.put("action", "start_call");
        params.put("call_id", call.id);
        if (call.receipt != null) {
            params.put("receipt", call.receipt);
        }
        params.put("duration","" + call.duration);

        ArrayList<CallResult> results = call.getResults();

        // Starts the buffer with room for about 12 characters per phone.
        StringBuffer phones = new StringBuffer(results.size()*12);

        Iterator<CallResult> i = results.iterator();
        while (i.hasNext()) {
            CallResult result = i.next();
            // Each number is followed by a comma, trailing one included: phones 555 and 666 give
            // "555,666,".
            phones.append(result.phone + ",");
        }

        params.put("phones", phones.toString());

        Log.i("callbot", "startCall Request: " + params.toString());

        client.get(getUrl("app/"), params,  new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                SettingsManager settings = SettingsManager.getInstance();

                try {
                    Log.i("callbot", "startCall Response: " + data);

                    if (data != null && data.getString("call_id") != null) {
                        ServicesManager services = ServicesManager.getInstance();
                        services.updateOffset(data);

                        // serverId is saved before uploading because uploadAudio builds the object
                        // key from it.
                        call.serverId = data.getString("call_id");
                        DataManager.getInstance().saveCall(call);

                        // The upload runs on its own; the handler below gets success without
                        // waiting for it, and an upload failure never reaches this handler.
                        services.uploadAudio(call, data.getString("id"), data.getString("policy"), data.getString("signature"), data.getString("dir"));

                        // Any started call uses up the trial, and the flag is written once.
                        if (!settings.trialUsed) {
                            settings.trialUsed = true;
                            settings.save();
                        }

                        handler.onSuccess(call);
                        return;
                    }
                } catch (JSONException e) {
                    DebugUtil.logError(e);
                }
                handler.onFailure(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject data) {
                DebugUtil.logError(e);
                handler.onFailure(e);
            }
        });
    }

    /**
     * Posts the call's audio as a multipart form to uploadURL, using the key, policy, signature
     * and directory the server returned from start_call. For directory "d" and serverId "42" the
     * object key is "d/42.wav". Only a successful upload goes on to uploadComplete.
     */
    private void uploadAudio(final Call call, String s3Key, String s3Policy, String s3Signature, String directory) {
        RequestParams params = new RequestParams();
        params.put("AWSAccessKeyId", s3Key);
        String uploadPath = directory + "/" + call.serverId + ".wav";
        params.put("key", uploadPath);

        params.put("policy", s3Policy);
        params.put("acl", "public-read");
        params.put("Content-Type", "audio/wav");
        params.put("signature", s3Signature);
        try {
            params.put("file", new File(call.getAudioFile()), "audio/wav");
        } catch (FileNotFoundException e) {
            // If the audio file is missing the error is only logged and the form is still posted
            // without a file part.
            DebugUtil.logError(e);
        }

        Log.i("callbot", "uploading audio: " + uploadPath);

        AsyncHttpClient amazonClient = new AsyncHttpClient();
        amazonClient.post(SettingsManager.getInstance().uploadURL, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ServicesManager.this.uploadComplete(call);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

        });
    }

    /**
     * Tells the server the audio for this serverId is in place, then saves the call again. Errors
     * are only logged, since no handler exists at this point.
     */
    private void uploadComplete(final Call call) {
        RequestParams params = getSecureParams();
        params.put("action", "upload_complete");
        params.put("call_id", call.serverId);

        DebugUtil.log("uploadComplete request: " + params.toString());

        client.get(getUrl("app/"), params,  new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                if (data != null) {
                    Log.i("callbot", "UPLOAD COMPLETE RESPONSE" + data.toString());
                    ServicesManager.getInstance().updateOffset(data);

                    DataManager.getInstance().saveCall(call);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject data) {
                DebugUtil.logError(e);
            }
        });
    }


    /**
     * Fetches the server's state for a call already started, keyed by serverId.
     */
    public void syncCall(final Call call, final ServiceHandler<Call> handler) {
        RequestParams params = getSecureParams();
        params.put("action", "call_status");
        params.put("call_id", call.serverId);
        // lastSync 0 means never synced, so the first request leaves out last_ts.
        if (call.lastSync > 0) {
            params.put("last_ts", call.lastSync);
        }

        DebugUtil.log("syncCall request: " + params.toString());

        client.get(getUrl("app/"), params,  new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    DebugUtil.log("syncCall response: " + data);
                    if (data != null && data.getString("_id") != null) {
                        // The server timestamp is kept as a double and sent back as last_ts on the
                        // next sync.
                        call.lastSync = data.getDouble("ts");
                        call.called = data.getInt("called");

                        if (data.has("results")) {
                            JSONObject serverResults = data.getJSONObject("results");
                            ArrayList<CallResult> results = call.getResults();
                            // Results are matched by phone number; phones absent from the server's
                            // map keep their current state.
                            for (CallResult result : results) {
                                if (serverResults.has(result.phone)) {
                                    JSONObject resultData = serverResults.getJSONObject(result.phone);

                                    if (resultData.has("status")) {
                                        result.state = CallResultState.getCallResultState(resultData.getString("status"));
                                    } else {
                                        // A phone listed without a status is set to READY.
                                        result.state = CallResultState.READY;
                                    }
                                }
                            }
                        }

                        DataManager.getInstance().saveCall(call);

                        handler.onSuccess(call);
                        return;
                    }
                } catch (JSONException e) {
                    DebugUtil.logError(e);
                }
                handler.onFailure(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject data) {
                DebugUtil.logError(e);
                handler.onFailure(e);
            }
        });
    }

    // HELPERS

    private void updateOffset(JSONObject data) {
        // A missing or non-numeric "ts" leaves ts at 0, so lastOffset keeps its old value.
        long ts = 0;
        try {
            ts = data.getLong("ts");
        } catch (JSONException e) {
        }
        if (ts > 0) {
            // Works in whole minutes: local 1000 with server ts 990 gives an offset of 10.
            lastOffset = (System.currentTimeMillis() / 1000 / 60) - ts;
        }
    }

    /**
     * Builds the fields every authenticated request needs: the user id, a minute count shifted to
     * the server's clock, and an MD5 of that minute combined with servicesKey and fixed text. With
     * offset 10 and a local minute of 1005, ts is "995". The server presumably recomputes the
     * hash, so the minute must be close to its own.
     */
    private RequestParams getSecureParams() {
        RequestParams params = new RequestParams();
        String ts =  Long.toString(System.currentTimeMillis() / 1000 / 60  - lastOffset);
        params.put("ts", ts);
        SettingsManager settings = SettingsManager.getInstance();
        params.put("uid", settings.userId);
        params.put("st", StringUtil.md5("c" + ts + "b" + settings.servicesKey + "o256t"));
        return params;
    }

    /**
     * Callback base with empty defaults, so callers override only the methods they need; errors
     * may be null when the reply was readable but incomplete.
     */
    public static class ServiceHandler<T> {

        public void onSuccess(T response) {
        }

        /**
         * Lets responses with no value reuse the one-argument method with a null response.
         */
        public void onSuccess() {
            onSuccess(null);
        }

        public void onFailure(Throwable error) {
        }


    }
}
