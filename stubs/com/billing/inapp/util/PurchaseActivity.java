// Stand-in for the store's purchase screen, which the in-app billing helper opens for a result
// (Google's in-app billing v3 sample starts the Play Store's screen through a PendingIntent). There
// is nothing to pay with here, so the screen closes at once as a cancelled purchase.
package com.billing.inapp.util;

import android.app.Activity;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
