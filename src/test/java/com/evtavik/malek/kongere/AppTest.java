/*
 * Base class for the Robolectric screen tests. Before each test it starts AppServer over the stubs
 * data directory, writes that server's address into the ServerIP setting and clears JSDL's static
 * state. Helpers start activities and keep their controllers, so that after each test every screen
 * is torn down before the server stops. waitFor runs the main looper until replies from background
 * threads have been delivered. createAccount and logIn build a confirmed, logged-in user through
 * the same request layer and login screen the app uses.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import appserver.AppServer;
import fi.iki.elonen.NanoHTTPD;

/**
 * Starts the server stand-in on a free port and points ServerIP at it; the app runs as usual.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PHONE = "09121234567";
    static final String PASSWORD = "secret";

    AppServer server;
    Context app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; getListeningPort reads the one it chose.
        server = new AppServer(0, new File("stubs/server/data"));
        // The second argument runs the server on a daemon thread, so it cannot keep the JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        app = RuntimeEnvironment.getApplication();
        // Screens read the server address from this setting, so it must be written before any of
        // them starts.
        CM.setstringstg(app, "ServerIP", serverIp());
        // These statics survive from one test to the next in the same JVM. Resetting them stops
        // one test's token or http flag from affecting another.
        JSDL.Token = "";
        JSDL.needhttp = false;
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : started) {
            // Each started screen is taken through the rest of its lifecycle before the server is
            // stopped below.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    String serverIp() {
        return "http://127.0.0.1:" + server.getListeningPort() + "/dzkmapi/";
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, resume and becoming visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * The next screen the app started, past the permission requests that are started too.
     */
    Intent nextScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Permission requests are recorded as started activities too, so they are skipped to reach
        // the real next screen.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Lets the main looper run until the condition holds: replies arrive from real threads.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition has a 10-second deadline. Each round sleeps 10 ms and then runs pending
        // main-looper tasks, so results that background threads post back are delivered. A timeout
        // fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    String smsCode(String phone) {
        // Takes the first run of five digits in the last SMS the server recorded for that phone.
        Matcher code = Pattern.compile("\\d{5}").matcher(server.lastSms(phone));
        assertTrue(code.find());
        return code.group();
    }

    /**
     * A confirmed account on the server, made through the app's own request layer.
     */
    void createAccount(String phone, String memberCode) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("SystemUserTitle", "کاربر آزمایشی");
        form.put("SystemUserName", phone);
        form.put("SystemUserPassword", PASSWORD);
        if (memberCode != null) {
            form.put("SystemUserMemberCode", memberCode);
        }
        // The server returns the new user's id in the NewUserID response header, which is read by
        // its exact name below.
        JSDLData registered = JSDL.multipartRequest(serverIp() + "UserRegistration", form, new HashMap<String, String>(), "POST");
        HashMap<String, String> user = new HashMap<>();
        user.put("SystemUserID", registered.headers.get("NewUserID").get(0));
        HashMap<String, String> code = new HashMap<>();
        // The code travels as a request header, while SystemUserID goes as a form field.
        code.put("VerifyCode", smsCode(phone));
        JSDL.multipartRequest(serverIp() + "ConfirmVerificationCode", user, code, "POST");
    }

    /**
     * Logs in on LoginNorm as a user does, remembered, and returns the intent it opens
     * MainActivity with.
     */
    Intent logIn() throws Exception {
        createAccount(PHONE, null);
        final LoginNorm screen = start(LoginNorm.class, null);
        type(screen, R.id.textName, PHONE);
        type(screen, R.id.textPass, PASSWORD);
        ((Switch) screen.findViewById(R.id.switch1)).setChecked(true);
        screen.findViewById(R.id.btna).performClick();
        // LoginNorm finishes itself after a successful login; only then is the intent it started
        // read.
        waitFor(screen::isFinishing);
        return nextScreen();
    }
}
