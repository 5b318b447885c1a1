/*
 * Opens support contact channels: a QQ chat through a mqqwpa URI, and a phone call confirmed in a
 * CustomDialog. contactSupportQq and onCallSupport read the support QQ number and phone number
 * from string resources and hand them to startQqChat and showCallPrompt. When an intent cannot be
 * started, the code falls back to a Toast; for calls it first tries the dialer.
 */
package com.bralazo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.bralazo.view.CustomDialog;
import com.millionaire.happybuy.R;

public class SupportUtils {
    /**
     * 进入客服QQ界面
     */
    public static void contactSupportQq(Context context){
        if(context != null){
            String qq = context.getResources().getString(R.string.happy_buy_to_support_qq);
            startQqChat(context, qq);
        }
    }

    public static void startQqChat(Context context, String qq) {
        if(context != null) {
            try{
                // If no installed app handles this URI, startActivity throws, and the catch shows
                // the error toast.
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin="+qq));
                context.startActivity(intent);
            }catch(Exception e){
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.happy_buy_no_qq_found_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 拨打客服电话
     */
    public static void onCallSupport(Context context) {
        // context must be non-null here, since it is used before showCallPrompt checks it.
        showCallPrompt(context, context.getString(R.string.happy_buy_to_support_phone));
    }

    /**
     * 拨号提示框
     */
    public static void showCallPrompt(final Context context, final String phone) {
        // Only an Activity that is not finishing can host the dialog. Otherwise nothing is shown
        // and no call is made.
        if(context instanceof Activity && !((Activity) context).isFinishing()) {
            final CustomDialog dialog = new CustomDialog(context);
            // The message resource takes the phone number as its single format argument.
            dialog.setMessage(String.format(context.getString(R.string.happy_buy_call_support_phone_message), phone));
            dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
            dialog.setLeftListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);
            dialog.setRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming is the only path from this dialog to dialCall.
                    dialog.dismiss();
                    dialCall(context, phone);
                }
            });

            dialog.show();
        }
    }


    /***
     * 拨号
     */
    public static void dialCall(Context context, String phone) {
        if (context != null) {
            String tel = "tel:"+phone;
            // ACTION_CALL places the call directly and needs the CALL_PHONE permission. If
            // startActivity throws, for example without that permission, the code falls back to
            // ACTION_DIAL, which opens the dialer with the number filled in.
            Intent dialIntent = new Intent(Intent.ACTION_CALL);
            dialIntent.setData(Uri.parse(tel));
            try{
                context.startActivity(dialIntent);
            }catch(Exception e){
                e.printStackTrace();
                try{
                    context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(tel)));
                }catch(Exception ex){
                    ex.printStackTrace();
                    // As a last resort the number is shown so the user can dial it by hand.
                    Toast.makeText(context, phone, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
