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
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

import backend.BackendServer;
import backend.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Registering by phone, SMS code and password, the new-user reward, and the code rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest {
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

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void registerFromTheMyTabAndGetTheNewUserReward() throws Exception {
        MainTabs.syncConfig(); // the sign-up prize text comes with the presets
        Intent intent = tapInMyTab(MainTabs.open("my"), R.id.register_button);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        type(register, R.id.phone_edit, "13900000009");
        register.findViewById(R.id.get_code_button).performClick();
        assertTrue(Host.waitUntil(() -> shown(register, R.id.step_2_container)));
        assertEquals("A code was sent to 13900000009", text(register, R.id.message));
        Host.screenshot(register, "register-code");

        type(register, R.id.verify_code_edit, smsCode(server, "13900000009"));
        register.findViewById(R.id.submit_code_button).performClick();
        assertTrue(Host.waitUntil(() -> shown(register, R.id.step_3_container)));
        type(register, R.id.password_edit, "newpass1");
        register.findViewById(R.id.submit).performClick();

        assertTrue(Host.waitUntil(register::isFinishing));
        Store.User user = server.store.userByPhone("13900000009");
        assertEquals("newpass1", user.json.getString("password"));
        assertEquals(server.store.config.getInt("reg_bonus"), user.json.getInt("balance"));
        assertEquals(user.token(), UserManager.getSession(app).getToken());

        Intent reward = started(RegisterSuccessActiviy.class);
        assertEquals(server.store.config.getString("fresh_cmd"), reward.getStringExtra("extra_cmd"));
        Robolectric.buildActivity(RegisterSuccessActiviy.class, reward).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        JSONObject configs = server.store.config.getJSONObject("app_configs");
        assertEquals(configs.getString("reg_award"), ((android.widget.TextView) dialog.findViewById(R.id.prize)).getText().toString());
    }

    @Test
    public void aRegisteredPhoneAWrongCodeAndAnEmptyCodeAreRefused() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra("extra_phone", "13800000001").putExtra("extra_auto_submit", true))
                .setup().get();
        assertTrue(Host.waitUntil(() -> toast("This phone number is already registered")));
        assertTrue(shown(register, R.id.step_1_contaienr));

        type(register, R.id.phone_edit, "13900000007");
        register.findViewById(R.id.get_code_button).performClick();
        assertTrue(Host.waitUntil(() -> shown(register, R.id.step_2_container)));
        register.findViewById(R.id.submit_code_button).performClick();
        assertTrue(toast("Wrong verification code"));
        String code = smsCode(server, "13900000007");
        type(register, R.id.verify_code_edit, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.submit_code_button).performClick();
        Host.idle(1000);
        assertTrue(shown(register, R.id.step_2_container));
        assertFalse(shown(register, R.id.step_3_container));
    }

    @Test
    public void theResendButtonCountsDownAndAfterThreeCodesAsksForThePictureCode() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra("extra_phone", "13900000006").putExtra("extra_auto_submit", true))
                .setup().get();
        assertTrue(Host.waitUntil(() -> shown(register, R.id.step_2_container)));
        View resend = register.findViewById(R.id.get_code_tip);
        for (int sent = 2; sent <= 3; sent++) {
            resend.performClick();
            assertTrue(Host.waitUntil(() -> text(register, R.id.get_code_tip).equals("60s to resend")));
            assertFalse(resend.isEnabled());
            Host.idle(60_000);
            assertTrue(resend.isEnabled());
            assertEquals(sent, server.store.where("sms", "phone", "13900000006").size());
        }

        resend.performClick();
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit) != null
                && !server.store.where("image_codes", "phone", "13900000006").get(0).optString("code").isEmpty()));
        Dialog picture = ShadowDialog.getLatestDialog();
        assertEquals(3, server.store.where("sms", "phone", "13900000006").size());
        String code = server.store.where("image_codes", "phone", "13900000006").get(0).optString("code");
        ((android.widget.EditText) picture.findViewById(R.id.edit)).setText(code);
        picture.findViewById(R.id.ok).performClick();
        assertTrue(Host.waitUntil(() -> server.store.where("sms", "phone", "13900000006").size() == 4));
        assertTrue(Host.waitUntil(() -> text(register, R.id.get_code_tip).equals("60s to resend")));
        assertNotNull(smsCode(server, "13900000006"));
    }
}
