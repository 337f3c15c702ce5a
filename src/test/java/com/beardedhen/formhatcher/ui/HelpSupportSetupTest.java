/*
 * Follows the launch through splash and home to the quick-start help, then checks the help page's
 * content, its asset base and what closing it leads to. Other tests open the support and setup
 * screens through MenuTest's menu helper. They check the mail and dial intents support starts, and
 * how saving company details moves the setup status from uninitialised through partial to
 * initialised.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.ui.BaseActivity.SetupStatus;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpSupportSetupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppDriver.resetDatabase();
    }

    @Test
    public void quickStartShowsTheTipsAndThenLeadsToSetup() throws Exception {
        Activity splash = AppDriver.launch();
        Activity home = AppDriver.start(AppDriver.awaitNextActivity(splash));
        // On a first start, home asks for the help screen next.
        HelpActivity help = (HelpActivity) AppDriver.start(AppDriver.awaitNextActivity(home));

        String page = page(help);
        assertTrue(page.contains("Tap New Form to start a form"));
        // The page links icons by class name, so the assets below must supply the stylesheet and
        // font.
        assertTrue(page.contains("<i class=\"fa fa-bars fa-lg\""));
        // The page's stylesheet and the font it names are in the help assets.
        context.getAssets().open("help/styles/font-awesome.css").close();
        context.getAssets().open("help/fonts/fontawesome-webfont.ttf").close();

        // The checkbox writes the startup preference at once, before the screen closes.
        help.dontShowAtStartup.performClick();
        assertFalse(AppPreferences.isShowHelpOnStartup(context));
        // Setup is not done: closing the tips shows the setup guidance, closing that opens setup.
        help.findViewById(R.id.close_button).performClick();
        // The first close swaps the page for the setup guidance instead of leaving.
        assertTrue(page(help).contains(context.getString(R.string.help_settings_uninitialise)));
        help.findViewById(R.id.close_button).performClick();
        // The second close starts setup and finishes help.
        assertEquals(SetupActivity.class.getName(), AppDriver.awaitNextActivity(help).getComponent().getClassName());
        assertTrue(help.isFinishing());
    }

    @Test
    public void supportMailCarriesTheDeviceInfoFileAndPhoneDialsTheNumber() throws Exception {
        BaseActivity home = MenuTest.home();
        MenuTest.useCustomer("<CustomerDefinition versionCode='2' supportEmailAddresses='help@example.com;desk@example.com'"
                + " supportEmailMessage='Mail us' supportPhoneNumber='01234 567890' supportPhoneMessage='Call (#phone)'/>");
        // Makes the host device report telephony for the phone button.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Intent supportIntent = new Intent().setClassName(context, MenuTest.open(home, R.string.support_menu_item_support));
        Activity support = AppDriver.start(supportIntent);

        support.findViewById(R.id.support_email_button).performClick();
        Intent mail = AppDriver.awaitNextActivity(support);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The customer's semicolon-separated addresses arrive as two recipients, in the same
        // order.
        assertArrayEquals(new String[]{"help@example.com", "desk@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attachment is read through the stream URI's file path; it must hold the app's
        // version name line.
        String info = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        assertTrue(info.contains("App Version Name: 1.2.22\n"));

        // The phone message's placeholder is replaced by the customer's number before the page is
        // loaded.
        assertTrue(shadowOf((WebView) support.findViewById(R.id.support_phone_message)).getLastLoadDataWithBaseURL().data.contains("Call 01234 567890"));
        support.findViewById(R.id.support_phone_button).performClick();
        // The dial intent carries the number as a tel: URI.
        assertEquals(Uri.parse("tel:01234 567890"), AppDriver.awaitNextActivity(support).getData());
    }

    @Test
    public void savedCompanyDetailsMakeSetupPartialThenComplete() throws Exception {
        BaseActivity home = MenuTest.home();
        assertEquals(SetupStatus.UNINITIALISED, home.getSetupStatus());

        save(home, "Acme Ltd");
        assertEquals("Acme Ltd", AppPreferences.getCompanyDetail(context, "companyName"));
        // Saving only the company name gives a partial setup.
        assertEquals(SetupStatus.PARTIAL, home.getSetupStatus());

        save(home, "Acme Ltd", "1 High St", "0123", "info@acme.example");
        assertEquals("info@acme.example", AppPreferences.getCompanyDetail(context, "companyEmail"));
        // With all four values saved, setup counts as initialised.
        assertEquals(SetupStatus.INITIALISED, home.getSetupStatus());
    }

    /** Opens setup from the menu, types the values into its company fields in order and saves. */
    private static void save(Activity home, String... values) throws Exception {
        Activity setup = AppDriver.start(new Intent().setClassName(home, MenuTest.open(home, R.string.support_menu_item_options)));
        // Only the EditText children of the fields container are collected, in layout order, so
        // values fill them from the top.
        List<EditText> fields = new ArrayList<EditText>();
        ViewGroup container = (ViewGroup) setup.findViewById(R.id.setup_fields);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof EditText) {
                fields.add((EditText) container.getChildAt(i));
            }
        }
        // More values than fields would overrun the list; fewer leave the later fields as they
        // were.
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        setup.findViewById(R.id.setup_save_button).performClick();
        // Saving finishes the setup screen.
        assertTrue(setup.isFinishing());
    }

    private static String page(HelpActivity help) {
        // The base URL makes relative links in the page resolve inside the help assets.
        assertEquals("file:///android_asset/help/", shadowOf(help.helpWebView).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(help.helpWebView).getLastLoadDataWithBaseURL().data;
    }
}
