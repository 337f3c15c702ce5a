/*
 * Checks that a definition parse failure logged through AnalyticsLogger ends up as a mail to
 * support. setUp starts a GreenMail SMTP server on a dynamic port with authentication off, then
 * points the mail service at it through system properties. reportParseFailure logs the event and
 * then runs every service start the app queued through ErrorLogEmailService on the test thread, so
 * the mail is already sent when the assertions read the server's inbox. A second report then
 * checks that its mail carries only the new log.
 */
package com.beardedhen.formhatcher.logging;

import android.content.Context;
import android.content.Intent;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.logging.AnalyticsLogger.AnalyticsEvent;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogEmailTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail smtpServer;

    @Before
    public void setUp() {
        AppDriver.resetDatabase();
        // A dynamic port lets the server start without a fixed port being free, and with
        // authentication disabled the service can send without logging in.
        smtpServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtpServer.start();
        // The settings that point the service at the SMTP server on this machine.
        System.setProperty("errorlog.smtp.host", "127.0.0.1");
        // The port is read only after start, because a dynamic port is picked when the server
        // starts.
        System.setProperty("errorlog.smtp.port", String.valueOf(smtpServer.getSmtp().getPort()));
        System.setProperty("errorlog.smtp.ssl", "false");
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port, so the next test can start its own; the system
        // properties stay set and are overwritten by the next setUp.
        smtpServer.stop();
    }

    @Test
    public void storedErrorLogReachesSupportByMail() throws Exception {
        FormDefinitionManager definitions = InputHoundApplication.getFormManager();
        definitions.copyDefinitionsOnUpgrade();
        definitions.loadCustomerDefinition();

        // As a definition download that fails to parse reports it.
        reportParseFailure("roof_survey");

        MimeMessage[] mails = smtpServer.getReceivedMessages();
        // Exactly one message must have arrived after the first report.
        assertEquals(1, mails.length);
        assertEquals("support@example.com", mails[0].getAllRecipients()[0].toString());
        assertEquals("Failed Definition Read Report", mails[0].getSubject());
        String body = GreenMailUtil.getBody(mails[0]);
        assertTrue(body, body.contains("ID: roof_survey"));

        // A later report mails only its own log.
        reportParseFailure("gutter_check");
        // Received messages keep arrival order, so index 1 is the mail sent for the second report.
        body = GreenMailUtil.getBody(smtpServer.getReceivedMessages()[1]);
        assertTrue(body, body.contains("ID: gutter_check"));
        // The first report's ID must be absent from the second mail, so a log already mailed must
        // not be sent again.
        assertFalse(body, body.contains("ID: roof_survey"));
    }

    private void reportParseFailure(String definitionId) {
        AnalyticsLogger.logEventWithParams(context, AnalyticsEvent.FORM_DEFINITION_PARSE_FAILURE,
                Collections.singletonMap("ID", definitionId));
        // Run each service start the app asked for, as Android would.
        Intent started;
        // Each getNextStartedService call takes one queued start intent and returns null once the
        // queue is empty; handleIntent runs the service's work at once, so the loop ends with
        // every requested send finished.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(ErrorLogEmailService.class, started).create().handleIntent();
        }
    }
}
