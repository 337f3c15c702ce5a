package com.beardedhen.common.share.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Static helpers for telephony checks and for dial, contact and SMS intents.
 */
public class PhoneIntents {

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * A null number does nothing. With callImmediate, ACTION_CALL places the call, which requires
     * the CALL_PHONE permission; otherwise ACTION_VIEW on a tel: URI only shows the number.
     */
    public static void dial(Context context, String phoneNumber, boolean callImmediate) {
        if (phoneNumber != null) {
            String action = callImmediate ? Intent.ACTION_CALL : Intent.ACTION_VIEW;
            Intent intent = new Intent(action);
            // The number is appended unescaped, so the caller must supply a usable tel: value.
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        }
    }

    /**
     * Launches the phone's built in Add Contact screen, specifying both the contact name and phone
     * number in the event that the phone number is a landline.
     * @param context the Android application context
     * @param contactName the contacts name
     * @param phoneNumber the primary phone number of the contact
     * @param landlineNumber the secondary phone number of the contact
     */
    public static void addContact(Context context, String contactName, String phoneNumber,
                                  String landlineNumber) {

        Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // The name is always set, even when null or empty; the phone extras are added only when
        // non-empty.
        addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);

        if (!TextUtils.isEmpty(landlineNumber)) {
            addContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, landlineNumber);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        }

        addContactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(addContactIntent);
    }

    /**
     * Strips a string of any character that is not a digit, '+' or a space.
     */
    public static String cleanPhoneNumber(String dirtyNumber) {
        // Throws NullPointerException on null input. For example, "(555) 123-4567" becomes "555
        // 1234567".
        return dirtyNumber.replaceAll("[^0-9+ ]", "");
    }

    /**
     * Launches the built in SMS app with optional message text.
     * @param context the Android application context
     * @param phoneNumber the phone number
     * @param message the message
     * @param includeAttachment not used
     */
    public static void sendSms(Context context, String phoneNumber, String message, boolean includeAttachment) {

        // The message extra is set even when null; includeAttachment is not read.
        if (phoneNumber != null) {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", phoneNumber);
            smsIntent.putExtra("sms_body", message);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(smsIntent);
        }
    }
}
