/*
 * Sends one plain-text email per send call over SMTP through JavaMail. The constructor fixes the
 * server, account and connection mode, while the setters hold the recipients, subject and body
 * that send reads each time. send builds session properties from the fixed fields and adds a
 * password login only when auth is on. It then addresses the message from the user account to
 * every recipient and hands it to Transport.
 */
package com.beardedhen.common.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text email through an SMTP server, from the account it logs in with.
 */
public class SmtpMailer {

    private final String host;
    private final String user;
    private final String password;
    private final int port;
    private final boolean auth;
    private final boolean ssl;

    /**
     * Must be set before send, which reads its length; each entry has to parse as an internet
     * address.
     */
    private String[] recipients;
    private String subject;
    private String body;

    /**
     * @param auth log in with user and password
     * @param ssl connect over SSL from the start (SMTPS, e.g. port 465)
     */
    public SmtpMailer(String host, String user, String password, int port, boolean auth, boolean ssl) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
        this.auth = auth;
        this.ssl = ssl;
    }

    public void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void send() throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", String.valueOf(port));
        properties.put("mail.smtp.auth", String.valueOf(auth));
        properties.put("mail.smtp.ssl.enable", String.valueOf(ssl));

        // Null when auth is off, so the session has no login to offer.
        Authenticator authenticator = null;
        if (auth) {
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            };
        }

        // Session.getInstance makes a fresh session for these properties on each send instead of
        // sharing the default one.
        MimeMessage message = new MimeMessage(Session.getInstance(properties, authenticator));
        // The sender is the login name, so user has to be a full email address.
        message.setFrom(new InternetAddress(user));
        InternetAddress[] addresses = new InternetAddress[recipients.length];
        for (int i = 0; i < recipients.length; i++) {
            addresses[i] = new InternetAddress(recipients[i]);
        }
        message.setRecipients(Message.RecipientType.TO, addresses);
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message);
    }
}
