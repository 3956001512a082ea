package com.dorverix.safevault.utils;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail over SMTP. The server is JavaMail's mail.smtp.host / mail.smtp.port
 * system properties when they are set, else the device default below that goes with the
 * sender's account.
 */
public class MailSender {

	private static final String DEFAULT_HOST = "smtp.mail.example";
	private static final String DEFAULT_PORT = "587";

	private String user;
	private String password;

	public MailSender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void send(String subject, String body, String sender, String recipients) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", DEFAULT_HOST));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", DEFAULT_PORT));
		// TLS is used when the server offers it.
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");
		Authenticator authenticator = new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		};
		MimeMessage message = new MimeMessage(Session.getInstance(props, authenticator));
		message.setFrom(new InternetAddress(sender));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject);
		message.setText(body);
		Transport.send(message);
	}
}
