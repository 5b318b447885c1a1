package com.bralazo.user;

import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static com.bralazo.Screens.type;
import static com.bralazo.user.Screens.smsCode;
import static com.bralazo.user.Screens.tapInMyTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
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

/** My profile, opened from the my tab: the nickname and the phone number changed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void logIn() throws Exception {
        server = Host.startBackend(true);
        UserManager.logout(app);
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
    }

    @After
    public void stopBackend() {
        UserManager.logout(app);
        server.stop();
    }

    static UserInfoActivity openProfile() throws Exception {
        Intent intent = tapInMyTab(MainTabs.open("my"), R.id.user_info_container);
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    @Test
    public void changeTheNickname() throws Exception {
        UserInfoActivity profile = openProfile();
        Host.idle(300);
        Host.screenshot(profile, "user-info");
        assertEquals("10001", text(profile, R.id.id_value));
        assertEquals("13800000001", text(profile, R.id.phone_number_value));
        assertEquals("Alice", text(profile, R.id.nick_name_value));

        profile.findViewById(R.id.nick_name_container).performClick();
        ModifyNameActivity modify = Robolectric.buildActivity(ModifyNameActivity.class, started(ModifyNameActivity.class)).setup().get();
        assertEquals("Alice", text(modify, R.id.nick_name));
        modify.findViewById(R.id.clear_button).performClick();
        modify.findViewById(R.id.ok).performClick();
        assertTrue(toast("Please enter a nickname"));
        type(modify, R.id.nick_name, "Alicia");
        modify.findViewById(R.id.ok).performClick();

        assertTrue(Host.waitUntil(modify::isFinishing));
        assertEquals("Alicia", server.store.userById("10001").json.getString("nick_name"));
        assertTrue(Host.waitUntil(() -> text(profile, R.id.nick_name_value).equals("Alicia")));
    }

    @Test
    public void changeThePhoneNumberThenLogInAgain() throws Exception {
        UserInfoActivity profile = openProfile();
        profile.findViewById(R.id.phone_container).performClick();
        ModifyPhoneActivity modify = Robolectric.buildActivity(ModifyPhoneActivity.class, started(ModifyPhoneActivity.class)).setup().get();
        type(modify, R.id.phone_edit, "13800000002");
        modify.findViewById(R.id.get_code).performClick();
        assertTrue(Host.waitUntil(() -> toast("This phone number is already registered")));

        type(modify, R.id.phone_edit, "13900000005");
        modify.findViewById(R.id.get_code).performClick();
        assertTrue(Host.waitUntil(() -> smsCode(server, "13900000005") != null));
        type(modify, R.id.verify_code_edit, smsCode(server, "13900000005"));
        modify.findViewById(R.id.ok).performClick();

        assertNotNull(started(LoginActivity.class));
        assertTrue(modify.isFinishing());
        assertEquals("13900000005", server.store.userById("10001").json.getString("phone"));
        assertEquals("", server.store.userById("10001").token());
        assertNull(UserManager.getSession(app));
    }
}
