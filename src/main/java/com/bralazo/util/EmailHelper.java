package com.bralazo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the user's mail app with a new message.
 */
public class EmailHelper {

    /**
     * No recipient is filled in; the contact screens show the support address to the user.
     */
    public static void sendEmail(Context context) {
        sendEmail(context, "");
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
