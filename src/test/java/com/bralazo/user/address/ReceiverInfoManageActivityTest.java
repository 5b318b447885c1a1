package com.bralazo.user.address;

import static com.bralazo.Screens.follow;
import static com.bralazo.Screens.text;
import static com.bralazo.Screens.toast;
import static com.bralazo.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The postal addresses, managed as the address chooser opens its manage screen (with the extras
 * its title bar's "Manage" sends), and the address editor; and my receivers, opened from the my
 * menu's "Addresses" row (command 316): a tab each for addresses, phone and QQ numbers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiverInfoManageActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(true);
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoadingActivity does
        assertTrue(MainTabs.login("13800000001", "secret1").isSuccess());
    }

    @After
    public void stopBackend() {
        UserManager.logout(RuntimeEnvironment.getApplication());
        server.stop();
    }

    private static Activity manage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiverInfoManageActivity.class).putExtra("extra_shipping_type", 0);
        return Robolectric.buildActivity(ReceiverInfoManageActivity.class, intent).setup().get();
    }

    /** The addresses the list shows: name, phone, address, and (default) for the default one. */
    private static List<String> rows(Activity page) {
        List<String> out = new ArrayList<String>();
        for (ReceiverInfoItemView row : MainTabs.find(page.findViewById(R.id.address_list), ReceiverInfoItemView.class)) {
            out.add(text(row, R.id.name) + ", " + text(row, R.id.phone) + ", " + text(row, R.id.address)
                    + (((android.widget.CheckBox) row.findViewById(R.id.default_checkbox)).isChecked() ? " (default)" : ""));
        }
        return out;
    }

    /** Picks the region with the name in the picker's shown list, once it is there. */
    private static void pick(Dialog picker, String name) throws Exception {
        ListView list = (ListView) picker.findViewById(R.id.list);
        assertTrue(Host.waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((Region) list.getAdapter().getItem(i)).name.equals(name)) {
                    list.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void addAnAddressWithTheRegionPicker() throws Exception {
        Activity page = manage();
        assertTrue(Host.waitUntil(() -> rows(page).equals(List.of("Alice Wang, 13800000001, Guangdong Shenzhen Nanshan 1 Keji Road (default)"))));
        Host.screenshot(page, "address-manage");

        page.findViewById(R.id.bottom_button).performClick();
        ShadowActivity.IntentForResult add = shadowOf(page).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(ReceiverInfoEidtActivity.class, add.intent).setup().get();
        assertFalse(editor.findViewById(R.id.delete_button).isShown());
        type(editor, R.id.name_edit, "Bob Li");
        type(editor, R.id.phone_edit, "13900000009");
        editor.findViewById(R.id.address_edit).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        pick(picker, "Zhejiang");
        pick(picker, "Hangzhou");
        pick(picker, "Xihu");
        assertTrue(Host.waitUntil(() -> !picker.isShowing()));
        assertEquals("Zhejiang Hangzhou Xihu ", text(editor.getWindow().getDecorView(), R.id.address_edit));
        type(editor, R.id.address_detail_edit, "8 Lake Road");
        editor.findViewById(R.id.check_container).performClick();
        Host.screenshot(editor, "address-edit");
        editor.findViewById(R.id.submit_button).performClick();
        assertTrue(Host.waitUntil(editor::isFinishing));

        // the new address is the default now, and the manage screen hands its id back to the chooser
        JSONObject added = server.store.find("receipts", "name", "Bob Li");
        assertEquals(1, added.getInt("default"));
        assertEquals(0, server.store.find("receipts", "id", 3001).getInt("default"));
        assertTrue(added.getString("addr_code").contains("\"id\":211"));
        shadowOf(page).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(page.isFinishing());
        assertEquals(added.getLong("id"), shadowOf(page).getResultIntent().getLongExtra("receiver_info_id", -1));
    }

    @Test
    public void editChooseTheDefaultAndDelete() throws Exception {
        server.store.table("receipts").put(new JSONObject().put("id", 3002).put("uid", "10001").put("shipping_type", 0).put("default", 0)
                .put("name", "Alice at work").put("phone", "13800000003").put("address", "9 Office Park").put("addr_code", "[]"));
        Activity page = manage();
        assertTrue(Host.waitUntil(() -> rows(page).size() == 2));
        List<ReceiverInfoItemView> items = MainTabs.find(page.findViewById(R.id.address_list), ReceiverInfoItemView.class);

        // the second address becomes the default (the default is listed first)
        items.get(1).findViewById(R.id.default_checkbox).performClick();
        assertTrue(Host.waitUntil(() -> rows(page).equals(List.of("Alice at work, 13800000003, 9 Office Park (default)",
                "Alice Wang, 13800000001, Guangdong Shenzhen Nanshan 1 Keji Road"))));
        assertEquals(1, server.store.find("receipts", "id", 3002).getInt("default"));

        // editing: a wrong phone is refused before anything is sent, then the change is saved
        items.get(1).findViewById(R.id.edit_button).performClick();
        Activity editor = Robolectric.buildActivity(ReceiverInfoEidtActivity.class, shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Edit address", text(editor.getWindow().getDecorView(), R.id.title));
        type(editor, R.id.phone_edit, "2380000000");
        editor.findViewById(R.id.submit_button).performClick();
        assertEquals("Enter an 11-digit mobile number", String.valueOf(ShadowToast.getTextOfLatestToast()));
        type(editor, R.id.phone_edit, "13800000004");
        type(editor, R.id.address_detail_edit, "");
        editor.findViewById(R.id.submit_button).performClick();
        assertEquals("Enter the street and house number", String.valueOf(ShadowToast.getTextOfLatestToast()));
        type(editor, R.id.address_detail_edit, "2 Keji Road");
        editor.findViewById(R.id.submit_button).performClick();
        assertTrue(Host.waitUntil(editor::isFinishing));
        JSONObject edited = server.store.find("receipts", "id", 3001);
        assertEquals("13800000004 2 Keji Road", edited.getString("phone") + " " + edited.getString("address"));

        // deleting asks first
        items.get(0).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(Host.waitUntil(() -> rows(page).size() == 1));
        assertEquals(null, server.store.find("receipts", "id", 3002));
    }

    private static Activity open() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommandUtil.executeCommand(screen, "316#");
        return follow(screen, MultiReceiverInfoManagerActivity.class);
    }

    private static void tapTab(Activity page, String title) {
        for (TextView v : MainTabs.find(page.findViewById(R.id.tab), TextView.class)) {
            if (v.getText().toString().equals(title)) {
                ((View) v.getParent()).performClick();
            }
        }
    }

    /** The rows the current tab lists: the number, or the receiver's name. */
    private static List<String> receivers(Activity page) {
        List<String> out = new ArrayList<String>();
        for (ReceiverInfoItemView row : MainTabs.find(page.findViewById(R.id.address_list), ReceiverInfoItemView.class)) {
            out.add(row.findViewById(R.id.number).isShown() ? text(row, R.id.number) : text(row, R.id.name));
        }
        return out;
    }

    /** Opens the number editor the page started for a result. */
    private static Activity editor(Activity page) {
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(VirtualAddressEditActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(VirtualAddressEditActivity.class, started.intent).setup().get();
    }

    /** Hands the finished editor's result back to the page, as Android does. */
    private static void returnTo(Activity page, Activity editor) {
        shadowOf(page).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    @Test
    public void addAQqNumber() throws Exception {
        Activity page = open();
        assertTrue(Host.waitUntil(() -> receivers(page).equals(List.of("Alice Wang"))));
        assertEquals("My addresses", text(page.getWindow().getDecorView(), R.id.title));
        Host.screenshot(page, "my-receivers");

        // the QQ tab is empty: its empty view adds the first one
        tapTab(page, "QQ");
        assertEquals("No QQ numbers yet", text(page, R.id.exception_view_text));
        page.findViewById(R.id.exception_button).performClick();
        Activity editor = editor(page);
        assertEquals("Add a QQ number", text(editor, R.id.title));
        assertEquals("Save", text(editor, R.id.submit_button));
        Host.screenshot(editor, "qq-number-add");
        type(editor, R.id.number_value, "1234");
        editor.findViewById(R.id.submit_button).performClick();
        assertTrue(toast("Please enter a valid QQ number"));
        type(editor, R.id.number_value, "12345678");
        editor.findViewById(R.id.submit_button).performClick();
        assertTrue(Host.waitUntil(editor::isFinishing));
        JSONObject added = server.store.find("receipts", "number", "12345678");
        assertEquals(2, added.getInt("shipping_type"));

        returnTo(page, editor);
        assertTrue(Host.waitUntil(() -> receivers(page).equals(List.of("12345678"))));
        assertEquals("Add a QQ number", text(page, R.id.bottom_button));
    }

    @Test
    public void editAndDeleteAPhoneNumber() throws Exception {
        server.store.table("receipts").put(new JSONObject().put("id", 3002).put("uid", "10001").put("shipping_type", 1).put("default", 1)
                .put("number", "13900000001"));
        Activity page = open();
        tapTab(page, "Phone");
        assertTrue(Host.waitUntil(() -> receivers(page).equals(List.of("13900000001"))));

        MainTabs.find(page.findViewById(R.id.address_list), ReceiverInfoItemView.class).get(0).findViewById(R.id.edit_button).performClick();
        Activity editor = editor(page);
        assertEquals("Edit phone number", text(editor, R.id.title));
        assertEquals("13900000001", text(editor, R.id.number_value));
        type(editor, R.id.number_value, "13900000002");
        editor.findViewById(R.id.submit_button).performClick();
        assertTrue(Host.waitUntil(editor::isFinishing));
        assertEquals("13900000002", server.store.find("receipts", "id", 3002).getString("number"));
        returnTo(page, editor);
        assertTrue(Host.waitUntil(() -> receivers(page).equals(List.of("13900000002"))));

        // deleting asks first
        MainTabs.find(page.findViewById(R.id.address_list), ReceiverInfoItemView.class).get(0).findViewById(R.id.delete).performClick();
        assertEquals("Delete this phone number?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // the right button: OK
        assertTrue(Host.waitUntil(() -> receivers(page).isEmpty()));
        assertEquals(null, server.store.find("receipts", "id", 3002));
        assertFalse(page.findViewById(R.id.bottom_button).isShown());
    }
}
