package com.beardedhen.common.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and launches email intents; every overload funnels into the seven-argument send, which
 * calls startActivity directly.
 */
public class EmailIntents {

    /**
     * Attempt to send an email to a specified receiver.
     * @param context android Context
     * @param toAddresses the email addresses of the receivers
     * @param subject the title of the email
     * @param text the message of the email
     */
    public static void send(final Context context, final String[] toAddresses, final String subject, final String text) {
        send(context, toAddresses, subject, text, (Uri)null);
    }

    /**
     * Attempt to send an email including an attachment.
     * @param context android Context
     * @param toAddresses the email addresses of the receivers
     * @param subject the title of the email
     * @param text the message of the email
     * @param attachment a URI to a resource to be included as an attachment
     */
    public static void send(final Context context, final String[] toAddresses, final String subject, final String text, Uri attachment) {
        // Stays null when there is no attachment so the final overload adds no EXTRA_STREAM.
        List<Uri> attachments = null;
        if (attachment != null) {
            // Wrapped in an ArrayList, though with one element the single-Uri EXTRA_STREAM path is
            // taken.
            attachments = new ArrayList<>(1);
            attachments.add(attachment);
        }

        send(context, toAddresses, subject, text, attachments);
    }

    /**
     * Sends an email to one or more recipients.
     * @param context Android application context
     * @param toAddresses a list of email addresses
     * @param subject the email's subject
     * @param message the email's message
     * @param attachments a list of URIs to be appended as files
     */
    public static void send(final Context context, final String[] toAddresses,
                            final String subject, final String message, final List<Uri> attachments) {
        // CC and BCC are passed as null, so neither extra is set.
        send(context, toAddresses, null, null, subject, message, attachments);
    }

    /**
     * Sends an email to one or more recipients.
     * @param context Android application context
     * @param toAddresses a list of email addresses
     * @param ccAddresses a list of CC email addresses
     * @param bccAddresses a list of BCC email addresses
     * @param subject the email's subject
     * @param message the email's message
     * @param attachments a list of URIs to be appended as files
     */
    public static void send(final Context context, final String[] toAddresses, final String[] ccAddresses,
                            final String[] bccAddresses, final String subject, final String message,
                            final List<Uri> attachments) {

        // Two or more attachments need ACTION_SEND_MULTIPLE; zero or one use ACTION_SEND.
        boolean sendMultiple = attachments != null && attachments.size() >= 2;
        String action = (sendMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        Intent emailIntent = new Intent(action);
        emailIntent.setType("plain/text");

        // Only the first element is checked: an array whose first address is empty is dropped
        // whole, while empty entries after a valid first one are still sent.
        if (toAddresses != null && toAddresses.length > 0 && !TextUtils.isEmpty(toAddresses[0])) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, toAddresses);
        }

        if (ccAddresses != null && ccAddresses.length > 0 && !TextUtils.isEmpty(ccAddresses[0])) {
            emailIntent.putExtra(Intent.EXTRA_CC, ccAddresses);
        }

        if (bccAddresses != null && bccAddresses.length > 0 && !TextUtils.isEmpty(bccAddresses[0])) {
            emailIntent.putExtra(Intent.EXTRA_BCC, bccAddresses);
        }

        if (!TextUtils.isEmpty(subject)) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (!TextUtils.isEmpty(message)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        // An empty list behaves like null and attaches nothing.
        if (attachments != null && attachments.size() > 0) {
            // A single attachment goes in as one Parcelable Uri, matching ACTION_SEND, rather than
            // as a list.
            if (attachments.size() == 1) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
            } else if (attachments instanceof ArrayList) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)attachments);
            } else {
                throw new IllegalArgumentException("sendEmails - attachments must be an ArrayList");
            }
        }

        // No resolver check is made, so startActivity throws if no activity handles the intent.
        if (!(context instanceof Activity)) {
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(emailIntent);
    }
}
