/*
 * Shows one popup, picked by the integer "dialog_type" extra of the launching intent, and uses the
 * activity only as the host for that dialog. handleIntent reads the extras, checks the data each
 * type needs and calls one show method; if no branch shows anything, it falls through to finish().
 * The close, cancel and action paths of the dialogs dismiss the popup and finish the activity, so
 * leaving a popup normally ends the activity too. Type 4 is the one multi-step case: the messages
 * field holds a list that showMessageAt walks one entry at a time. canShowDialog lets callers
 * pre-check types 1 and 2 with the same rules handleIntent applies.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.Coupon;
import com.api.model.Message;
import com.bralazo.ApiUrls;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.message.CommandUtil;
import com.bralazo.user.MyPacketsActivity;
import com.bralazo.user.RegisterActivity;
import com.bralazo.user.UserWinHistoryActivity;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.DialogUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.bralazo.util.ShareHelper;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.SimpleCouponsItemView;
import com.millionaire.happybuy.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DialogActivity extends Activity {

    /**
     * Read from the intent for every non-zero type, but only types 1 and 2 use them.
     */
    private String title, detailUrl;

    /**
     * 0 is the value when the extra is absent, and it sends handleIntent straight to finish().
     */
    private int dialogType;

    /**
     * Set only for type 4; showMessageAt indexes into it and reads its size to decide whether
     * another message follows.
     */
    private List<Message> messages;

    /**
     * Applies the same checks as the type 1 and type 2 branches of handleIntent. For example, (1,
     * "x", "") returns false because type 1 needs both strings, while (2, "x", null) returns true.
     * Every other type returns false here, even though handleIntent shows types 3, 5, 7 and 8
     * without any string data.
     */
    public static boolean canShowDialog(int dialogType, String title, String detailUrl) {
        return (dialogType == 1 && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(detailUrl))
                || (dialogType == 2 && !TextUtils.isEmpty(title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is handled only here, once per activity creation.
        handleIntent(getIntent());
    }

    /**
     * Each branch that shows a dialog returns, so the trailing finish() runs only when nothing was
     * shown. That happens for type 0, unknown types, type 1 or 2 with empty strings, and type 4
     * with a null or empty list. Type 6 returns whatever size the list has.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            dialogType = intent.getIntExtra("dialog_type", 0);
            if (dialogType != 0) {
                title = intent.getStringExtra("title");
                detailUrl = intent.getStringExtra("detail_url");
                if (dialogType == 1 && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(detailUrl)) {
                    showParticipateDialog(title, detailUrl);
                    return;
                } else if (dialogType == 2 && !TextUtils.isEmpty(title)) {
                    showRedArrivalDialog(title);
                    return;
                } else if (dialogType == 3) {
                    showRegisterDialog();
                    return;
                } else if (dialogType == 4) {
                    // The "detail_data" key carries a different payload per type: a parcelable
                    // Message list here, a String for type 5 and a serializable Coupon list for
                    // type 6.
                    messages = intent.getParcelableArrayListExtra("detail_data");
                    if (messages != null && !messages.isEmpty()) {
                        showMessageAt(0);
                        return;
                    }
                } else if (dialogType == 5) {
                    showWinDialog(intent.getStringExtra("detail_data"));
                    return;
                } else if (dialogType == 6) {
                    // Unchecked cast of the serializable extra; the list must hold Coupon objects
                    // or the comparator's casts fail later.
                    List<Coupon> coupons = (List<Coupon>) intent.getSerializableExtra("detail_data");
                    if (coupons.size() <= 3) {//有1,2，3个优惠券显示1，2，3个
                        showCouponsDialog(coupons);
                    } else {//优惠券大于3个按价格降序显示前3个
                        // The sort reorders the list that came from the intent in place. For
                        // example, prices 5, 20, 10 and 8 become 20, 10, 8 and 5, and subList
                        // keeps 20, 10 and 8.
                        Collections.sort(coupons, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByValue((Coupon) lhs, (Coupon) rhs);
                            }

                            public int compareByValue(Coupon h1, Coupon h2) {
                                // Returns -1 when h1 costs more, so the pricier coupon sorts
                                // first. Equal prices give 0, and because Collections.sort is
                                // stable, tied coupons keep their incoming order.
                                return h1.price > h2.price ? -1 : (h1.price < h2.price ? 1 : 0);
                            }
                        });
                        showCouponsDialog(coupons.subList(0, 3));
                    }
                    return;
                } else if (dialogType == 7) {
                    showPlayIntroduceDialog();
                    return;
                } else if (dialogType == 8) {
                    showChargeDialog();
                    return;
                }
            }
        }
        finish();
    }

    /**
     * Neither back nor an outside touch closes this dialog, so the background image and the close
     * button are the only ways out. Both of them finish the activity.
     */
    private void showPlayIntroduceDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_play_introduce, null);
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View close = contentView.findViewById(R.id.pk_btn_close);
        ImageView image = (ImageView) contentView.findViewById(R.id.dialog_activity_bg);
        // Looks up the same view id as close, so close and btnview refer to one button.
        ImageView btnview = (ImageView) contentView.findViewById(R.id.pk_btn_close);
        btnview.setImageResource(R.drawable.btn_close);
        image.setImageResource(R.drawable.newbie_task_dialog_bg);
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The image tap opens the first-charge URL in the in-app browser with a fixed page
                // title, then ends the activity.
                String url = ApiUrls.firstDoubleChargeUrl;
                BrowserUtil.openUrl(DialogActivity.this, url, "首充双倍");
                DialogActivity.this.finish();
                EventReporter.reportNewbieTaskPopoutConfirm(DialogActivity.this);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DialogActivity.this.finish();
                EventReporter.reportNewbieTaskPopoutExit(DialogActivity.this);
            }
        });

        dialog.show();
        // Runs right after show(), so the flag is set to false even if the user never taps either
        // control.
        AppPreferences.setNewbieDialogShow(this, false);
        EventReporter.reportNewbieTaskPopoutDisplay(this);
    }

    /**
     * 我的优惠券
     */
    private void showCouponsDialog(List<Coupon> list) {
        // The back key can cancel this dialog but an outside touch cannot. Cancelling and the
        // close button both finish the activity and log the same close event.
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_my_coupons1, null);
        contentView.setMinimumHeight(DensityUtils.dpToPx(200));//设置最小高度
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogActivity.this.finish();
                StatsTracker.logEvent(DialogActivity.this, "Coupons_Dialog_Close");
            }
        });
        LinearLayout mLayout = (LinearLayout) contentView.findViewById(R.id.coupons_container);
        ImageView close = (ImageView) contentView.findViewById(R.id.dialog_coupons_close);

        // Adds one item view per coupon in list order, so the price order set in handleIntent
        // becomes the on-screen order.
        for (Coupon coupon : list) {
            SimpleCouponsItemView view = new SimpleCouponsItemView(this);
            view.bindData(coupon);
            mLayout.addView(view);
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DialogActivity.this.finish();
                StatsTracker.logEvent(DialogActivity.this, "Coupons_Dialog_Close");
            }
        });
        // Makes the dialog the screen width minus 30dp in total.
        int width = getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width - DensityUtils.dpToPx(30);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        StatsTracker.logEvent(this, "Coupons_Dialog_Show");

    }

    /**
     * Splits detailInfo into a term part and a goods part at an ASCII or full-width colon. With no
     * usable colon, it hides the term view and shows the text in goods.
     */
    private void showWinDialog(String detailInfo) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_win_tips, null);
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView term = (TextView) contentView.findViewById(R.id.dialog_win_term);
        TextView goods = (TextView) contentView.findViewById(R.id.dialog_win_goods);
        Button look = (Button) contentView.findViewById(R.id.dialog_win_look);
        Button share = (Button) contentView.findViewById(R.id.dialog_win_share);
        term.setText("");
        goods.setText("");
        // For example, "A:B" splits into term "A" and goods "B". A string with two colons gives
        // three parts, so the length check fails and both views keep the empty text set above.
        if (!TextUtils.isEmpty(detailInfo) && (detailInfo.contains(":") || detailInfo.contains("："))) {
            try {
                // When the text contains both kinds of colon, the ASCII colon is used.
                String[] infos = detailInfo.split(detailInfo.contains(":") ? ":" : "：");
                if (infos != null && infos.length == 2) {
                    term.setText(infos[0]);
                    goods.setText(infos[1]);
                }
            } catch (Exception e) {
                // If the first split throws, this retries with the full-width colon; if that also
                // throws, it falls back to the no-colon display.
                try {
                    String[] infos = detailInfo.split("：");
                    if (infos != null && infos.length == 2) {
                        term.setText(infos[0]);
                        goods.setText(infos[1]);
                    }
                } catch (Exception ex) {
                    term.setVisibility(View.GONE);
                    detailInfo = detailInfo.replace("恭喜您中奖啦！", "");
                    goods.setText(detailInfo);
                }
            }
        } else {
            // Removes the fixed prefix text before showing the rest as goods; this path never sets
            // the term.
            detailInfo = detailInfo.replace("恭喜您中奖啦！", "");
            term.setVisibility(View.GONE);
            goods.setText(detailInfo);
        }

        // Final copy for the share listener. It holds the prefix-stripped text only on the
        // no-colon paths, and the original string otherwise.
        final String info = detailInfo;
        contentView.findViewById(R.id.dialog_win_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DialogActivity.this.finish();
                StatsTracker.logEvent(DialogActivity.this, "Win_Dialog_Close");
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogActivity.this.finish();
            }
        });
        look.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DialogActivity.this.finish();
                Intent intent = new Intent(DialogActivity.this, UserWinHistoryActivity.class);
                startActivity(intent);
                StatsTracker.logEvent(DialogActivity.this, "Win_Dialog_View");
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DialogActivity.this.finish();
                ShareHelper.shareImage(DialogActivity.this, info);
                StatsTracker.logEvent(DialogActivity.this, "Win_Dialog_Share");
            }
        });

        // Full width and content height; set before show() so the first layout uses it.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Exceptions from show() are caught and ignored, and the show event below is still logged.
        try {
            dialog.show();
        } catch (Exception e) {

        }
        StatsTracker.logEvent(this, "Win_Dialog_Show");
    }

    /**
     * Shows messages[index] in the play-introduce layout. The close button moves on to the next
     * entry, so a three-item list appears as three dialogs in turn and the activity finishes after
     * the third close. Tapping the image runs that message's command and ends the whole chain.
     */
    private void showMessageAt(final int index) {

        final Message message = messages.get(index);
        Logger.debug("alert", "id=" + message.id);

        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_play_introduce, null);
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        // Back cancels the current dialog and finishes the activity, skipping any remaining
        // messages.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogActivity.this.finish();
            }
        });
        View close = contentView.findViewById(R.id.pk_btn_close);
        ImageView image = (ImageView) contentView.findViewById(R.id.dialog_activity_bg);
        ImageView btnview = (ImageView) contentView.findViewById(R.id.pk_btn_close);
        btnview.setImageResource(R.drawable.btn_close);
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CommandUtil.executeCommand(DialogActivity.this, message.cmdAction);
                DialogActivity.this.finish();
                EventReporter.reportNewActivityGoodsDialogGo(DialogActivity.this, message.image);
            }
        });
        loadImage(image, message.image);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // For example, with size 3, closing index 1 shows index 2, and closing index 2
                // finishes the activity.
                if (index + 1 < messages.size()) {
                    showMessageAt(index + 1);
                } else {
                    DialogActivity.this.finish();
                }
                EventReporter.reportNewActivityGoodsDialogClose(DialogActivity.this, message.image);
            }
        });
        // Makes the dialog the screen width minus 50dp in total.
        int width = getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width - DensityUtils.dpToPx(50);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        EventReporter.reportNewActivityGoodsDialog(this, message.image);
    }

    /**
     * An empty uri falls back to a local file URI. The placeholder and the error image are the
     * same drawable, so a failed load looks like the default icon.
     */
    private void loadImage(final ImageView imageView, String uri) {
        if (imageView != null) {
            String imageUri = TextUtils.isEmpty(uri) ? "file:///goods_default_icon.png" : uri;
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(5, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(5, TimeUnit.SECONDS);
            okHttpClient.setWriteTimeout(3, TimeUnit.SECONDS);
            new Picasso.Builder(this).downloader(new OkHttpDownloader(okHttpClient)).build();
            Picasso.with(this).load(imageUri).config(Bitmap.Config.ARGB_8888)
                    .placeholder(R.drawable.goods_default_icon).error(R.drawable.goods_default_icon)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Set only after a successful load, so the placeholder and error
                            // drawables are laid out without adjusted bounds.
                            imageView.setAdjustViewBounds(true);
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }
    }

    /**
     * The listener must be set before show(). RegisterDialog attaches it in its onCreate, which
     * Dialog runs on the first show().
     */
    private void showRegisterDialog() {
        final RegisterDialog dialog = new RegisterDialog(this);
        dialog.setButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                DialogActivity.this.finish();
                Intent intent = new Intent(DialogActivity.this, RegisterActivity.class);
                // Tells RegisterActivity that it was opened from this popup.
                intent.putExtra("extra_from", true);
                DialogActivity.this.startActivity(intent);
                EventReporter.reportNewUserPopoutOpen(DialogActivity.this);
            }
        });
        dialog.show();
        EventReporter.reportNewUserPopoutDisplay(this);
    }

    /**
     * The title is inserted into the message format string and also becomes the browser page
     * title. The right button opens url, and the left button only closes the dialog.
     */
    private void showParticipateDialog(final String title, final String url) {
        final CustomDialog customDialog = new CustomDialog(this);
        customDialog.setMessageTitle(R.string.happy_buy_activity_participate_title);
        customDialog.setMessageTitleColor(getResources().getColor(R.color.text_red_color));
        customDialog.setMessage(String.format(
                getString(R.string.happy_buy_activity_participate_message), title));
        customDialog.setRightButtonText(R.string.happy_buy_activity_participate_right);
        customDialog.setRightListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BrowserUtil.openUrl(DialogActivity.this, url, title);
                customDialog.dismiss();
                DialogActivity.this.finish();
            }
        });
        customDialog.setLeftButtonText(R.string.happy_buy_close);
        customDialog.setLeftListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                DialogActivity.this.finish();
            }
        });
        // The dialog argument passed to onCancel is the same dialog that was cancelled; finishing
        // the activity here keeps back-cancel consistent with the buttons.
        customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                DialogActivity.this.finish();
            }
        });
        customDialog.show();
    }

    /**
     * amount is the "title" extra, formatted into the message text. The right button opens the
     * packets screen before dismissing the dialog.
     */
    private void showRedArrivalDialog(String amount) {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessageTitle(R.string.happy_buy_red_arrival_title);
        dialog.setMessageTitleColor(getResources().getColor(R.color.text_red_color));
        dialog.setMessage(String.format(getString(R.string.happy_buy_red_arrival_message), amount));
        dialog.setRightButtonText(R.string.happy_buy_red_arrival_right);
        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DialogActivity.this, MyPacketsActivity.class);
                startActivity(intent);

                dialog.dismiss();
                finish();
            }
        });
        dialog.setLeftButtonText(R.string.happy_buy_close);
        dialog.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * A full-screen dialog with zero decor padding. The background and the OK button share one
     * caller-supplied listener, and the close button uses an id from the easeui R class.
     */
    private class RegisterDialog extends Dialog {

        private View.OnClickListener buttonListener;


        /**
         * The window size and padding are set in the constructor, before any content is attached
         * in onCreate.
         */
        public RegisterDialog(Context context) {
            super(context, R.style.dialog_style);
            Window mRealWindow = getWindow();
            mRealWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams windowParams = mRealWindow.getAttributes();
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            mRealWindow.setAttributes(windowParams);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.register_dialog);
            // If no listener was set before the first show(), the background and the OK button get
            // no click handler.
            if (buttonListener != null) {
                findViewById(R.id.bg).setOnClickListener(buttonListener);
                findViewById(R.id.btn_ok).setOnClickListener(buttonListener);
            }
            findViewById(com.easemob.easeui.R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    DialogActivity.this.finish();
                    EventReporter.reportNewUserPopoutExit(getContext());
                }
            });
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    DialogActivity.this.finish();
                }
            });
        }

        public void setButtonListener(View.OnClickListener listener) {
            this.buttonListener = listener;
        }

    }

    /**
     * Same full-screen window setup as RegisterDialog. Close and cancel go through
     * DialogUtils.dismissDialog and finish the activity, and OK opens the charge turntable URL in
     * the in-app browser.
     */
    private class ChargeTurntableDialog extends Dialog {

        public ChargeTurntableDialog(Context context) {
            super(context, R.style.dialog_style);
            Window mRealWindow = getWindow();
            mRealWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams windowParams = mRealWindow.getAttributes();
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            mRealWindow.setAttributes(windowParams);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.charge_turntable_dialog);
            findViewById(com.easemob.easeui.R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.dismissDialog(ChargeTurntableDialog.this);
                    DialogActivity.this.finish();
                }
            });
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogUtils.dismissDialog(ChargeTurntableDialog.this);
                    DialogActivity.this.finish();
                }
            });
            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = ApiUrls.chargeTurntableUrl;
                    BrowserUtil.openUrl(getContext(), url, "抽奖送话费");
                    DialogUtils.dismissDialog(ChargeTurntableDialog.this);
                    DialogActivity.this.finish();
                }
            });
        }

    }

    /**
     * Any exception thrown by show() is caught and ignored.
     */
    private void showChargeDialog() {
        ChargeTurntableDialog dialog = new ChargeTurntableDialog(this);
        try {
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Runs only when no dialog consumes the back key first; the activity is finished either way.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DialogActivity.this.finish();
    }
}
