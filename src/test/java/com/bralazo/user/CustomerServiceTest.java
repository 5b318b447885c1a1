package com.bralazo.user;

import static com.bralazo.Screens.started;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static com.bralazo.Screens.type;
import static com.bralazo.user.Screens.tapInMyTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.activity.ContactUsActivity;
import com.bralazo.activity.CustomerCenterActivity;
import com.bralazo.activity.FAQActivity;
import com.bralazo.activity.SettingActivity;
import com.bralazo.activity.UserFeedBackActivity;
import com.bralazo.theme.ThemeManager;
import com.easemob.ui.EaseMobLoginActivity;
import com.millionaire.happybuy.R;

import backend.BackendServer;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Feedback through the settings' contact page; the service center's FAQ and its online service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerServiceTest {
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
    public void sendFeedbackFromTheSettings() throws Exception {
        MainTabs.login("13800000001", "secret1");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                tapInMyTab(MainTabs.open("my"), R.id.settings_view)).setup().get();
        settings.findViewById(11).performClick(); // the "Contact us" row: its id is its type
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, started(ContactUsActivity.class)).setup().get();
        Host.screenshot(contact, "contact-us");
        assertTrue(text(contact, R.id.version_text).startsWith("Version "));
        contact.findViewById(R.id.feedback_container).performClick();
        UserFeedBackActivity feedback = Robolectric.buildActivity(UserFeedBackActivity.class, started(UserFeedBackActivity.class)).setup().get();

        type(feedback, R.id.feedback_content, "Hi");
        feedback.findViewById(R.id.confirm_view).performClick();
        assertTrue(toast("内容好像太短"));
        type(feedback, R.id.feedback_content, "Please sell more phone cards");
        type(feedback, R.id.feedback_qq, "12345678");
        feedback.findViewById(R.id.confirm_view).performClick();

        assertTrue(Host.waitUntil(feedback::isFinishing));
        assertTrue(toast("Thanks for your feedback"));
        assertEquals(1, server.store.table("feedback").length());
        JSONObject sent = server.store.table("feedback").getJSONObject(0);
        assertEquals("10001", sent.getString("uid"));
        assertEquals("Please sell more phone cards", sent.getString("content"));
        assertEquals("12345678", sent.getString("qq"));
    }

    @Test
    public void feedbackThatCannotBeSentKeepsTheScreenOpen() throws Exception {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        contact.findViewById(R.id.feedback_container).performClick();
        UserFeedBackActivity feedback = Robolectric.buildActivity(UserFeedBackActivity.class, started(UserFeedBackActivity.class)).setup().get();
        type(feedback, R.id.feedback_content, "Please sell more phone cards");
        server.stop(); // the network is gone
        feedback.findViewById(R.id.confirm_view).performClick();
        assertTrue(Host.waitUntil(() -> toast("Your feedback could not be sent")));
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void thePhoneRowAsksToCallTheSupportNumber() throws Exception {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        contact.findViewById(R.id.phone_container).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Call 400-000-0000?", ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        prompt.findViewById(R.id.cancel).performClick(); // its right button, "OK"
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-000-0000", call.getDataString());
    }

    @Test
    public void theMailRowOpensAMailToTheSupportAddress() throws Exception {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        assertEquals("service@shop.example", text(contact, R.id.email_value));
        contact.findViewById(R.id.mail_container).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@shop.example", mail.getDataString());
    }

    private static List<String> texts(android.view.View root, int id) {
        List<String> out = new ArrayList<String>();
        for (TextView v : MainTabs.find(root, TextView.class)) {
            if (v.getId() == id) {
                out.add(v.getText().toString());
            }
        }
        return out;
    }

    @Test
    public void theServiceCenterAnswersQuestionsAndOpensTheOnlineService() throws Exception {
        CustomerCenterActivity center = Robolectric.buildActivity(CustomerCenterActivity.class,
                new Intent(app, CustomerCenterActivity.class).putExtra("CustomerCenterActivity.KEY_FROM_SETTINGS", true)).setup().get();
        assertEquals("FAQ", text(center, R.id.title));
        ExpandableListView list = center.findViewById(R.id.question_list);
        Host.idle(100);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.question_texts)), texts(list, R.id.question_text));
        list.performItemClick(list.getChildAt(1), 1, 0);
        Host.idle(100);
        Host.screenshot(center, "service-center");
        assertEquals(List.of(app.getResources().getStringArray(R.array.answer_texts)[1]), texts(list, R.id.answer_text));

        center.findViewById(R.id.contact_support_layout).performClick();
        Intent service = started(EaseMobLoginActivity.class);
        assertEquals(1, service.getIntExtra("message_to", 0));
        assertTrue(Robolectric.buildActivity(EaseMobLoginActivity.class, service).setup().get().isFinishing());

        center.findViewById(R.id.more_questions).performClick();
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, started(FAQActivity.class)).setup().get();
        Host.idle(100);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.more_questions)),
                texts(faq.findViewById(R.id.question_list), R.id.question_text));
    }
}
