/*
 * Shows a tips screen whose instruction and four guide lines are rendered from HTML string
 * resources. When the launching intent carries a positive goods id and term, the OK button opens
 * ShowPrizeActivity with the same three extras and closes this screen. Otherwise the button is
 * hidden. onCreate reads the extras before setting up the button, because the button's visibility
 * and what it forwards both depend on them.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.api.model.detail.ProductDetail;
import com.bralazo.activity.ShowPrizeActivity;
import com.millionaire.happybuy.R;

public class MyShowTipsActivity extends Activity {

	private int goodsId;

	private int goodsTerm;

	private ProductDetail showDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_share_tips);
		readIntentExtras();
		setupGuideText();
		setupOkButton();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras default to 0, which setupOkButton treats as invalid and hides the
			// button.
			goodsId = intent.getIntExtra("ShowPrizeActivity.KEY_GOODS_ID", 0);
			goodsTerm = intent.getIntExtra("ShowPrizeActivity.KEY_GOODS_TERM", 0);
			showDetail = (ProductDetail) intent.getSerializableExtra("ShowPrizeActivity.KEY_SHOW_DETAIL");
		}
	}

	private void setupOkButton() {
		Button button = (Button) findViewById(R.id.ok);
		if (goodsId <= 0 || goodsTerm <= 0) {
			button.setVisibility(View.GONE);
		} else {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent showActivity = new Intent(MyShowTipsActivity.this, ShowPrizeActivity.class);
					showActivity.putExtra("ShowPrizeActivity.KEY_GOODS_ID", goodsId);
					showActivity.putExtra("ShowPrizeActivity.KEY_GOODS_TERM", goodsTerm);
					showActivity.putExtra("ShowPrizeActivity.KEY_SHOW_DETAIL", showDetail);
					startActivity(showActivity);
					// Finishing here drops the tips screen from the back stack, so leaving the
					// prize screen does not return to it.
					finish();
				}
			});
		}
	}

	private void setupGuideText() {
		// The array needs at least four entries, because indexes 0 to 3 fill the four sub-content
		// views. A shorter array throws ArrayIndexOutOfBoundsException.
		String[] guideTexts = getResources().getStringArray(R.array.user_show_tips_guide);
		TextView textView = (TextView) findViewById(R.id.instruction);
		textView.setText(Html.fromHtml(getString(R.string.happy_buy_user_show_instruction)));
		textView = (TextView) findViewById(R.id.subcontent1);
		textView.setText(Html.fromHtml(guideTexts[0]));
		textView = (TextView) findViewById(R.id.subcontent2);
		textView.setText(Html.fromHtml(guideTexts[1]));
		textView = (TextView) findViewById(R.id.subcontent3);
		textView.setText(Html.fromHtml(guideTexts[2]));
		textView = (TextView) findViewById(R.id.subcontent4);
		textView.setText(Html.fromHtml(guideTexts[3]));
	}
}
