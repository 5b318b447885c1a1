/*
 * Progress dialog with a message line. setMessage stores the text and also writes it to the view
 * once that view exists. The text is applied again in initDialog and in onStart, so a message set
 * before the dialog is shown is not lost.
 */
package com.bralazo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.millionaire.happybuy.R;

public class CustomProgressDialog extends Dialog {
    
    private TextView mMessageView;
    private ProgressBar mProgressBar;
    private CharSequence mMessage;
    
    public CustomProgressDialog(Context context) {
        super(context, R.style.DialogTheme);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        // The window spans the full width and is as tall as its content.
        getWindow().setLayout(-1,-2);
        initDialog();
    }
    
    private void initDialog() {
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        mMessageView= (TextView)findViewById(R.id.message);
        mMessageView.setText(mMessage);
    }
    
    public void setMessage(CharSequence message) {
        mMessage = message;
        if(mMessageView != null)
            mMessageView.setText(message);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The message view only exists after onCreate, so this onStart override must run after it.
		// The text is written again each time the dialog starts.
		mMessageView.setText(mMessage);
	}
}
