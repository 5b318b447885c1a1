package com.bralazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Host;
import com.bralazo.LoadingActivity;
import com.bralazo.MainActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.UserWinHistoryActivity;
import com.millionaire.happybuy.R;
import com.tencent.android.tpush.XGPushManager;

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

/** The tips over the app: points got for a prize show (a push while the app is open), and "you won". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrizeTipsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Host.startBackend(false);
        UserManager.logout(app);
        Robolectric.buildActivity(LoadingActivity.class).setup(); // registers the app for pushes
        Host.idle(200);
        ThemeManager.getInstance().init(app);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The last activity of the class the app started since the last call, or null. */
    private Intent started(Class<?> activity) {
        Intent found = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            found = next.getComponent().getClassName().equals(activity.getName()) ? next : found;
        }
        return found;
    }

    @Test
    public void pointsForAShowArePushedAndLeadToTheShow() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup(); // it observes the progress pushes
        Host.idle(5000); // past its first-run sign-up prompt
        started(Activity.class);
        // command 9: the show's id, then the points it got
        assertTrue(XGPushManager.deliver(app, "Your show", "{}", new JSONObject().put("title", "Your show").put("command", "9#10#100").toString()));
        Host.idle(200);
        Activity tips = Robolectric.buildActivity(UserPrizeTipsActivity.class, started(UserPrizeTipsActivity.class)).setup().get();
        assertEquals("100", ((TextView) tips.findViewById(R.id.prize_credit)).getText().toString());
        Host.screenshot(tips, "prize-tips");

        tips.findViewById(R.id.go).performClick();
        Intent show = started(UserShowDetailActivity.class);
        assertEquals(10, show.getLongExtra(UserShowDetailActivity.KEY_SHOW_ID, 0));
        assertTrue(tips.isFinishing());
    }

    @Test
    public void theWinTipShowsTheGoodsAndLeadsToMyWins() throws Exception {
        // nothing in the app starts this tip (see the report): opened with the extra it reads
        Intent intent = new Intent(app, WinTipsActivity.class).putExtra("KEY_GOODSEDS", "恭喜您中奖了！Phone X 64G");
        Activity tip = Robolectric.buildActivity(WinTipsActivity.class, intent).setup().get();
        assertEquals("You won: Phone X 64G", ((TextView) tip.findViewById(R.id.goods_des)).getText().toString());
        Host.screenshot(tip, "win-tips");
        tip.findViewById(R.id.go).performClick();
        assertEquals(UserWinHistoryActivity.class.getName(), shadowOf(tip).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tip.isFinishing());
    }
}
