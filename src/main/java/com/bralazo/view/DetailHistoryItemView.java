/*
 * Renders one purchase record as a row. bindData hides the row when the record's count is zero.
 * Otherwise it highlights the row when the record's uid matches the signed-in user, then fills in
 * the avatar, nickname, a bracketed address-and-IP line, a count in the theme color and the time.
 */
package com.bralazo.view;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.RecordInfo;
import com.api.model.UserManager;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

public class DetailHistoryItemView extends LinearLayout {

	public DetailHistoryItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		View.inflate(context, R.layout.detail_history_item, this);
	}

	public void bindData(RecordInfo info) {
        LinearLayout content = (LinearLayout) findViewById(R.id.content_layout);
		if (info.numCount == 0) {
			content.setVisibility(View.GONE);
		}else{
		    content.setVisibility(View.VISIBLE);
		    Credentials creds = UserManager.getSession(this.getContext());
		    // When no session is returned, the uid check is skipped and the row gets the white
		    // background.
		    if(creds!=null && creds.getUser().equals(info.uid)){
		        content.setBackgroundColor(getResources().getColor(R.color.yellow_bg));
		    }else{
		        content.setBackgroundColor(getResources().getColor(R.color.white));
		    }
			final TextView name = (TextView) findViewById(R.id.name);
			final ImageView icon = (ImageView) findViewById(R.id.icon);
			final TextView ip = (TextView) findViewById(R.id.ip);
			final TextView count = (TextView) findViewById(R.id.count);
			final TextView date = (TextView) findViewById(R.id.date);
			ImageLoader.loadAvatar(getContext(), icon, info.avatar);
			name.setText(info.nickName);
			String ipStr = getResources().getString(R.string.happy_buy_ip_label)
			        + info.ip;
			if(info.addr!=null){
			    ipStr = info.addr+ipStr;
			}
            ip.setText(String.format("(%s)",ipStr));
			// Only the number is wrapped in a font tag with the theme's hex color. It is inserted
			// into the prefix resource, and Html.fromHtml parses the result, so the number alone
			// is colored.
			String countStr = String
					.format("<font color=\"%s\">%s</font>", ThemeManager
							.getInstance().getTheme().getThemeColorHex(),
			        info.numCount);
			count.setText(Html.fromHtml(String.format(getResources()
					.getString(
							R.string.happy_buy_detail_recores_item_count_prefx),
					countStr)));
			date.setText(info.time);
		}
	}
}
