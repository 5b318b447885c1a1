/*
 * Collects feedback text and a QQ field and sends them, together with the current session's user
 * and token, through SubmitFeedbackTask. The confirm button is tinted with theme colors. On click
 * it checks the text length and starts the task, whose result either closes the screen or keeps it
 * open with a toast.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

public class UserFeedBackActivity extends Activity implements View.OnClickListener {
    private EditText contentEdit;
    private EditText qqEdit;
    private TextView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_layout);
        initViews();
    }

    private void initViews(){
        contentEdit=(EditText)findViewById(R.id.feedback_content);
        qqEdit=(EditText)findViewById(R.id.feedback_qq);
        confirmButton=(TextView)findViewById(R.id.confirm_view);
        // The background is cast to GradientDrawable so only its fill color changes. The layout
        // must give the button a shape drawable, or the cast throws.
        GradientDrawable bge=(GradientDrawable)confirmButton.getBackground();
        bge.setColor(ThemeManager.getInstance().getTheme().getThemeColor());
        confirmButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        confirmButton.setOnClickListener(this);
    }
    
    private void submitFeedback() {
        Editable descriptionText = contentEdit.getText();
        // Accepted length is 5 to 300 characters. Shorter or longer text gets a toast and no
        // request is sent; for example, 301 characters is rejected.
        if (TextUtils.isEmpty(descriptionText) || descriptionText.length()<5) {
            Toast.makeText(this, "内容好像太短", Toast.LENGTH_SHORT).show();
            return;
        } else if (descriptionText.length() > 300) {
            Toast.makeText(this, R.string.happy_buy_show_prize_content_too_long, Toast.LENGTH_SHORT).show();
        }else{
            // The QQ field is sent as typed, including when it is empty.
            new SubmitFeedbackTask(descriptionText.toString(),qqEdit.getText().toString()).execute(new Void[]{});
        }
    }
    
    @Override
    public void onClick(View v) {
        if(v==confirmButton){
            submitFeedback();
        }
    }
    
    private class SubmitFeedbackTask extends AsyncTask<Void,Void,ApiResult>{
        String content;
        String qq;
        
        public SubmitFeedbackTask(String content,String qq){
            this.content=content;
            this.qq=qq;
        }
        
        @Override
        protected ApiResult doInBackground(Void... params) {
            // Without a session, user and token are sent as null.
            String user = null;
            String token = null;
            Credentials session = UserManager.getSession(UserFeedBackActivity.this);
            if (session != null) {
                user = session.getUser();
                token = session.getToken();
            }
            ApiResult apiResult = ApiService.submitFeedback(user, token, content,qq);
            return apiResult;
        }
        
        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // If the screen is already finishing, the result is dropped without a toast.
            if (isFinishing()) {
                return;
            }
            // A failed submit keeps the screen open with the text, so it can be sent again.
            if (result == null || !result.isSuccess()) {
                Toast.makeText(UserFeedBackActivity.this, R.string.happy_buy_feed_back_submit_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(UserFeedBackActivity.this, R.string.happy_buy_feed_back_submit_toast, Toast.LENGTH_SHORT).show();
            UserFeedBackActivity.this.finish();
        }
    }
}
