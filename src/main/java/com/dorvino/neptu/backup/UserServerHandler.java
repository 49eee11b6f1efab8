package com.dorvino.neptu.backup;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.model.BindDeviceInfoListener;
import com.dorvino.neptu.model.DeviceEmailListener;
import com.dorvino.neptu.model.DeviceInitListener;
import com.dorvino.neptu.model.DevicePasswordListener;
import com.dorvino.neptu.model.DeviceRegisterListener;
import com.dorvino.neptu.model.FailedBaseListener;
import com.dorvino.neptu.model.FuntionIntroduceListener;
import com.dorvino.neptu.model.GetDeviceLogsListener;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.RequestToken;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.UpDeviceLogListener;
import com.dorvino.neptu.model.response.BindDeviceInfoResponse;
import com.dorvino.neptu.model.response.DeviceBindResponse;
import com.dorvino.neptu.model.response.DeviceEmailResponse;
import com.dorvino.neptu.model.response.DeviceInitResponse;
import com.dorvino.neptu.model.response.DevicePasswordResponse;
import com.dorvino.neptu.model.response.DeviceRegisterResponse;
import com.dorvino.neptu.model.response.FuntionIntroduceResponse;
import com.dorvino.neptu.model.response.HttpResponse;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.model.response.LogMsgResponse;
import com.dorvino.neptu.model.response.LogMsgUpResponse;
import com.dorvino.neptu.model.response.Response;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.model.user.DeviceBindListener;
import com.dorvino.neptu.model.user.UserAccountModel;
import com.dorvino.neptu.model.user.UserDeviceInfo;
import com.dorvino.neptu.model.user.UserOauthModel;
import com.dorvino.neptu.model.user.UserProfileModel;
import com.dorvino.neptu.model.user.UserResultModel;
import com.dorvino.neptu.service.HttpService;
import com.dorvino.neptu.util.JsonUtils;

import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;

/**
 * The account and device side of the backend: sign-in, profile, the device's registration, binding,
 * secret e-mail, password and logs, feedback and articles. Every request goes through HttpService
 * and its answer reaches the listener set for it: the typed response on success, otherwise
 * onFailed with the HTTP status (-1 without one) or the answer's own code. The signed-in user is
 * kept here, and in NeptuPrefs by saveUser.
 */
public class UserServerHandler implements HttpService.ResponseListener {
    private static final String TAG = "UserServerHandler";
    private static final String BASE_URL = HttpService.BACKEND + "/service/v1";
    private static UserServerHandler instance;

    public enum DeviceBindState {
        UNLOGIN, UNBIND, WAIT, BIND
    }

    private LogInResponse user;
    private int loginType;
    private DeviceBindState deviceBindState;
    private DeviceBindState lastBindState;

    private SendCaptchaListener sendCaptchaListener;
    private LogInListener logInListener;
    private DeviceRegisterListener deviceRegisterListener;
    private DevicePasswordListener devicePasswordListener;
    private DeviceEmailListener deviceEmailListener;
    private DeviceInitListener deviceInitListener;
    private GetDeviceLogsListener getDeviceLogsListener;
    private UpDeviceLogListener upDeviceLogListener;
    private FuntionIntroduceListener funtionIntroduceListener;
    private BindDeviceInfoListener bindDeviceInfoListener;
    private DeviceBindListener deviceBindListener;

    private UserServerHandler() {
        setUser(JsonUtils.fromJson(prefs().getString("user", ""), LogInResponse.class));
        setDeviceBindState(getAccessToken().isEmpty() ? DeviceBindState.UNLOGIN : DeviceBindState.UNBIND, true);
    }

    public static synchronized UserServerHandler getInstance() {
        if (instance == null) {
            instance = new UserServerHandler();
        }
        return instance;
    }

    private NeptuPrefs prefs() {
        return new NeptuPrefs(MyApplication.getMyContext());
    }

    public void setSendCaptchaListener(SendCaptchaListener listener) {
        this.sendCaptchaListener = listener;
    }

    public void setLogInListener(LogInListener listener) {
        this.logInListener = listener;
    }

    public void setDeviceRegisterListener(DeviceRegisterListener listener) {
        this.deviceRegisterListener = listener;
    }

    public void setDevicePasswordListener(DevicePasswordListener listener) {
        this.devicePasswordListener = listener;
    }

    public void setDeviceEmailListener(DeviceEmailListener listener) {
        this.deviceEmailListener = listener;
    }

    public void setDeviceInitListener(DeviceInitListener listener) {
        this.deviceInitListener = listener;
    }

    public void setGetDeviceLogsListener(GetDeviceLogsListener listener) {
        this.getDeviceLogsListener = listener;
    }

    public void setUpDeviceLogListener(UpDeviceLogListener listener) {
        this.upDeviceLogListener = listener;
    }

    public void setFuntionIntroduceListener(FuntionIntroduceListener listener) {
        this.funtionIntroduceListener = listener;
    }

    public void setBindDeviceInfoListener(BindDeviceInfoListener listener) {
        this.bindDeviceInfoListener = listener;
    }

    public void setDeviceBindListener(DeviceBindListener listener) {
        this.deviceBindListener = listener;
    }

    // ---- the signed-in user ----

    /**
     * Never null: with nobody signed in it holds an empty result.
     */
    public LogInResponse getUser() {
        return user;
    }

    public void setUser(LogInResponse response) {
        user = response != null ? response : new LogInResponse();
        if (user.getResult() == null) {
            user.setResult(new UserResultModel());
        }
    }

    public void saveUser() {
        prefs().putString("user", JsonUtils.toJsonString(user));
    }

    public void setDevicesAndProfile(ArrayList<UserDeviceInfo> devices, UserProfileModel profile) {
        user.getResult().setDevices(devices);
        user.getResult().setProfile(profile);
    }

    public void setOauth2(UserOauthModel oauth) {
        user.getResult().setOauth(oauth);
    }

    public void setDevice(String uuid) {
        user.getResult().setDevice(uuid);
    }

    private UserAccountModel account() {
        if (user.getResult().getAccount() == null) {
            user.getResult().setAccount(new UserAccountModel());
        }
        return user.getResult().getAccount();
    }

    private UserProfileModel profile() {
        UserProfileModel profile = user.getResult().getProfile();
        return profile != null ? profile : new UserProfileModel();
    }

    /** The session's access token; empty when nobody is signed in. */
    public String getAccessToken() {
        UserOauthModel oauth = user.getResult().getOauth();
        return oauth != null && oauth.getAccessToken() != null ? oauth.getAccessToken() : "";
    }

    /**
     * The signed-in user's id; null when nobody is signed in.
     */
    public String getClientId() {
        return account().getId();
    }

    public String getMobile2() {
        return account().getMobile();
    }

    public void setMobile2(String mobile) {
        account().setMobile(mobile);
    }

    public String getFirstName2() {
        return profile().getFirstName();
    }

    public String getAvatarBaseUrl2() {
        return profile().getAvatarBaseUrl();
    }

    /**
     * 1 for QQ, 2 for WeChat: the third-party account the last third-party sign-in used.
     */
    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * After signing in, the automatic backup is still to be set up until ActivityAutoBackup clears
     * "mast_set_autobackup".
     */
    public boolean needsReset() {
        return prefs().getBoolean("mast_set_autobackup", true);
    }

    public DeviceBindState getDeviceBindState() {
        return deviceBindState;
    }

    public DeviceBindState getLastBindState() {
        return lastBindState;
    }

    /**
     * remember keeps the state as the last one; a passing state (WAIT, while the user is asked)
     * is not kept.
     */
    public void setDeviceBindState(DeviceBindState state, boolean remember) {
        deviceBindState = state;
        if (remember) {
            lastBindState = state;
        }
    }

    // ---- requests ----

    private void submit(HttpService.Method method, String path, RequestToken token,
                        HttpService.ResponseListener listener, String... params) {
        HttpService.RequestBuilder builder = new HttpService.RequestBuilder(BASE_URL + path, method);
        for (int i = 0; i < params.length; i += 2) {
            builder.addParam(params[i], params[i + 1]);
        }
        HttpService.addHeader("Authorization", "Bearer " + getAccessToken());
        HttpService.submit(builder.requestToken(token).responseListener(listener).build());
    }

    private void post(String path, RequestToken token, String... params) {
        submit(HttpService.Method.POST, path, token, this, params);
    }

    private void get(String path, RequestToken token, String... params) {
        submit(HttpService.Method.GET, path, token, this, params);
    }

    /**
     * type 1 signs in, 2 binds the mobile to the signed-in account.
     */
    public void sendCaptcha(String mobile, int type) {
        post("/User/Captcha", RequestToken.SEND_CAPTCHA, "mobile", mobile, "type", String.valueOf(type));
    }

    /**
     * Signs in with a captcha sent to the mobile; a mobile the server does not know yet is
     * registered.
     */
    public void logIn(String mobile, String captcha) {
        post("/User/Login", RequestToken.LOGIN, "mobile", mobile, "captcha", captcha);
    }

    /**
     * Signs in with a QQ or WeChat account; one that has no mobile yet fails with 455.
     */
    public void thirdLogIn(String appId, String openId, String nickname, String token) {
        post("/User/ThirdLogin", RequestToken.LOGIN, "appId", appId, "openId", openId,
                "nickname", nickname, "token", token);
    }

    /**
     * Signs in with a QQ or WeChat account and joins it to the mobile the captcha was sent to.
     */
    public void thirdLogInPlus(String appId, String openId, String nickname, String token, String mobile, String captcha) {
        post("/User/ThirdLoginPlus", RequestToken.LOGIN, "appId", appId, "openId", openId,
                "nickname", nickname, "token", token, "mobile", mobile, "captcha", captcha);
    }

    /**
     * Answers through the SendCaptchaListener, with the bound mobile as result.
     */
    public void bindMobile(String mobile, String captcha) {
        post("/User/BindMobile", RequestToken.SEND_CAPTCHA, "mobile", mobile, "captcha", captcha);
    }

    /**
     * Takes the devices and profile the server holds now.
     */
    public void updateLatestUserInfo() {
        submit(HttpService.Method.GET, "/User/Info", RequestToken.LOGIN, new HttpService.ResponseListener() {
            @Override
            public void onResponse(RequestToken token, HttpResponse response) {
                LogInResponse info = JsonUtils.fromJson(response.getData(), LogInResponse.class);
                if (info != null && info.isSuccessful()) {
                    setDevicesAndProfile(info.getResult().getDevices(), info.getResult().getProfile());
                    saveUser();
                }
            }
        });
    }

    public void updateProfile(String firstName, String avatarUrl) {
        submit(HttpService.Method.POST, "/User/Profile", null, null, "firstName", firstName, "avatarUrl", avatarUrl);
    }

    /**
     * Signs out: the server drops the token, and the user kept here is forgotten.
     */
    public void deleteUser() {
        submit(HttpService.Method.POST, "/User/Logout", RequestToken.LOGOUT, null);
        setUser(null);
        saveUser();
        setDeviceBindState(DeviceBindState.UNLOGIN, true);
    }

    /**
     * Answers through the SendCaptchaListener.
     */
    public void feedback(String content) {
        post("/User/Feedback", RequestToken.FEEDBACK, "content", content);
    }

    public void getArticles(int type) {
        get("/User/Articles", RequestToken.FUNTION_INTRODUCE, "type", String.valueOf(type));
    }

    /**
     * Registers the device with its super password token; the answer tells its secret e-mail.
     */
    public void deviceRegister(String uuid, String password, String manufacturer, String connect) {
        post("/Device/Register", RequestToken.DEVICE_REGISTER, "uuid", uuid, "password", password,
                "manufacturer", manufacturer, "connect", connect);
    }

    public void bindDevice(String uuid) {
        post("/Device/Bind", RequestToken.DEVICE_BIND, "uuid", uuid);
    }

    public void getBindDeviceInfo(String uuid) {
        get("/Device/BindInfo", RequestToken.BIND_DEVICE_INFO, "uuid", uuid);
    }

    /**
     * Unbinds the device from the account; answers through the SendCaptchaListener.
     */
    public void deleteDevice(String uuid) {
        post("/Device/Delete", RequestToken.SEND_CAPTCHA, "uuid", uuid);
    }

    /**
     * Sets the device's secret e-mail: 403 when the device is not registered, 438 when the
     * e-mail is another device's.
     */
    public void deviceEmail(String uuid, String password, String email) {
        post("/Device/Email", RequestToken.DEVICE_EMAIL, "uuid", uuid, "password", password, "email", email);
    }

    /**
     * The server makes a new super password, mails it to the device's secret e-mail and answers
     * with its digest in hex, which the caller writes to the device.
     */
    public void resetDevicePassword(String uuid) {
        post("/Device/Password", RequestToken.DEVICE_PASSWORD, "uuid", uuid);
    }

    public void deviceInit(String uuid, String password) {
        post("/Device/Init", RequestToken.DEVICE_INIT, "uuid", uuid, "password", password);
    }

    public void deviceLog(String uuid, String content, int type) {
        post("/Device/Log", RequestToken.DEVICE_LOG, "uuid", uuid, "content", content, "type", String.valueOf(type));
    }

    public void deviceLogs(String uuid, int type, int page, int size) {
        get("/Device/Logs", RequestToken.DEVICE_LOGS, "uuid", uuid, "type", String.valueOf(type),
                "page", String.valueOf(page), "size", String.valueOf(size));
    }

    @Override
    public void onResponse(RequestToken token, HttpResponse response) {
        AppLogger.info(TAG, "onResponse for " + token + response.getCode() + response.getMessage());
        switch (token) {
            case SEND_CAPTCHA:
            case FEEDBACK:
                SendCaptchaResponse captcha = parse(response, SendCaptchaResponse.class, sendCaptchaListener);
                if (captcha != null) {
                    sendCaptchaListener.onSendCaptchaSuccess(captcha);
                }
                break;
            case LOGIN:
                LogInResponse login = parse(response, LogInResponse.class, logInListener);
                if (login != null) {
                    setUser(login);
                    logInListener.onLogInSuccess(login);
                }
                break;
            case DEVICE_REGISTER:
                DeviceRegisterResponse register = parse(response, DeviceRegisterResponse.class, deviceRegisterListener);
                if (register != null) {
                    deviceRegisterListener.onDeviceRegister(register);
                }
                break;
            case DEVICE_BIND:
                DeviceBindResponse bind = parse(response, DeviceBindResponse.class, deviceBindListener);
                if (bind != null) {
                    deviceBindListener.onDeviceBindSuccess(bind);
                }
                break;
            case BIND_DEVICE_INFO:
                BindDeviceInfoResponse bindInfo = parse(response, BindDeviceInfoResponse.class, bindDeviceInfoListener);
                if (bindInfo != null) {
                    bindDeviceInfoListener.onBindDeviceInfoSuccess(bindInfo);
                }
                break;
            case DEVICE_EMAIL:
                DeviceEmailResponse email = parse(response, DeviceEmailResponse.class, deviceEmailListener);
                if (email != null) {
                    deviceEmailListener.onDeviceEmail(email);
                }
                break;
            case DEVICE_PASSWORD:
                DevicePasswordResponse password = parse(response, DevicePasswordResponse.class, devicePasswordListener);
                if (password != null) {
                    devicePasswordListener.onDevicePassword(password.getResult().getPassword());
                }
                break;
            case DEVICE_INIT:
                DeviceInitResponse init = parse(response, DeviceInitResponse.class, deviceInitListener);
                if (init != null) {
                    deviceInitListener.onDeviceInit(init);
                }
                break;
            case DEVICE_LOG:
                LogMsgUpResponse logUp = parse(response, LogMsgUpResponse.class, upDeviceLogListener);
                if (logUp != null) {
                    upDeviceLogListener.onUpDeviceLogsSuccess(logUp);
                }
                break;
            case DEVICE_LOGS:
                LogMsgResponse logs = parse(response, LogMsgResponse.class, getDeviceLogsListener);
                if (logs != null) {
                    getDeviceLogsListener.onGetDeviceLogsSuccess(logs);
                }
                break;
            case FUNTION_INTRODUCE:
                FuntionIntroduceResponse articles = parse(response, FuntionIntroduceResponse.class, funtionIntroduceListener);
                if (articles != null) {
                    funtionIntroduceListener.onFuntionIntroduceSuccess(articles);
                }
                break;
            default:
                AppLogger.debug(TAG, "no listener for " + token);
        }
    }

    /**
     * The answer as type, or null once the listener has been told why not: the HTTP status, -1
     * for a body that is no answer, or the answer's own code.
     */
    private <T extends Response> T parse(HttpResponse response, Class<T> type, FailedBaseListener listener) {
        if (listener == null) {
            return null;
        }
        if (!response.isSuccessful()) {
            listener.onFailed(response.getCode(), response.getMessage());
            return null;
        }
        T answer = JsonUtils.fromJson(response.getData(), type);
        if (answer == null) {
            listener.onFailed(-1, response.getData());
        } else if (!answer.isSuccessful()) {
            listener.onFailed(answer.getCode(), answer.getMessage());
            return null;
        }
        return answer;
    }
}
