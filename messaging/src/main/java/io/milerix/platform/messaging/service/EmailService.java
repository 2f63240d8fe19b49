/*
 * Sends a message as HTML email over SMTP with JavaMail. The constructor reads the SMTP settings
 * once from the email.settings object and decrypts the password. sendMessage builds the session
 * properties and recipient list on the calling thread, then creates and sends the MimeMessage
 * inside executeBlocking so the blocking SMTP exchange runs on a worker thread. The outcome goes
 * to the caller's handler from the executeBlocking result callback, and earlier errors reach the
 * same handler through the outer catch.
 */
package io.milerix.platform.messaging.service;

import io.milerix.platform.common.encryption.EncryptionUtil;

import io.milerix.platform.common.model.messaging.EmailMessage;
import io.milerix.platform.common.model.messaging.EmailTemplate;
import io.milerix.platform.common.model.messaging.Message;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.messaging.util.EmailUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailService implements MessagingService {

    public final static String TYPE = "email";

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailService.class);

    private JsonObject messagingConfigs;
    private String smtpHost;
    private Integer smtpPort;
    private String username;
    private String password;
    private Boolean ttlsEnabled;
    private Boolean sslEnabled;
    private Integer sslPort;
    private String emailTemplatePath;
    private Vertx vertx;

    /**
     * Must run on a Vert.x context thread, since currentContext() is null elsewhere. An absent
     * email.settings object also makes the reads that follow throw NullPointerException.
     */
    public EmailService(JsonObject messagingConfigs) {
        this.messagingConfigs = messagingConfigs;
        vertx = Vertx.currentContext().owner();
        JsonObject emailConfig = this.messagingConfigs.getJsonObject("email.settings");
        this.smtpHost = emailConfig.getString("smtpHost");
        this.smtpPort = emailConfig.getInteger("smtpPort");
        this.username = emailConfig.getString("smtpUsername");
        // The config holds the password in the form EncryptionUtil.decryptPassword accepts; the
        // decoded value is kept for the Authenticator.
        this.password = EncryptionUtil.decryptPassword(emailConfig.getString("smtpPassword"));
        this.ttlsEnabled = emailConfig.getBoolean("ttlsEnabled");
        this.sslEnabled = emailConfig.getBoolean("sslEnabled");
        this.sslPort = emailConfig.getInteger("sslPort");
        // Optional; when absent the path stays null, and it is read only for NOTIFICATION emails.
        this.emailTemplatePath = this.messagingConfigs.getString("email.template", null);
        if (this.emailTemplatePath != null)
            this.emailTemplatePath = CommonsUtil.resolveEnvVariableInPath(this.emailTemplatePath);
    }

    @Override
    public void sendMessage(Message message, Handler<AsyncResult<String>> handler) {
        try {
            EmailMessage emailMessage = (EmailMessage) message;
            Properties props = new Properties();
            props.put("mail.smtp.host", smtpHost);
            props.put("mail.smtp.port", smtpPort);
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.ssl.checkserveridentity", "true");

            // STARTTLS wins when both flags are true. The SSL socket factory is used only when
            // STARTTLS is off, and with both false the connection is plain. Both flags are unboxed
            // here, so a missing ttlsEnabled, or a missing sslEnabled with ttlsEnabled false,
            // throws NullPointerException into the outer catch.
            if (this.ttlsEnabled) {
                props.put("mail.smtp.starttls.enable", this.ttlsEnabled.toString()); //TLS
            } else if (this.sslEnabled) {
                props.put("mail.smtp.socketFactory.port", this.sslPort);
                props.put("mail.smtp.socketFactory.class",
                        "javax.net.ssl.SSLSocketFactory");
            }

            // getDefaultInstance returns the JVM-wide default session, created with these
            // properties on the first call. The Authenticator supplies the configured credentials
            // when the transport logs in.
            Session session = Session.getDefaultInstance(props,
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password);
                        }
                    });


            // Recipients that fail to parse are logged and skipped rather than failing the send.
            // If none parse, the message still proceeds with an empty recipient list.
            List<InternetAddress> addresses = new ArrayList<>();
            for (int i = 0; i < emailMessage.getRecipients().size(); i++) {
                try {
                    InternetAddress address = new InternetAddress(emailMessage.getRecipients().get(i));
                    addresses.add(address);
                } catch (AddressException e) {
                    LOGGER.warn("Could not add address " + emailMessage.getRecipients().get(i), e);
                }
            }

            vertx.<String>executeBlocking(fut -> {
                try {
                    MimeMessage msg = new MimeMessage(session);
                    msg.setFrom(new InternetAddress(username));
                    // All recipients go in BCC, so no recipient sees the others' addresses.
                    msg.setRecipients(
                            MimeMessage.RecipientType.BCC, addresses.toArray(new InternetAddress[addresses.size()]));
                    msg.addHeader("Content-type", "text/HTML; charset=UTF-8");
                    // The subject has CR and LF removed, so a supplied subject
                    // cannot break into further header lines.
                    String subject = emailMessage.getSubject().replace("\n", "").replace("\r", "");
                    msg.setSubject(subject, "UTF-8");
                    // Only the NOTIFICATION template wraps the body through EmailUtil with the
                    // template file; any other template sends the body unchanged as HTML. A null
                    // template throws here and fails the future.
                    if (emailMessage.getEmailTemplate().equals(EmailTemplate.NOTIFICATION)) {
                        msg.setText(String.valueOf(EmailUtil.getFormattedEmail(emailTemplatePath, emailMessage.getBody())), "UTF-8", "html");
                    } else
                        msg.setText(emailMessage.getBody(), "UTF-8", "html");
                    // saveChanges updates the headers from the content set above before
                    // Transport.send connects and sends.
                    msg.saveChanges();

                    Transport.send(msg);
                    fut.handle(Future.succeededFuture("Email sent successfully"));
                } catch (Exception e) {
                    fut.handle(Future.failedFuture(e));
                }
            }, res -> {
                if (res.succeeded()) {
                    // The log shows the recipients as requested, including any that were skipped
                    // as unparsable.
                    LOGGER.info("Successfully sent email to: {} with subject {}", emailMessage.getRecipients(), emailMessage.getSubject());
                    handler.handle(Future.succeededFuture(res.result()));
                } else {
                    LOGGER.error("Failed to send email", res.cause());
                    handler.handle(Future.failedFuture(res.cause()));
                }
            });
        } catch (Exception exc) {
            LOGGER.error("Failed to send email", exc);
            handler.handle(Future.failedFuture(exc));
        }
    }
}
