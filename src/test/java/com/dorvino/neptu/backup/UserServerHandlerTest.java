/*
 * Drives UserServerHandler's sign-in and device calls, in order, against a BackendStandIn that is
 * started before each test and stopped after it. The test registers itself as all five listeners,
 * so every success callback and onFailed push their argument onto the shared answers list.
 * answer() pumps the main looper until an entry arrives and takes the oldest one. Each command is
 * followed by exactly one answer() before the next command, so every reply lines up with the call
 * that caused it.
 */
package com.dorvino.neptu.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.host.BackendStandIn;
import com.dorvino.neptu.model.BindDeviceInfoListener;
import com.dorvino.neptu.model.DeviceRegisterListener;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.response.BindDeviceInfoResponse;
import com.dorvino.neptu.model.response.DeviceBindResponse;
import com.dorvino.neptu.model.response.DeviceRegisterResponse;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.model.user.DeviceBindListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plain Application, with MyApplication's context set, until the device stand-in lets MyApplication start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserServerHandlerTest implements SendCaptchaListener, LogInListener, DeviceRegisterListener,
        DeviceBindListener, BindDeviceInfoListener {
    /**
     * Includes the country code and a space. The same string is the key for the captcha lookup and
     * is expected back from getMobile2, so the handler must keep the number in this form.
     */
    private static final String MOBILE = "+86 13800138000";
    /**
     * 24 characters long. It is both the id registered and the uuid that the bind answer is
     * expected to echo.
     */
    private static final String CPU_ID = "0123456789ABCDEF01234567";
    /**
     * Callback arguments in arrival order: response objects from success callbacks, and Integer
     * codes from onFailed.
     */
    private final List<Object> answers = new ArrayList<>();
    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // myContext is static, so setting it by reflection to the Robolectric application lets
        // code that reads it run without MyApplication being the running application. It must be
        // set before the backend starts and the handler is used.
        Field context = MyApplication.class.getDeclaredField("myContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        backend = BackendStandIn.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The next answer a listener got; async-http delivers it on the main looper. */
    private Object answer() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, and each round idles the main looper so
        // queued callbacks run. If nothing arrives, remove(0) throws IndexOutOfBoundsException and
        // the test fails.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.remove(0);
    }

    @Test
    public void signsInWithCaptchaThenRegistersAndBindsTheDevice() throws Exception {
        // The handler is a singleton, so the listeners set here replace any set earlier in the
        // same JVM.
        UserServerHandler handler = UserServerHandler.getInstance();
        handler.setSendCaptchaListener(this);
        handler.setLogInListener(this);
        handler.setDeviceRegisterListener(this);
        handler.setDeviceBindListener(this);
        handler.setBindDeviceInfoListener(this);

        handler.sendCaptcha(MOBILE, 1);
        assertEquals(MOBILE, ((SendCaptchaResponse) answer()).getResult());
        // Appending "0" makes the code one character longer than the issued one, so this login
        // must fail. onFailed then queues the code, and assertEquals compares it with the boxed
        // int 451.
        handler.logIn(MOBILE, backend.captcha(MOBILE) + "0");
        assertEquals(451, answer());
        handler.logIn(MOBILE, backend.captcha(MOBILE));
        LogInResponse login = (LogInResponse) answer();
        assertFalse(login.getResult().getOauth().getAccessToken().isEmpty());
        // A successful login keeps the response itself as the handler's user.
        assertEquals(login, handler.getUser());
        assertEquals(MOBILE, handler.getMobile2());

        handler.deviceRegister(CPU_ID, "cGFzc3dvcmQ=", "maker", "{}");
        assertEquals("", ((DeviceRegisterResponse) answer()).getResult().getEmail());
        // Bind state is read before and after bindDevice: first not bound, then bound with the
        // signed-in mobile as username.
        handler.getBindDeviceInfo(CPU_ID);
        assertFalse(((BindDeviceInfoResponse) answer()).getResult().isBind());
        handler.bindDevice(CPU_ID);
        assertEquals(CPU_ID, ((DeviceBindResponse) answer()).getResult().getUuid());
        handler.getBindDeviceInfo(CPU_ID);
        BindDeviceInfoResponse info = (BindDeviceInfoResponse) answer();
        assertTrue(info.getResult().isBind());
        assertEquals(MOBILE, info.getResult().getUsername());
    }

    @Override
    public void onSendCaptchaSuccess(SendCaptchaResponse response) {
        answers.add(response);
    }

    @Override
    public void onLogInSuccess(LogInResponse response) {
        answers.add(response);
    }

    @Override
    public void onDeviceRegister(DeviceRegisterResponse response) {
        answers.add(response);
    }

    @Override
    public void onDeviceBindSuccess(DeviceBindResponse response) {
        answers.add(response);
    }

    @Override
    public void onBindDeviceInfoSuccess(BindDeviceInfoResponse response) {
        answers.add(response);
    }

    /**
     * Shared by all five listener interfaces, and only the code is kept. An unexpected failure
     * therefore shows up in answer() as an Integer, and the test's cast to a response type throws
     * ClassCastException.
     */
    @Override
    public void onFailed(int code, String message) {
        answers.add(code);
    }
}
