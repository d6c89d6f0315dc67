/*
 * Obtains a device ID and reputation score for the host app, prepares a WebView, sets up crash
 * logging and a monitor service, and can check the server for a downloadable SDK update. init
 * stores the app credentials and server URL as shared parameters and starts the monitor.
 * getDeviceId (version type 2) answers from the in-memory or stored values when it can and
 * refreshes from the server in the background. generateDeviceId (version type 1) always goes to
 * the server, either as a full request or through a fast path. The isRunning flag and the runCount
 * counter are shared by the request methods and their listeners; they reject overlapping requests
 * and decide which server response reaches the caller, while connectivity retries and update
 * results come back through handleMessage.
 */
package com.priderex.caesar.sdk.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;

import com.priderex.caesar.sdk.EnumTag;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.common.EGISSDKBaseController;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.InfoCollecter;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.common.PriderexLoadRunnable;
import com.priderex.caesar.sdk.dload.IPaegisMonitorService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.receiver.NetworkBroadcastReceiver;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that both the network receiver (given this) and the update
 * download thread (given new Handler(this)) deliver their results to handleMessage.
 */
public class PriderexSdkInterImpl implements Handler.Callback, PriderexSdkInter {
   private PriderexBaseContext priderexBaseContext;
   /**
    * Read only inside init's first-run branch, so it must be set to true before the first init in
    * the process for checkNewVersion to run.
    */
   private boolean isNeedHotUpdate = false;
   /**
    * Static, so it is shared by every instance in the process: crash handler setup and the update
    * check happen once per process even if several instances call init.
    */
   private static boolean isInit = false;
   /**
    * True while a device-ID request is in flight. getDeviceId and generateDeviceId set it, and the
    * request listeners clear it.
    */
   private boolean isRunning = false;
   /**
    * Weighted count of outstanding server calls. obtainFromServer adds 2 for a quick request and 1
    * otherwise, and obtainFromServerOrUpdate adds 1. Listeners decrement it or reset it to 0, and
    * it is clamped so it never stays negative.
    */
   private int runCount = 0;
   /**
    * Prevents registering or unregistering networkBroadcastReceiver twice.
    */
   private boolean isRegisterNetworkReceiver = false;

   /**
    * Returned by getVersion and sent as sdk_version in the update check.
    */
   public static final String DEX_VERSION = "7.0.0";
   private Context mContext;
   /**
    * When true, a last outstanding request that fails with status 105, 107 or 109 registers a
    * connectivity receiver so the request can be retried later.
    */
   private boolean isBgTry;

   private NetworkBroadcastReceiver networkBroadcastReceiver = null;
   private IPaegisMonitorService monitorService;
   /**
    * In-memory cache filled from stored values in getDeviceId or from the server JSON in
    * obtainFromServerOrUpdate. When both this and currentScore are non-empty, getDeviceId answers
    * at once.
    */
   private String currentDid;

   private String currentScore;

    public boolean isBgTry() {
        return isBgTry;
    }

   public void setNeedHotUpdate(boolean needHotUpdate) {
       this.isNeedHotUpdate = needHotUpdate;
    }

    /**
     * Turning background retry off also drops any registered connectivity receiver.
     * unRegisterNetworkReceiver in turn resets isBgTry to false.
     */
    public void setBgTry(boolean isBgTry) {
        this.isBgTry = isBgTry;

        if(!isBgTry) {
            unRegisterNetworkReceiver();
        }
    }

    public String getVersion() {
        return DEX_VERSION;
    }

    @Override
    public void init(Context context, final String appId , final String appKey, final String didServerUrl, int versionType) {
        // May be null when the process cannot be found by its pid; see getProcessName.
        String processName = getProcessName(context, android.os.Process.myPid());
        PriderexLogger.neccesary("PriderexSdkInterImpl instance init. " + isInit + " ,process:" + processName);
        mContext = context;
        // The monitor service comes from the download controller first, with reflection as the
        // fallback. If both give nothing, initMonitorSdk later does nothing.
        monitorService = PriderexDloadController.getInstance(context).getMonitorService();
        if(monitorService == null) {
            loadMonitorService();
        }
        //如果进程是:romoteservice 则不需要启动sdk
        if(TextUtils.isEmpty(processName) || !processName.contains(":romoteservice")) {
            // Credentials are persisted under the parameter keys "cdseq" and "vrrr", the same keys
            // getDeviceId and generateDeviceId write.
            StringUtil.setParam(context, "cdseq", appId);
            StringUtil.setParam(context, "vrrr", appKey);
            // The override is taken only if it matches Patterns.WEB_URL. Otherwise HOST_URL keeps
            // its earlier value, and that value is what gets persisted under "url" for
            // checkNewVersion to read back.
            if (!TextUtils.isEmpty(didServerUrl) && Patterns.WEB_URL.matcher(didServerUrl).matches()) {
                PriderexDidController.HOST_URL = didServerUrl;
            }
            PriderexDidController.versionType = versionType;
            StringUtil.setParam(context, "url", PriderexDidController.HOST_URL);
            // Runs on every init in a non-excluded process, not only the first one.
            initMonitorSdk(appId, appKey, didServerUrl, context);
            // Crash handler setup and the update check run only on the first init. isInit is set
            // afterwards unconditionally, so a later init with isNeedHotUpdate newly true does not
            // check for updates.
            if(!isInit) {
                CrashHandler crashHandler = CrashHandler.getInstance();
                crashHandler.init(context, appId, appKey);
                if(isNeedHotUpdate) {
                    checkNewVersion(context, appId, appKey, versionType);
                }
            }
            isInit = true;
        }

    }

    /**
     * Instantiates the monitor class by name through its public no-argument constructor. Any of
     * the caught reflection failures only prints a stack trace and leaves monitorService null.
     */
    private void loadMonitorService() {
        Class<?> clz = null;
        try {
            clz = Class.forName("com.priderex.caesar.sdk.monitor.MonitorService");
            Constructor constructor = clz.getConstructor();
            monitorService = (IPaegisMonitorService) constructor.newInstance();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch(InstantiationException e) {
        	e.printStackTrace();
        }
    }

    /**
     * If no uuid is stored for this version type, the monitor starts only after a device ID is
     * obtained. Version 1 uses generateDeviceId with a random session id, and any other version
     * uses getDeviceId. A failed request leaves the monitor uninitialised, and an existing uuid
     * starts the monitor at once.
     */
    private void initDeviceId(final Context context, final String appId, final String appKey, final String didServerUrl, final int versionType) {
        HmMobileClientStub stub = HmMobileClientStub.getInstant(context);
        String uuid = stub.getUuid(context, versionType);
        if (TextUtils.isEmpty(uuid)) {
            // Ten characters stays well under the 128-character limit that generateDeviceId
            // enforces.
            String sessionid = StringUtil.generateMixString(10);
            PriderexBaseContext priderexBaseContext = new PriderexBaseContext(context);
            priderexBaseContext.setAppId(appId);
            priderexBaseContext.setAppKey(appKey);
            if (!TextUtils.isEmpty(didServerUrl)) {
                priderexBaseContext.setDidServerUrl(didServerUrl);
            }
            if (versionType == 1) {
                this.generateDeviceId(priderexBaseContext, sessionid, new PriderexDidCallback() {
                    @Override
                    public void actionSucceed(PriderexDidMessage message) {
                        initMonitorSdk(appId, appKey, didServerUrl, context);
                    }

                    @Override
                    public void actionFailed(PriderexDidMessage message) {

                    }
                });
            }else {
                this.getDeviceId(priderexBaseContext, new PriderexDidCallback() {
                    @Override
                    public void actionSucceed(PriderexDidMessage message) {
                        initMonitorSdk(appId, appKey, didServerUrl, context);
                    }

                    @Override
                    public void actionFailed(PriderexDidMessage message) {

                    }
                });
            }
        } else{
            initMonitorSdk(appId, appKey, didServerUrl, context);
        }
    }

    /**
     * Null-guarded because neither the download controller nor reflection may have supplied a
     * service.
     */
    private void initMonitorSdk(final String appId, final String appKey, final String didServerUrl, final Context context) {
        if(monitorService != null) {
            monitorService.init(appId, appKey, didServerUrl, context);
        }
    }

    /**
     * 此方法仅仅把webview准备好
     *
     * @param paramPGSBaseContext        上下文信息
     * @param webView        H5页面
     */
    public void setWebview(PriderexBaseContext paramPGSBaseContext, WebView webView) {
        // Same credential rule as the device-ID methods: both values must be non-empty and contain
        // no space. Here a violation is only logged, because there is no callback to report to.
        if (TextUtils.isEmpty(paramPGSBaseContext.getAppId()) || TextUtils.isEmpty(paramPGSBaseContext.getAppKey())
                || paramPGSBaseContext.getAppId().contains(" ")
                || paramPGSBaseContext.getAppKey().contains(" ")) {
            PriderexLogger.e("payegisdidsdk", "APPID或者APPKEY非法");
            return;
        }
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(paramPGSBaseContext.getContext(), paramPGSBaseContext.getAppId(),paramPGSBaseContext.getAppKey());
        crashHandler.appendCrashLog("sdk start setWebview");
        // The actual WebView preparation is delegated to the shared controller singleton.
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        pgsSDKController.setWebview(paramPGSBaseContext, webView);
    }

    /**
     * 获取设备ID，结果通过回调返回
     *
     * @param paramPGSBaseContext 上下文信息
     * @param callback 回调接口
     */
    public void getDeviceId(PriderexBaseContext paramPGSBaseContext, PriderexDidCallback callback) {
        PriderexLogger.d("init", "sync sdk start excute");
        // Checks run in this order: credentials (104), URL (107), tag (103), busy (101). Each
        // failure returns early, but the values written before it stay written. For example, a bad
        // tag still leaves the new credentials and HOST_URL persisted.
        if (TextUtils.isEmpty(paramPGSBaseContext.getAppId()) || TextUtils.isEmpty(paramPGSBaseContext.getAppKey())
                || paramPGSBaseContext.getAppId().contains(" ")
                || paramPGSBaseContext.getAppKey().contains(" ")) {
            if(callback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(104);
                pgsMessage.setMessage("APPID or APPKEY is illegal.");
                callback.actionFailed(pgsMessage);
            }
            return;
        }
        StringUtil.setParam(paramPGSBaseContext.getContext(), "cdseq", paramPGSBaseContext.getAppId());
        StringUtil.setParam(paramPGSBaseContext.getContext(), "vrrr", paramPGSBaseContext.getAppKey());
        String realDeviceIdHostUrl=paramPGSBaseContext.getDidServerUrl();
        if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
            if(!Patterns.WEB_URL.matcher(realDeviceIdHostUrl).matches()) {
                if(callback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(107);
                    pgsMessage.setMessage("The URL is invalid");
                    callback.actionFailed(pgsMessage);
                }
                return;
            }
            // HOST_URL is static on the controller, so this override applies to every later
            // request from any caller.
            PriderexDidController.HOST_URL = realDeviceIdHostUrl;
        }
        StringUtil.setParam(paramPGSBaseContext.getContext(), "url", PriderexDidController.HOST_URL);
        PriderexLogger.eCreatenew("did init start","did init start");
        // An empty tag defaults to OTHERS. A non-empty tag must exactly equal the string form of
        // one EnumTag constant.
        if(TextUtils.isEmpty(paramPGSBaseContext.getTag())) {
            paramPGSBaseContext.setTag(EnumTag.OTHERS.toString());
        } else if(!isTagValid(paramPGSBaseContext.getTag())){
            if(callback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(103);
                pgsMessage.setMessage("tag is error");
                callback.actionFailed(pgsMessage);
            }
            return;
        }
        // Stored only after validation passes. generateFastMake, obtainFromServer and
        // registerNetworkReceiver read this field, so they depend on a successful call here or in
        // generateDeviceId.
        priderexBaseContext = paramPGSBaseContext;
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(paramPGSBaseContext.getContext(), paramPGSBaseContext.getAppId(),paramPGSBaseContext.getAppKey());
        crashHandler.appendCrashLog("sdk start getDeviceId");
        // While a request is in flight, a second caller gets status 101 immediately and no new
        // request is started.
        if(isRunning) {
            if(callback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(101);
                pgsMessage.setMessage("sdk is initializing");
                callback.actionFailed(pgsMessage);
                PriderexLogger.e("return data to customer", "return data to customer (from mermery)" + new Date().toString());
            }
        }else {
            // Set before branching; every branch below ends in obtainFromServerOrUpdate, whose
            // listener clears it again.
            isRunning = true;
            // Cache hit: the caller gets status 0 with the text "Success" and no ID in the
            // message, so it must read the values through getDeviceId() and getScore(). The
            // refresh that follows passes nCallback false so the caller is not notified twice.
            if(!TextUtils.isEmpty(currentDid) && !TextUtils.isEmpty(currentScore)) {
                if(callback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(0);
                    pgsMessage.setMessage("Success");
                    callback.actionSucceed(pgsMessage);
                    PriderexLogger.e("return data to customer", "return data to customer (from mermery)" + new Date().toString());
                }
                obtainFromServerOrUpdate(paramPGSBaseContext, callback, false);
            }else {
                // Stored values are read with version type 2, matching the version type of the
                // server request below.
                String currentDeviceid = InfoCollecter.getStoredValue(paramPGSBaseContext.getContext(),"deviceId",2);
                String currentRepScore = InfoCollecter.getStoredValue(paramPGSBaseContext.getContext(),"repScore",2);
                // Decision: a missing stored value goes to the server and reports to the caller.
                // Stored values on an unchanged device fill the cache, report success and refresh
                // silently. A changed device goes to the server and reports to the caller.
                if(TextUtils.isEmpty(currentDeviceid) || TextUtils.isEmpty(currentRepScore)) {
                    obtainFromServerOrUpdate(paramPGSBaseContext, callback, true);
                } else if(!HmMobileClientStub.getInstant(paramPGSBaseContext.getContext()).isDeviceChange(2)){
                    currentDid = currentDeviceid;
                    currentScore = currentRepScore;
                    PriderexLogger.e("did_from_store","did_from_store: " + currentDeviceid);
                    PriderexLogger.e("score_from_store","score_from_store: " + currentRepScore);

                    if(callback != null) {
                        PriderexLogger.e("return data to customer", "return data to customer (from local)" + new Date().toString());
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(0);
                        pgsMessage.setMessage("Success");
                        callback.actionSucceed(pgsMessage);
                    }
                    obtainFromServerOrUpdate(paramPGSBaseContext, callback, false);
                }else {
                    obtainFromServerOrUpdate(paramPGSBaseContext, callback, true);
                }
            }
        }
    }

    /**
     * Null until the cache is filled, and an empty string after a server reply that lacked
     * deviceId.
     */
    public String getDeviceId() {
        return currentDid;
    }

    public String getScore() {
        return currentScore;
    }

    /**
     * 异步方法，监听方式
     *
     * @param paramPGSBaseContext    上下文信息
     * @param sessionid 会话id 长度必须小于128
     * @param callback 回调接口
     */
    public void generateDeviceId(PriderexBaseContext paramPGSBaseContext, String sessionid,
                                 PriderexDidCallback callback) {
        // Checks run in this order: credentials (104), session id (-306), URL (107), tag (103).
        // Credentials are persisted before the later checks, so they remain stored even when one
        // of those checks rejects the call.
        PriderexLogger.timeConsumeStat("async sdk start excute");
        PriderexLogger.neccesary("Sdk start generateDeviceId");
        if (TextUtils.isEmpty(paramPGSBaseContext.getAppId()) || TextUtils.isEmpty(paramPGSBaseContext.getAppKey())
                || paramPGSBaseContext.getAppId().contains(" ")
                || paramPGSBaseContext.getAppKey().contains(" ")) {
            if(callback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(104);
                pgsMessage.setMessage("APPID or APPKEY is illegal.");
                callback.actionFailed(pgsMessage);
            }
            return;
        }
        StringUtil.setParam(paramPGSBaseContext.getContext(), "cdseq", paramPGSBaseContext.getAppId());
        StringUtil.setParam(paramPGSBaseContext.getContext(), "vrrr", paramPGSBaseContext.getAppKey());
        // The length bound is exclusive: a 127-character session id passes, while a 128-character
        // one is rejected with -306.
        if(TextUtils.isEmpty(sessionid) || sessionid.length() >= 128) {
            if(callback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(-306);
                pgsMessage.setMessage("SessionId is blank or too long");
                callback.actionFailed(pgsMessage);
            }
            return;
        }
        String realDeviceIdHostUrl=paramPGSBaseContext.getDidServerUrl();
        if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
            if(!Patterns.WEB_URL.matcher(realDeviceIdHostUrl).matches()) {
                if(callback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(107);
                    pgsMessage.setMessage("The URL is invalid");
                    callback.actionFailed(pgsMessage);
                }
                return;
            }
            PriderexDidController.HOST_URL = realDeviceIdHostUrl;
        }
        StringUtil.setParam(paramPGSBaseContext.getContext(), "url", PriderexDidController.HOST_URL);
        if(TextUtils.isEmpty(paramPGSBaseContext.getTag())) {
            paramPGSBaseContext.setTag(EnumTag.OTHERS.toString());
        } else if(!isTagValid(paramPGSBaseContext.getTag())){
            if(callback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(103);
                pgsMessage.setMessage("Tag is error");
                callback.actionFailed(pgsMessage);
            }
            return;
        }
        // The session id goes onto the shared context so the controller sends it. It is persisted
        // under "sessionid" only when a new request actually starts.
        priderexBaseContext = paramPGSBaseContext;
        priderexBaseContext.setSessionId(sessionid);
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(paramPGSBaseContext.getContext(), paramPGSBaseContext.getAppId(),paramPGSBaseContext.getAppKey());
        crashHandler.appendCrashLog("sdk start generateDeviceid");
        PriderexLogger.timeConsumeStat("cost-check");
        HmMobileClientStub stub = HmMobileClientStub.getInstant(paramPGSBaseContext.getContext());
        // The uuid for version type 1 decides both the request path here and the busy-case
        // fallback below.
        String uuid = stub.getUuid(paramPGSBaseContext.getContext(), 1);
        PriderexLogger.timeConsumeStat("cost-getUuid");
        PriderexLogger.neccesary("sdk start isRunning:"+ isRunning + "," + runCount);
        // A new request starts only when idle with no outstanding calls. It is quick only if a
        // uuid exists and isDeviceChange(1) reports no change.
        if(!isRunning && runCount <= 0) {
            if(!TextUtils.isEmpty(uuid)){
                PriderexLogger.e("uuid not null","uuid not null uuid is "+uuid);
                if(!stub.isDeviceChange(1)) {
                    obtainFromServer(callback, true, true);
                }else {
                    obtainFromServer(callback, true, false);
                }
            }else {
                PriderexLogger.e("uuid is null","uuid is null");
                obtainFromServer(callback, true, false);
            }
            // Set after obtainFromServer returns. From then on, later calls take the busy branch
            // until the listeners bring runCount back to 0.
            isRunning = true;
            StringUtil.setParam(paramPGSBaseContext.getContext(), "sessionid", priderexBaseContext.getSessionId());
        }else {
            // When busy with a uuid present, a separate fast-path request serves the caller
            // without touching isRunning or runCount. Without a uuid the caller gets 101. With a
            // null callback nothing happens at all.
            if(callback != null ) {
                if(!TextUtils.isEmpty(uuid)) {
                    generateFastMake(callback,1);
                } else {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(101);
                    pgsMessage.setMessage("sdk is initializing, please don't init repeatedly");
                    PriderexLogger.neccesary("sdk is initializing, please don't init repeatedly");
                    callback.actionFailed(pgsMessage);
                }
            }
        }
    }

    /**
     * Makes a request outside the runCount bookkeeping, so it can run while another request is in
     * flight. Its listener forwards the server message or failure status directly to the callback.
     * It reads priderexBaseContext, which generateDeviceId sets just before calling it.
     */
    private void generateFastMake(PriderexDidCallback callback, int versionType) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        String realDeviceIdHostUrl=priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("generateFastMake");
        if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
            PriderexDidController.HOST_URL = realDeviceIdHostUrl;
        }
        EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {

            @Override
            public void obtainSucceed(final String message) {
                PriderexLogger.neccesary("obtainSucceed");
                if (callback != null) {
                    PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(0);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainSucceed fast make");
                    callback.actionSucceed(pgsMessage);
                    saveStableVersion();
                }
            }

            @Override
            public void obtainFailed(final int status, final String message) {
                PriderexLogger.neccesary("obtainFailed :" + status);
                if (callback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(status);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                    callback.actionFailed(pgsMessage);
                }
            }
        };
        // A fresh tid is generated before each request, as obtainFromServer also does.
        PriderexDidController.getInstance().generateTid();
        pgsSDKController.getDeviceIdFastMake(priderexBaseContext, obtainListener, versionType);
    }

    /**
     * nCallback decides whether the caller may be notified at all, and quicky selects both the
     * request mode and the runCount weight.
     */
    private void obtainFromServer(PriderexDidCallback callback, boolean nCallback, final boolean quicky) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        String realDeviceIdHostUrl=priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("async obtainFromServer nCallback:" + nCallback + " ,quick:" + quicky);
        if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
            PriderexDidController.HOST_URL = realDeviceIdHostUrl;
        }
        // Trace from idle with a non-quick request: runCount goes 0 to 1, the listener sees 1 and
        // notifies the caller, then decrements to 0 and clears isRunning. With a quick request it
        // goes 0 to 2 and the listener sees 2 and notifies, but the decrement leaves 1, so
        // isRunning stays true until another listener call brings the count to 0.
        if(quicky) {
            runCount += 2;
        }else {
            runCount ++;
        }
        PriderexLogger.neccesary("obtainFromServer isRunning:"+ isRunning + "," + runCount);
        EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {

            @Override
            public void obtainSucceed(final String message) {
                PriderexLogger.d("obtainSucceed count:" + runCount + " ,isquickly:" + quicky + " ,message:"+ message);
                PriderexLogger.neccesary("Common obtainSucceed");
                // Only a response that arrives while runCount still has the value set at request
                // time reaches the caller. Later listener calls with a lower count only adjust the
                // counters.
                if (callback != null && nCallback && ((runCount==2 && quicky) || (runCount==1 && !quicky))) {
                    PriderexLogger.i("obtainSucceed return data to customer", "return data to customer (from server)" + new Date().toString());
                    PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(0);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainSucceed");
                    // The controller's receiver is unregistered and the version is saved before
                    // the caller is notified.
                    PriderexDidController.getInstance().unregisterReceiver();
                    saveStableVersion();
                    callback.actionSucceed(pgsMessage);
                }
                runCount --;
                // Clamping to 0 keeps the count from staying negative if more listener calls
                // arrive than were counted.
                if(runCount <= 0) {
                    isRunning = false;
                    runCount = 0;
                    PriderexDidController.getInstance().unregisterReceiver();
                    PriderexLogger.neccesary("obtainSucceed clear status");
                }
            }

            @Override
            public void obtainFailed(final int status, final String message) {
                PriderexLogger.neccesary("Common obtainFailed :" + status);
                if (callback != null && nCallback  && ((runCount==2 && quicky) || (runCount==1 && !quicky))) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(status);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                    // Both failure branches go through clearFailedStatus, so failures decrement
                    // runCount exactly as successes do.
                    clearFailedStatus(status);
                    callback.actionFailed(pgsMessage);
                } else {
                    clearFailedStatus(status);
                }

            }

        };
        PriderexDidController.getInstance().generateTid();

        // Registered before the request is sent. The listeners unregister it on success
        // (obtainFromServerOrUpdate also on failure).
        PriderexDidController.getInstance().registerReceiver(priderexBaseContext.getContext());
        pgsSDKController.getDeviceId(priderexBaseContext, quicky, obtainListener, 1);
    }

    /**
     * Mirrors the success-path decrement. Only when the last outstanding call has failed, and
     * background retry is on, do statuses 105, 107 or 109 start listening for connectivity
     * changes.
     */
    private void clearFailedStatus(int status) {
        runCount --;
        if(runCount <= 0) {
            isRunning = false;
            runCount = 0;
            PriderexLogger.neccesary("obtainFailed :" + status);
            if(isBgTry && (status==105 || status==109 || status==107)) {
                registerNetworkReceiver();
            }
        }
    }

    /**
     * Always sends a non-quick, version type 2 request. Its listener resets runCount and isRunning
     * outright instead of decrementing, so any single response ends the busy state. The caller
     * gets only "Success", never the payload, and only when nCallback is true.
     */
    private void obtainFromServerOrUpdate(PriderexBaseContext priderexBaseContext, PriderexDidCallback callback, boolean nCallback) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        String realDeviceIdHostUrl=priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("sync obtainFromServerOrUpdate nCallback:" + nCallback);
        if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
            PriderexDidController.HOST_URL = realDeviceIdHostUrl;
        }
        runCount++;
        EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {
            @Override
            public void obtainSucceed(final String message) {
                // Reset before parsing, so a malformed response still clears the busy state.
                runCount = 0;
                isRunning = false;
                PriderexLogger.e("sync version obtailsuccess:" + message);
                PriderexDidController.getInstance().unregisterReceiver();
                try {
                    JSONObject obj = new JSONObject(message);
                    // optString yields an empty string for a missing key. The cache then counts as
                    // empty, and the next getDeviceId falls back to stored values.
                    currentDid = obj.optString("deviceId");
                    currentScore = obj.optString("repScore");
                    PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());

                    if (callback != null && nCallback) {
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(0);
                        pgsMessage.setMessage("Success");
                        CrashHandler.getInstance().appendCrashLog("did obtainSucceed");
                        callback.actionSucceed(pgsMessage);
                    }
                }catch (JSONException e) {
                    // A malformed body reports 108 and leaves the cache as it was, because the
                    // assignments above had not run yet.
                    if (callback != null && nCallback) {
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(108);
                        pgsMessage.setMessage("Data format error");
                        CrashHandler.getInstance().appendCrashLog("did obtainFailed 数据格式错误");
                        callback.actionFailed(pgsMessage);
                    }
                }
            }

            @Override
            public void obtainFailed(final int status, final String message) {
                runCount = 0;
                isRunning = false;
                PriderexDidController.getInstance().unregisterReceiver();

                if (callback != null && nCallback) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(status);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                    callback.actionFailed(pgsMessage);
                }
            }

        };

        PriderexDidController.getInstance().registerReceiver(priderexBaseContext.getContext());
        pgsSDKController.getDeviceId(priderexBaseContext, false, obtainListener, 2);
    }

    /**
     * The receiver gets this as its callback and reports to handleMessage with what 1. Exceptions
     * are swallowed, and since the flag is set only after a successful registration, a later
     * qualifying failure tries to register again. The context comes from priderexBaseContext.
     */
    private void registerNetworkReceiver() {
        try {
            if(!isRegisterNetworkReceiver) {
                PriderexLogger.i(getClass().getCanonicalName(), "register networkreceiver");
                networkBroadcastReceiver = new NetworkBroadcastReceiver(this);
                IntentFilter netFilter = new IntentFilter();
                // This action string is the value of ConnectivityManager.CONNECTIVITY_ACTION.
                netFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                priderexBaseContext.getContext().registerReceiver(networkBroadcastReceiver, netFilter);//注册 广播
                isRegisterNetworkReceiver = true;
            }
        }catch (Exception e){}
    }

    /**
     * The flags are cleared before unregistering, so even if the unregister throws, the state
     * counts as unregistered. Clearing isBgTry means no re-registration happens until
     * setBgTry(true) is called again.
     */
    private void unRegisterNetworkReceiver() {
        if(isRegisterNetworkReceiver) {
            isBgTry = false;
            isRegisterNetworkReceiver = false;
            try {
                PriderexLogger.i(getClass().getCanonicalName(),"unregister networkreceiver");
                priderexBaseContext.getContext().unregisterReceiver(networkBroadcastReceiver);
                networkBroadcastReceiver = null;
            }catch (Exception e) {}
        }
    }

    /**
     * For what 1, the bundle carries a JSON "responseStr" whose "code" is read. Codes 105, 107 or
     * 109 keep the receiver until its getTimes count reaches 5, any other code removes it, and a
     * parse failure leaves it in place. For what 20, the "version_info" string is saved. The
     * method always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                try{
                    // A missing "responseStr" becomes the text "null", which fails to parse and is
                    // ignored by the catch below.
                    JSONObject jsonObj=new JSONObject(String.valueOf(msg.getData().get("responseStr")));
                    int code=jsonObj.getInt("code");
                    if (code==105||code==109||code==107) {
                        if(networkBroadcastReceiver != null && networkBroadcastReceiver.getTimes()>=5) {
                            unRegisterNetworkReceiver();
                        }
                    }else {
                        unRegisterNetworkReceiver();
                    }
                }catch(Exception ex){

                }
                break;
            case 20:
                saveLatestVersion(String.valueOf(msg.getData().get("version_info")));
                break;
        }
        return false;
    }

    /**
     * A linear, case-sensitive scan over the EnumTag values. Callers pass only non-empty tags.
     */
    private boolean isTagValid(String tag) {
        boolean isValid = false;
        for(EnumTag enumTag : EnumTag.values()) {
            if(tag.equals(enumTag.toString())) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    @Deprecated
    public void destroy() {
        // Only the controller's receiver is dropped; the connectivity receiver registered for
        // background retry is left alone.
        PriderexDidController.getInstance().unregisterReceiver();
    }

    /**
     * Uses mContext, which only init sets, so init must have run before an update result arrives.
     */
    private void saveLatestVersion(String version_info) {
        PriderexLogger.d("save latest version:" + version_info);
        // The latest version string goes to the "priderex_dload" preferences under "ver_latest".
        // commit writes synchronously on the handler thread, and empty values are skipped.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);
        if(sharedPreferences != null && !TextUtils.isEmpty(version_info)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("ver_latest", version_info);
            editor.commit();
        }
    }

    private void saveStableVersion() {
    }

    /**
     * Posts the form fields did, uuid, sdk_version and dynamic_version; method 1 is Volley's POST.
     * The host is read back from the "url" parameter that init stored, and if it is empty no
     * request is sent.
     */
    private void checkNewVersion(Context context, String appId, String appKey, int versionType) {
        PriderexLogger.d("check new version");
        RequestQueue mRequestQueue = HmMobileClientStub.getInstant(context).getRequestQueue(context);
        Map<String, String> params = new HashMap<String, String>();
        String did = StringUtil.getDeviceId(context,versionType);
        String uuid = StringUtil.getUuid(context, versionType);
        params.put("did", did);
        params.put("uuid", uuid);
        params.put("sdk_version", DEX_VERSION);
        params.put("dynamic_version", PriderexDloadController.getCurrentVersion());
        String host = (String) StringUtil.getParam(context, "url", "");
        if(!TextUtils.isEmpty(host)) {
            // A stored host that does not contain this address is replaced by the fixed default
            // host before the update path is appended.
            if(!host.contains("203.0.113.10")) {
                host = "https://pws.did-vendor.example/did";
            }
            String url = host + "/rest/update/sdk";


            Map<String,String> headMap=new HashMap<String, String>();
            // The timestamp header is the current time in milliseconds.
            long time=System.currentTimeMillis();

            headMap.put("app-type", "android");
            headMap.put("timestamp", time+"");

            FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, 1, url ,params,headMap,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            PriderexLogger.d("check new version response success:" + response.toString());
                            // Only status "1" with a non-empty data field starts the update
                            // download. Every other response, like an error, is only logged.
                            if ("1".equals(response.optString("status"))) {
                                String versionData = response.optString("data");
                                if (!TextUtils.isEmpty(versionData)) {
                                    checkUpdate(appId, appKey, versionData);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PriderexLogger.d("check new version response error:" + error.getCause());
                    error.printStackTrace();
                }
            });
            req.setNeedAuth(true);
            // Add the request to the RequestQueue.
            mRequestQueue.add(req);
        }else {
            PriderexLogger.e("The host is null");
        }
    }

    /**
     * Runs the loader on a new thread. new Handler(this) binds to the calling thread's looper, so
     * that thread must have one, and results such as what 20 are handled back on it.
     */
    private void checkUpdate(String appId, String appKey, String versionData) {
        PriderexLogger.d("check update start");
        PriderexLoadRunnable loadRunnable = new PriderexLoadRunnable(new Handler(this), appId, appKey, versionData);
        final Thread downloadTask = new Thread(loadRunnable);
        downloadTask.start();
    }

    public PriderexBaseContext getPriderexBaseContext() {
        return priderexBaseContext;
    }

    /**
     * Scans the running app processes for the given pid. Returns null if the service is
     * unavailable, the list is null or no process matches.
     */
    private static String getProcessName(Context cxt, int pid) {

        ActivityManager am = (ActivityManager) cxt
                .getSystemService(Context.ACTIVITY_SERVICE);
        if(am == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> runningApps = am
                .getRunningAppProcesses();
        if(runningApps==null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if ( procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
