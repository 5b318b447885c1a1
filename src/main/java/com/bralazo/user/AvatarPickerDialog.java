/*
 * Shows an untitled, full-width dialog with three buttons for getting an avatar. Taking a photo or
 * choosing from the gallery calls the matching method on the optional AvatarPickerCallback and
 * then closes the dialog, while cancel only closes it. setCallback can be called before or after
 * the dialog is shown, because each listener reads the field only when it is clicked.
 */
package com.bralazo.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.millionaire.happybuy.R;

public class AvatarPickerDialog extends Dialog{

	private View takeButton;
	private View chooseButton;
	private View cancelButton;
	
	private AvatarPickerCallback callback;
	
	public AvatarPickerDialog(Context context) {
		super(context, R.style.DialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because a window rejects feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_get_avatar);
		// Applied after the content is set, so the dialog spans the screen width and wraps its
		// height.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bindButtons();
	}
	
	public void setCallback(AvatarPickerCallback callback) {
		this.callback = callback;
	}
	
	private void bindButtons() {
		takeButton = findViewById(R.id.take);
		takeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onTakePhoto();
				}
				dismiss();
			}
		});
		
		chooseButton = findViewById(R.id.choose);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onChooseFromGallery();
				}
				dismiss();
			}
		});
		
		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public interface AvatarPickerCallback {
		void onTakePhoto();
		void onChooseFromGallery();
	}
}
