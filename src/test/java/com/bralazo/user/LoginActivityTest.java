package com.bralazo.user;

import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static com.bralazo.Screens.type;
import static com.bralazo.user.Screens.smsCode;
import static com.bralazo.user.Screens.tapInMyTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.api.model.UserManager;
import com.api.net.UserInfoManager;
import com.bralazo.Host;
import com.bralazo.MainActivity;
import com.bralazo.Main.MainTabs;
import com.bralazo.theme.ThemeManager;
import com.bralazo.activity.SettingActivity;
import com.millionaire.happybuy.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in from the my tab and its refusals, logging out from the settings, a token that expired,
 * a password reset by SMS code, and a sign-in from a token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(app); // as LoadingActivity does
        UserManager.logout(app);
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    @Test
    public void logInFromTheMyTabAndTheRememberedPasswordFillsIn() throws Exception {
        Activity home = MainTabs.open("my");
        Intent intent = tapInMyTab(home, R.id.login_button);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        Host.screenshot(login, "login");
        type(login, R.id.phone_edit, "13800000001");
        type(login, R.id.password_edit, "secret1");
        login.findViewById(R.id.login_button).performClick();

        assertTrue(Host.waitUntil(login::isFinishing));
        assertEquals(4081, shadowOf(login).getResultCode());
        assertEquals(server.store.userById("10001").token(), UserManager.getSession(app).getToken());
        assertTrue(Host.waitUntil(() -> text(home, R.id.nickname).equals("Alice")));
        // kept as SecureStore writes it: the bytes XOR 'X', in Base64
        byte[] bytes = "secret1".getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 'X';
        }
        String kept = new String(Base64.encode(bytes, Base64.DEFAULT)); // written by the login's callback, which may come after the screen closes
        assertTrue(Host.waitUntil(() -> kept.equals(app.getSharedPreferences("abc_dwp_xxx", Context.MODE_PRIVATE).getString("13800000001", null))));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.idle(300);
        type(again, R.id.phone_edit, "13800000001");
        assertEquals("secret1", text(again, R.id.password_edit));
    }

    @Test
    public void aWrongPasswordOrPhoneIsRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("extra_phone", "13800000001")).setup().get();
        type(login, R.id.password_edit, "secret9");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(Host.waitUntil(() -> toast("Wrong password")));
        assertFalse(login.isFinishing());
        assertNull(UserManager.getSession(app));

        type(login, R.id.phone_edit, "1380000000");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(toast("Please enter a valid phone number"));
        assertEquals("", server.store.userById("10001").token());
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        MainTabs.login("13800000001", "secret1");
        Activity home = MainTabs.open("my");
        long credit = server.store.userById("10001").json.getLong("credit");
        assertTrue(Host.waitUntil(() -> UserInfoManager.getInstance().getUserInfo() != null
                && UserInfoManager.getInstance().getUserInfo().total == credit));
        Intent intent = tapInMyTab(home, R.id.settings_view);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        Host.screenshot(settings, "settings");
        settings.findViewById(R.id.btn_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok).performClick();

        assertTrue(Host.waitUntil(settings::isFinishing));
        assertNull(UserManager.getSession(app));
        assertNull(UserInfoManager.getInstance().getUserInfo());
        assertEquals("", server.store.userById("10001").token());
        assertNotNull(started(LoginActivity.class));
        assertTrue(Host.waitUntil(() -> home.findViewById(R.id.login_container).isShown()));
    }

    @Test
    public void anExpiredTokenLogsOutAndOpensTheLogin() throws Exception {
        MainTabs.login("13800000001", "secret1");
        server.store.userById("10001").json.put("token", "issued-to-another-device");
        MainTabs.open("my"); // the tab refreshes the credit and the user with the stored token

        assertTrue(Host.waitUntil(() -> UserManager.getSession(app) == null));
        Intent next = started(LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(toast("Your session has expired. Please log in again."));
    }

    @Test
    public void resetThePasswordByCodeFromTheLoginScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class, started(ForgetActivity.class)).setup().get();
        type(forget, R.id.phone_edit, "13900000001");
        forget.findViewById(R.id.get_code).performClick();
        assertTrue(Host.waitUntil(() -> toast("No account with this phone number")));

        type(forget, R.id.phone_edit, "13800000002");
        forget.findViewById(R.id.get_code).performClick();
        assertTrue(Host.waitUntil(() -> smsCode(server, "13800000002") != null));
        type(forget, R.id.verify_code_edit, smsCode(server, "13800000002"));
        forget.findViewById(R.id.next).performClick();
        assertTrue(Host.waitUntil(() -> forget.findViewById(R.id.passowrd_content).isShown()));
        type(forget, R.id.password_edit, "secret22");
        forget.findViewById(R.id.ok).performClick();

        assertTrue(Host.waitUntil(forget::isFinishing));
        assertEquals("secret22", server.store.userById("10002").json.getString("password"));
        assertEquals(102, MainTabs.login("13800000002", "secret2").status);
        assertTrue(MainTabs.login("13800000002", "secret22").isSuccess());
    }

    @Test
    public void signInFromTheTokenInTheIntent() throws Exception {
        server.store.userById("10002").json.put("token", "t-10002");
        Robolectric.buildActivity(SigninActivity.class, new Intent(app, SigninActivity.class).putExtra("login_token", "t-10002")).setup();
        assertNull(UserManager.getSession(app));

        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class,
                new Intent(app, SigninActivity.class).putExtra("login_token", "t-10002#10002")).setup().get();
        assertTrue(Host.waitUntil(() -> UserManager.getUserInfo(app) != null));
        assertEquals("Bob", UserManager.getUserInfo(app).nickName);
        assertEquals("10002", UserManager.getSession(app).getUser());
        signin.findViewById(R.id.button).performClick();
        assertNotNull(started(MainActivity.class));
    }
}
