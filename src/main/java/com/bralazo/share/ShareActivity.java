/*
 * Hosts a bottom share sheet inside an otherwise empty activity and passes the chosen platform to
 * the SocialShareManager singleton. Each incoming intent fills the share fields. Unless the
 * share_type extra asks for an image share, a missing title, content or URL closes the activity at
 * once; otherwise the single ShareDialog is shown, the activity registers as the manager's
 * callback, and result 1 is recorded for the URL. Share outcomes come back through the
 * ShareCallback methods or onActivityResult, and most of them finish the activity. A successful
 * sign_share share instead starts a sign task, which stops the delayed finish in
 * finishIfNotShowing.
 */
package com.bralazo.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralazo.message.CommandUtil;
import com.bralazo.util.Logger;
import com.bralazo.util.PackageUtils;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity implements SocialShareManager.ShareCallback {
    /**
     * Bit mask of SocialShareManager.PLATFORM_* values. Without a share_flag extra it defaults to
     * all four, 1|4|8|2 = 15.
     */
    private int shareFlag;
    private String shareTitle;
    private String shareContent;
    private String shareUrl;
    private String shareImageUrl;
    /**
     * Passed to the manager as the gid argument of share and recordResult. The value sign_share
     * also makes onSuccess start a sign task.
     */
    private String shareSource;
    private ShareDialog shareDialog;
    private LinearLayout rootLayout;
    /**
     * While this is non-null, the delayed finish scheduled by finishIfNotShowing does nothing.
     */
    private CommandUtil.IntegrationSignTask signTask;

    /**
     * Taken from the boolean share_type extra. When true, a grid pick shares a rendered bitmap and
     * the title/content/URL check is skipped.
     */
    private boolean shareAsImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        setContentView(rootLayout);
        handleIntent(getIntent());

        // The empty full-screen layout acts as a touch target: a tap outside the sheet closes the
        // activity once the dialog is no longer showing.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIfNotShowing();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this activity's fields and its existing dialog.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            shareTitle = intent.getStringExtra("share_title");
            shareContent = intent.getStringExtra("share_content");
            shareUrl = intent.getStringExtra("share_url");
            shareImageUrl = intent.getStringExtra("share_image_url");
            shareSource = intent.getStringExtra("share_source");
            shareFlag = intent.getIntExtra("share_flag",
                    SocialShareManager.PLATFORM_WECHAT |
                    SocialShareManager.PLATFORM_WECHAT_TIMELINE |
                    SocialShareManager.PLATFORM_QQ |
                            SocialShareManager.PLATFORM_QZONE);

            shareAsImage = intent.getBooleanExtra("share_type",false);

            // Example: title and URL present, content empty, share_type false; the dialog is
            // dismissed if open and the activity ends without showing anything. With share_type
            // true, all three may be empty.
            if ((TextUtils.isEmpty(shareTitle) || TextUtils.isEmpty(shareContent) || TextUtils.isEmpty(shareUrl))  && !shareAsImage) {
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }

                finish();
                return;
            }

            // The dialog, and with it the adapter, is built once. The adapter reads shareFlag only
            // when the dialog is first created, so a later intent keeps the first set of platform
            // cells.
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this);
            }

            shareDialog.show();
            // Routes the manager's results to this activity until onDestroy clears the callback.
            // Result 1 marks the sheet as shown for this URL and source.
            SocialShareManager.getInstance().setCallback(this);
            SocialShareManager.getInstance().recordResult(shareUrl, shareSource, 1);
            return;
        }

        // Reached only when the intent is null.
        if (shareDialog != null) {
            shareDialog.dismiss();
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the dialog is already showing, so nothing happens. After returning
        // from a share target with the dialog dismissed, the activity closes.
        finishIfNotShowing();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus triggers the close check only when QQ is not installed. Otherwise
        // closing is left to onResume, onActivityResult and the share callbacks.
        if (hasFocus && !PackageUtils.isQQInstalled(this)) {
            finishIfNotShowing();
        }
    }

    /**
     * Does nothing before the dialog exists or while it is showing. Otherwise finish runs 50 ms
     * later, and only if no sign task has started by then.
     */
    private void finishIfNotShowing() {
        if (shareDialog != null && !shareDialog.isShowing()) {
            UiUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (signTask == null) {
                        finish();
                    }
                }
            }, 50L);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the QQ SDK deliver onComplete, onError or onCancel through the manager. The
        // activity then finishes whatever the request code was.
        SocialShareManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        Logger.debug("shareActivity", String.format("%s_%s", requestCode, resultCode));
        finish();
    }

    @Override
    public void onFailure() {
        finish();
    }

    @Override
    public void onSuccess() {
        // Success does not finish here. For sign_share, any earlier sign task is cancelled and a
        // new one started with this activity as context; other sources rely on onResume or focus
        // to close.
        if ("sign_share".equals(shareSource)) {
            if (signTask != null) {
                signTask.cancel(true);
            }

            signTask = new CommandUtil.IntegrationSignTask(this);
            signTask.execute();
        }
    }

    @Override
    public void onShareCancelled() {
        Toast.makeText(this, R.string.happy_buy_share_cancel, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Frees the QQ SDK's resources and drops the callback, so the singleton stops calling into
        // this destroyed activity.
        SocialShareManager.getInstance().release();
        SocialShareManager.getInstance().setCallback(null);

        if (signTask != null) {
            signTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Full-width sheet anchored to the bottom. The cancel button and outside touches dismiss it
     * and finish the activity; a grid pick only dismisses and leaves finishing to the share
     * result.
     */
    private class ShareDialog extends Dialog {
        private GridView gridView;
        private View cancelButton;
        private ShareItemAdapter adapter;

        public ShareDialog(Context context) {
            super(context, R.style.bottom_dialog_style);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_share);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.BOTTOM);
            // An outside touch cancels the dialog, which reaches the cancel listener below.
            setCanceledOnTouchOutside(true);
            initViews();
        }

        private void initViews() {
            gridView = (GridView)findViewById(R.id.grid_view);
            cancelButton = findViewById(R.id.cancel_button);
            adapter = new ShareItemAdapter();
            gridView.setAdapter(adapter);
            gridView.setSelector(R.color.translucent_color);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the adapter's list directly, so grid order is the order in
                    // which cells were added.
                    int platform = adapter.items.get(position).platform;
                    if (shareAsImage) {
                        // In image mode the bitmap is built from shareTitle alone.
                        SocialShareManager.getInstance().shareBitmap(platform, ShareActivity.this,createWinShareImage(shareTitle));
                    } else {
                        SocialShareManager.getInstance().share(platform, ShareActivity.this,
                                shareTitle, shareUrl, shareContent, shareImageUrl, shareSource);
                    }
                    // Dismissing alone does not finish; the manager's callback, onActivityResult
                    // or the resume check does.
                    shareDialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialog.dismiss();
                    finish();
                }
            });

            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    shareDialog.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * The adapter never assigns label, so it stays 0 and getView shows icons without text.
     */
    private class ShareItem {
        int platform;
        int label;
        int iconRes;
    }

    /**
     * Cells are added in a fixed order: WeChat, Moments, QQ, QZone. Example: share_flag 5 (4|1)
     * with WeChat installed gives WeChat then QQ, and without WeChat only QQ. QQ and QZone cells
     * need no install check.
     */
    private class ShareItemAdapter extends BaseAdapter {
        private List<ShareItem> items = new ArrayList<>();

        public ShareItemAdapter() {
            ShareItem item;
            if (PackageUtils.isWeChatInstalled(ShareActivity.this)) {
                if ((shareFlag & SocialShareManager.PLATFORM_WECHAT) != 0) {
                    item = new ShareItem();
                    item.platform = SocialShareManager.PLATFORM_WECHAT;
                    item.iconRes = R.drawable.ssdk_oks_logo_wechat;
                    items.add(item);
                }

                if ((shareFlag & SocialShareManager.PLATFORM_WECHAT_TIMELINE) != 0) {
                    item = new ShareItem();
                    item.platform = SocialShareManager.PLATFORM_WECHAT_TIMELINE;
                    item.iconRes = R.drawable.ssdk_oks_logo_wechatmoments;
                    items.add(item);
                }
            }

            if ((shareFlag & SocialShareManager.PLATFORM_QQ) != 0) {
                item = new ShareItem();
                item.platform = SocialShareManager.PLATFORM_QQ;
                item.iconRes = R.drawable.ssdk_oks_logo_qq;
                items.add(item);
            }

            if ((shareFlag & SocialShareManager.PLATFORM_QZONE) != 0) {
                item = new ShareItem();
                item.platform = SocialShareManager.PLATFORM_QZONE;
                item.iconRes = R.drawable.ssdk_oks_logo_qzone;
                items.add(item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, matching the list index used in onItemClick.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // A new TextView is styled once. Recycled views keep that styling and only receive the
            // item's label and icon.
            if (convertView == null) {
                textView = new TextView(ShareActivity.this);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.normal_content_size_level_3));
                textView.setTextColor(getResources().getColor(R.color.text_black_color));
                textView.setGravity(Gravity.CENTER);
                textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.share_icon_padding));
            } else {
                textView = (TextView)convertView;
            }

            ShareItem item = items.get(position);
            if (item.label != 0) {
                textView.setText(item.label);
            }
            // Puts the icon above the text; the zeros leave the other sides empty.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
            return textView;
        }
    }


    /**
     * Measures the view with unspecified specs so it takes its natural size, lays it out at the
     * origin, and returns its drawing cache. The view does not have to be attached to a window.
     */
    public Bitmap captureView(View v)
    {
        int width = this.getResources().getDisplayMetrics().widthPixels;
        int height = this.getResources().getDisplayMetrics().heightPixels;

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(measuredWidth, measuredHeight);

        v.layout(0, 0, v.getMeasuredWidth() , v.getMeasuredHeight() );

        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        return cacheBitmap;
    }
    /**
     * Fills the inflated layout from the title and returns it as a bitmap. An ASCII colon takes
     * precedence over a full-width one; 'A:B' puts A in the term text and B in the goods text.
     * Other part counts, as in 'A:B:C' or 'A:' (one part), leave both texts at their layout
     * defaults. Without any colon, the term text is hidden and the goods text shows the title
     * minus a fixed prefix phrase, or an empty string for null.
     */
    private Bitmap createWinShareImage(String awardTitle){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_win_share_view, null);
        TextView termTv = (TextView) view.findViewById(R.id.dialog_win_term);
        TextView goodsTv = (TextView) view.findViewById(R.id.dialog_win_goods);
        if(!TextUtils.isEmpty(awardTitle)&& (awardTitle.contains(":") || awardTitle.contains("：") )){
            try {
                String[] splits = awardTitle.split(awardTitle.contains(":") ? ":" : "：");
                if(splits !=null && splits.length==2){
                    termTv.setText(splits[0]);
                    goodsTv.setText(splits[1]);
                }
            }catch (Exception ex){
                // If splitting throws, the full-width colon is tried again. If that also throws,
                // the same fallback as a colon-free title is used.
                try {
                    String[] splits = awardTitle.split("：");
                    if(splits !=null && splits.length==2){
                        termTv.setText(splits[0]);
                        goodsTv.setText(splits[1]);
                    }
                }catch (Exception ex1){
                    termTv.setVisibility(View.GONE);
                    goodsTv.setText(awardTitle.replace("恭喜您中奖啦！", ""));
                }
            }
        }else{
            termTv.setVisibility(View.GONE);
            goodsTv.setText(awardTitle == null ? "" : awardTitle.replace("恭喜您中奖啦！",""));
        }
        Bitmap bitmap = captureView(view);
        return bitmap;
    }




}
