/*
 * A text button that requests a phone verification code and then counts down until another request
 * is allowed. requestVerifyCode validates the number and asks UserManager.checkAccount. If the
 * server asks for an image code, a dialog loads a picture for that phone and checks the typed
 * answer. Otherwise a toast confirms the send. Either success path ends in updateRegetButton. That
 * method disables the button and posts one message per second to a main-thread handler, which
 * counts down to zero and then re-enables the button.
 */
package com.bralazo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.model.UserManager.ResultCallback;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

/**
 * Button used to get and display remaining time of phone authentication code.
 *
 */
public class AuthCodeButton extends TextView {

    /**
     * The number of one-second ticks each countdown starts from.
     */
    public static final int REGET_REFRESH_COUNT = 60;

    /**
     * The count, then a literal "s", then the resource text, so 59 gives "59s" followed by that
     * text.
     */
    private static final String REGET_TEXT = "%ss%s";

    private static final int MSG_REGET_REFRESH = 1;

    private static final long REGET_REFRESH_DELAY = 1000;

    private ImageAuthDialog mImageAuthCodeDialog;

    private RefreshHandler mHandler;

    public AuthCodeButton(Context context) {
        this(context, null);
    }

    public AuthCodeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AuthCodeButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initButton();
    }

    private void initButton() {
        // The main looper makes handleMessage run on the UI thread, where setText and setEnabled
        // may be called.
        mHandler = new RefreshHandler(Looper.getMainLooper());
        setText(R.string.happy_buy_get_verify_code);
    }

    public void updateRegetButton() {
        updateRegetButton(REGET_REFRESH_COUNT);
    }

    private void updateRegetButton(int count) {
        // Removing the pending tick first keeps a single countdown; a restart during a countdown
        // would otherwise leave two chains posting ticks.
        mHandler.removeMessages(MSG_REGET_REFRESH);
        Resources resources = getContext().getResources();
        // Trace: count 2 shows "2s…", disables the button and posts arg1 1; a second later "1s…"
        // posts 0; count 0 then shows the requery text and enables the button.
        if (count > 0) {
            setText(String.format(REGET_TEXT, count, resources.getString(R.string.happy_buy_reget_verify_code)));
            setEnabled(false);
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_REGET_REFRESH;
            msg.arg1 = count - 1;
            mHandler.sendMessageDelayed(msg, REGET_REFRESH_DELAY);
            onEnable(false);
        } else {
            setText(R.string.happy_buy_requery_verify_code);
            setEnabled(true);
            onEnable(true);
        }
    }

    /**
     * Called with false on every tick and with true when the countdown ends; it does nothing here,
     * and subclasses can override it.
     */
    protected void onEnable(boolean enable) {}

    public void requestVerifyCode(Context context, String account, String type) {
        requestVerifyCode(context, account, type, null);
    }

    public void requestVerifyCode(final Context context, final String account, final String codeType, final ResultCallback callback) {
        // An invalid phone returns before any request is sent and leaves the button state as it
        // was; only the "register" type reports an event.
        if (!UserManager.checkPhone(context, account)) {
            if ("register".equals(codeType)) {
                EventReporter.reportRegPhoneError(context);
            }
            return;
        }

        // The button stays disabled while checkAccount is pending, so a second tap cannot send a
        // duplicate request.
        this.setEnabled(false);

        UserManager.getInstance().checkAccount(context, account, codeType, new ResultCallback() {
            @Override
            public void onSuccess(ApiResult result) {
                // request ok
                setEnabled(true);

                if ("register".equals(codeType)) {
                    EventReporter.reportRegGetVerCodeSuccess(context);
                }

                // A Boolean true in data means an image code is required. The dialog opens only
                // for an Activity that is not finishing, since a dialog needs a live window. In
                // that path the callback is not called and the countdown waits for the image
                // check.
                if (result != null
                        && result.data instanceof Boolean
                        && (Boolean)result.data
                        && context instanceof Activity
                        && !((Activity)context).isFinishing()) {
                    showImageAuthDialog(context, account);
                } else {
                    Toast.makeText(context,
                            String.format(context.getString(
                                    R.string.happy_buy_verify_message), account),
                            Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                    updateRegetButton();
                }
            }

            @Override
            public void onFail(ApiResult result) {
                // request fail
                setEnabled(true);
                // When there is no result, a fixed code of 1 is passed in place of a status.
                int code = (result != null) ? result.status : 1;
                UserManager.showNetworkError(context, code, R.string.happy_buy_get_auth_code_fail);
                if ("register".equals(codeType)) {
                    EventReporter.reportRegGetVerCodeError(context);
                }
                if (callback != null) {
                    callback.onFail(result);
                }
            }
        });
    }

    public void showImageAuthDialog(Context context, String phone) {
        // Dismissing the previous dialog runs its dismiss listener, which cancels its tasks,
        // before the field is replaced.
        if (mImageAuthCodeDialog != null) {
            mImageAuthCodeDialog.dismiss();
        }
        mImageAuthCodeDialog = new ImageAuthDialog(context, phone);
        mImageAuthCodeDialog.show();
    }

    /**
     * Shows an image code for the phone. The OK button checks the typed answer, and the change
     * button fetches a new image.
     */
    private class ImageAuthDialog extends Dialog implements View.OnClickListener {

        private ImageView mImageView;

        private EditText mEditText;

        private View mCancelButton;

        private View mOkButton;

        private View mChangeImageButton;

        private CheckImageCodeTask mCheckImageCodeTask;

        private LoadImageTask mLoadImageTask;

        private String mPhoneText;

        private View mCheckResultView;

        private View mStubView;

        public ImageAuthDialog(Context context, String phone) {
            super(context, R.style.DialogTheme);
            mPhoneText = phone;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_image_code);
            // The window size is set after setContentView so the dialog spans the screen width.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            initDialog();
        }

        private void initDialog() {
            mImageView = (ImageView) findViewById(R.id.image);
            mEditText = (EditText) findViewById(R.id.edit);
            mChangeImageButton = findViewById(R.id.change_button);
            mChangeImageButton.setOnClickListener(this);
            mOkButton = findViewById(R.id.ok);
            UiUtils.setBackgroundCompat(mOkButton, ThemeManager.getInstance().getTheme().createButtonStateDrawable());
            ((TextView)mOkButton).setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
            mOkButton.setOnClickListener(this);
            mCancelButton = findViewById(R.id.cancel);
            mCancelButton.setOnClickListener(this);
            mCheckResultView = findViewById(R.id.check_result);
            mStubView = findViewById(R.id.stub);
            // Every dismissal (cancel, back or a successful check) cancels both tasks; a cancelled
            // AsyncTask skips onPostExecute, so a closed dialog gets no updates.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopLoad();
                    stopCheck();
                }
            });

            loadImage();
        }

        private void showError() {
            mCheckResultView.setVisibility(View.VISIBLE);
            mStubView.setVisibility(View.GONE);
        }

        private void hideError() {
            mCheckResultView.setVisibility(View.GONE);
            mStubView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (v == mChangeImageButton) {
                loadImage();
                hideError();
            } else if (v == mOkButton) {
                checkImageCode();
            } else if (v == mCancelButton) {
                dismiss();
            }
        }

        private void loadImage() {
            // Cancelling any earlier load first stops an older image from arriving after, and
            // replacing, the newer one.
            stopLoad();
            mLoadImageTask = new LoadImageTask(getContext(), mPhoneText);
            mLoadImageTask.execute();
        }

        private void stopLoad() {
            if (mLoadImageTask != null) {
                mLoadImageTask.cancel(true);
            }
        }

        private void checkImageCode() {
            stopCheck();
            mCheckImageCodeTask = new CheckImageCodeTask(mPhoneText, mEditText.getText().toString());
            mCheckImageCodeTask.execute();
        }

        private void stopCheck() {
            if (mCheckImageCodeTask != null) {
                mCheckImageCodeTask.cancel(true);
            }
        }

        private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

            private Context mContext;
            private String mPhone;

            public LoadImageTask(Context context ,String phone) {
                mContext = context;
                mPhone = phone;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                // The phone is added as the "phone" query parameter; Uri.Builder encodes it.
                String uri = Uri.parse(ApiService.imageCodeUrl).buildUpon()
                        .appendQueryParameter("phone", mPhone).toString();

                Bitmap bitmap = ImageLoader.fetchBitmap(mContext, uri);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A failed fetch keeps the old image and input; a new image clears the input,
                // since the old answer no longer applies.
                if (bitmap != null) {
                    mImageView.setImageBitmap(bitmap);
                    if (mEditText != null) {
                        mEditText.setText("");
                    }
                }
            }
        }

        private class CheckImageCodeTask extends AsyncTask<Void, Void, ApiResult> {

            private String mPhone;

            private String mCode;

            private Context mContext;

            public CheckImageCodeTask(String phone, String code) {
                mPhone = phone;
                mCode = code;
                mContext = getContext().getApplicationContext();
            }

            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult result;
                // A signed-in user sends user and token with the check; otherwise both are null.
                Credentials session = UserManager.getSession(mContext);

                if (session != null) {
                    result = ApiService.checkImageCode(session.getUser(), session.getToken(), mPhone, mCode);
                } else {
                    result = ApiService.checkImageCode(null, null, mPhone, mCode);
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                // On failure the error is shown and a new image is loaded; the error stays until
                // the change button is pressed or a check succeeds.
                if (result == null || !result.isSuccess()) {
                    showError();
                    loadImage();
                } else {
                    // On success the countdown starts here, which is how the image-code path
                    // reaches updateRegetButton.
                    hideError();
                    dismiss();
                    Toast.makeText(getContext(),
                            String.format(getContext().getString(R.string.happy_buy_verify_message), mPhone),
                            Toast.LENGTH_SHORT).show();
                    updateRegetButton();
                }
            }
        }
    }

    /**
     * Each tick carries the remaining count in arg1 and calls updateRegetButton again, which posts
     * the next tick until the count reaches zero.
     */
    private class RefreshHandler extends Handler {

        public RefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGET_REFRESH:
                    updateRegetButton(msg.arg1);
                    break;
            }
        }
    }
}
