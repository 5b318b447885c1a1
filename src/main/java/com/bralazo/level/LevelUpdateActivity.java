/*
 * Shows a full-screen level-up dialog on top of an activity that exists only to host it. The level
 * name and number arrive as string extras, and without both the activity finishes at once. Each
 * button of the dialog, and cancelling it, ends by finishing the activity. The view button first
 * opens MyLevelActivity.
 */
package com.bralazo.level;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.millionaire.happybuy.R;
import com.bralazo.util.ActivityLauncher;

/**
 * 等级更新（升级成功activity，展示给用户获得的等级信息）
 *
 */
public class LevelUpdateActivity extends Activity {

	/**
	 * Both are set from the launching intent in handleIntent and read by the inner dialog when it
	 * builds its text, so they are filled before show() is called.
	 */
	private String levelName;
	private String levelNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleIntent(getIntent());
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			levelName = intent.getStringExtra("extra_level_name");
			levelNumber = intent.getStringExtra("extra_level_number");
		}

		// An empty string counts as missing, the same as null, so a blank level is never shown. If
		// showing the dialog throws, the exception is swallowed and the activity stays open
		// without it.
		if (TextUtils.isEmpty(levelName) || TextUtils.isEmpty(levelNumber)) {
			// 没有数据，直接退出
			finish();
		} else
			try {
				// 显示一个dialog
				new LevelUpdateDialog(this).show();
			} catch (Exception e) {

			}
	}

	/**
	 * 升级提示dialog
	 *
	 */
	public class LevelUpdateDialog extends Dialog implements View.OnClickListener {

		private View button_close;
		private View button_go;
		private TextView textView_levelNumber;
		private TextView textView_levelName;

		/**
		 * Removes the decor padding and sizes the window to match the parent in both directions,
		 * so the dialog layout fills the screen.
		 */
		public LevelUpdateDialog(Context context) {
			super(context, R.style.dialog_style);
			Window window = getWindow();
			window.getDecorView().setPadding(0, 0, 0, 0); // 消除边框
			WindowManager.LayoutParams layoutParams = window.getAttributes(); // 获得窗口参数
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(layoutParams);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_level_update);
			button_close = findViewById(com.easemob.easeui.R.id.close);// 关闭
			button_close.setOnClickListener(this);
			button_go = findViewById(R.id.go);// 立即查看
			button_go.setOnClickListener(this);
			textView_levelNumber = (TextView) findViewById(R.id.level_number);
			textView_levelName = (TextView) findViewById(R.id.level_name);

			// levelNumber is passed as a String, so the format's placeholder must accept a string;
			// a %d would throw at runtime.
			String levelNumberFormat = getString(R.string.happy_buy_level_number_format);
			textView_levelNumber.setText(String.format(levelNumberFormat, levelNumber));// 等级

			textView_levelName.setText(levelName);// 用户等级

			// 关闭监听
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog also finishes the host activity, so the activity does
					// not stay open empty behind it.
					try {
						dismiss();
					} catch (Exception e) {
					}
					LevelUpdateActivity.this.finish();
				}
			});
		}

		/**
		 * Both buttons end in finish(). For the view button the new activity is launched first,
		 * and that branch does not call dismiss itself.
		 */
		@Override
		public void onClick(View v) {
			if (v == button_close) {// 关闭
				try {
					dismiss();
				} catch (Exception e) {
				}
			} else if (v == button_go) {// 立即查看
				// 启动我的等级页面
				ActivityLauncher.launch(LevelUpdateActivity.this,
						MyLevelActivity.class);
			}
			// 关闭当前Activity
			LevelUpdateActivity.this.finish();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		LevelUpdateActivity.this.finish();
	}

}
