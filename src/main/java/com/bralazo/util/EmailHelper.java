package com.bralazo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.millionaire.happybuy.R;

/**
 * Opens the user's mail app with a new message.
 */
public class EmailHelper {

    /**
     * Addressed to the support address that the contact screens show.
     */
    public static void sendEmail(Context context) {
        sendEmail(context, context.getString(R.string.happy_buy_support_mail));
    }

    public static void sendEmail(Context context, String address) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
