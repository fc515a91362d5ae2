/*
 * Sends mail through JavaMail as one kind of Media. An instance holds a sender and a recipient
 * MailAccount plus a subject and text, saves and restores them as an XML element, and send(File)
 * mails one file as an attachment. The static helpers do the delivery in three forms: plain text,
 * text with file attachments, and HTML fetched from a URL with inline images. Each static entry
 * point that takes no host reads the shared MailConfig and uses the authenticated transport when
 * it asks for authentication; on any exception it logs and retries once through the
 * unauthenticated path, which builds headers in prepareHeader and sends with Transport.send.
 * Instance state is filled by setInfo, the setters or setConfiguration before send or sendMail is
 * called.
 */
package zalmerio.eye.media.mail;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.HTMLParseResult;
import zalmerio.eye.util.HTMLUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class PostOffice extends AbstractMedia implements Media {

	/**
	 * Shared by the static helpers; a failed first attempt in a dispatcher is logged here before
	 * its retry.
	 */
	static Logger log = Logger.getLogger(PostOffice.class);

	public static final String MAIL_MEDIA_TYPE = "MailMedia";
	public static final String MESSAGE_ELE = "Message";
	public static final String SUBJECT_ELE = "Subject";
	public static final String ACCOUNT_ELE = "Account";
	public static final String MAIL_ACCOUNT_TYPE_ATT = "MailAccountType";
	public static final String SMTP_HOST_ATT = "smtpHost";
	public static final String MEDIA_NAME_ATT ="MediaName";
	public static final String MEDIA_DESC_ATT ="MediaDescription";
	public static final String MEDIA_ID_ATT ="MediaId";
	
	
	/**
	 * Values of the MailAccountType attribute that mark an Account child element as sender or
	 * recipient; setConfiguration ignores elements with any other value.
	 */
	public static final String FROM_TYPE = "From";
	public static final String TO_TYPE = "To";
	
	/**
	 * Marker in message text that only the HTML senders turn into <br>; plain and attachment mails
	 * send it unchanged.
	 */
	public static final String LINE_BREAK = "[LineBreak]";
	
	protected static String SMTP_MAIL_HOST = "";

	protected String id = null;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Host written to and read from the SMTP_HOST_ATT attribute; it is written only when not null.
	 */
	protected String smtp_host;

	/**
	 * Copied from MailConfig when the object is built, so the Configuration singleton must be
	 * ready before construction.
	 */
	protected String smtp;

	/**
	 * Both accounts must be non-null for validateMedia and the instance sendMail() to go ahead.
	 */
	protected MailAccount from;

	protected MailAccount to;

	/**
	 * Subject and message start empty rather than null, so a fresh instance still writes empty
	 * Subject and Message elements; setting either to null omits its element.
	 */
	protected String subject = "";

	protected String message = "";

	public PostOffice() {
		smtp = Configuration.getInstance().getMailConfigurationManager()
				.getSmtpHost();
	}

	public String getType() {
		return MAIL_MEDIA_TYPE;
	}

	/**
	 * Builds on the base element and adds name, description, id and host attributes only when they
	 * are set. Subject and message go into CDATA child elements so markup in the text is kept
	 * verbatim; each account writes its own element, tagged with MailAccountType so
	 * setConfiguration can tell sender from recipient.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if(this.mediaName!=null){
			elem.setAttribute(MEDIA_NAME_ATT, this.mediaName);
		}
		
		if(this.description!=null){
			elem.setAttribute(MEDIA_DESC_ATT, this.description);
		}

		if(this.id!=null){
			elem.setAttribute(MEDIA_ID_ATT, this.id);
		}
		
		if (subject != null) {
			Element subElem = doc.createElement(SUBJECT_ELE);
			subElem.appendChild(doc.createCDATASection(subject));
			elem.appendChild(subElem);
		}

		if (message != null) {
			Element msgElem = doc.createElement(MESSAGE_ELE);
			msgElem.appendChild(doc.createCDATASection(message));
			elem.appendChild(msgElem);
		}

		if (from != null) {
			Element fromElem = from.getConfiguration(doc);
			fromElem.setAttribute(MAIL_ACCOUNT_TYPE_ATT, FROM_TYPE);
			elem.appendChild(fromElem);
		}

		if (to != null) {
			Element toElem = to.getConfiguration(doc);
			toElem.setAttribute(MAIL_ACCOUNT_TYPE_ATT, TO_TYPE);
			elem.appendChild(toElem);
		}

		if (this.smtp_host != null) {
			elem.setAttribute(SMTP_HOST_ATT, this.smtp_host);
		}
		
		return elem;
	}

	/**
	 * Reverses getConfiguration. A missing Subject or Message element leaves the current value in
	 * place rather than clearing it.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		Element subElem = XMLUtil.getFirstElementByTagName(elem, SUBJECT_ELE);
		if (subElem != null) {
			subject = XMLUtil.getElementData(subElem);
		}

		Element msgElem = XMLUtil.getFirstElementByTagName(elem, MESSAGE_ELE);
		if (msgElem != null) {
			message = XMLUtil.getElementData(msgElem);
		}

		// Each Account child is first looked up in the shared AddressBook by its id attribute, so
		// an account known there is reused; when the lookup yields null a new MailAccount is
		// configured from the element. If two elements carry the same type, the later one wins.
		AddressBook adbook = AddressBook.getInstance();
		List list = XMLUtil.getChildsElementsByTagName(elem, ACCOUNT_ELE);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			String id = e.getAttribute("id");

			MailAccount account = null;
			if (id != null) {
				account = (MailAccount) adbook.getAccountById(id);
			}
			if (account == null) {
				account = new MailAccount();
				account.setConfiguration(e);
			}

			String type = e.getAttribute(MAIL_ACCOUNT_TYPE_ATT);
			if (FROM_TYPE.equals(type))
				from = account;
			else if (TO_TYPE.equals(type))
				to = account;
		}

		// Blank or whitespace-only attributes are skipped so existing values survive; for example
		// MediaName="  " leaves the current media name unchanged.
		String str = elem.getAttribute(SMTP_HOST_ATT);
		if (str != null && str.trim().length() > 0) {
			setSMTPHost(str);
		}
		
	
		String name = elem.getAttribute(MEDIA_NAME_ATT);
		if (name != null && name.trim().length() > 0) {
			this.setMediaName(name);
		}
	
		String desc = elem.getAttribute(MEDIA_DESC_ATT);
		if (desc != null && desc.trim().length() > 0) {
			this.setDescription(desc);
		}
		
		String id = elem.getAttribute(MEDIA_ID_ATT);
		if (id != null && id.trim().length() > 0) {
			this.setId(id);
		}
	}

	/**
	 * Checks sender before recipient and stops at the first gap, so with both missing errorMessage
	 * reports only the sender.
	 */
	protected boolean validateMedia() {
		if (from == null) {
			errorMessage = "Missing from account";
			
			return false;
		}

		if (to == null) {
			errorMessage = "Missing to account";
			
			return false;
		}

		return true;
	}

	/**
	 * Wraps the file in a one-element Vector for the attachment path. Any exception, including one
	 * from the dispatcher's failed retry, is caught, logged and kept in errorMessage, and the
	 * method returns false.
	 */
	public boolean send(File file) {
		if (!validateMedia()) {
			return false;
		}

		Vector attach = new Vector();
		attach.add(file);
		
		try {
			sendWithAttachments(from, to, subject, message, attach);
			
			return true;
		} catch (Exception e) {
			log.error("Failed to send file - " + file, e);
			
			errorMessage = e.getMessage();
		}
			
		return false;
	}

	/**
	 * Mail needs no connection before sending, so this does nothing and reports success.
	 */
	public boolean connect(Account account) {
		return true;
	}

	public boolean verify(Account account) {
		return verify(account, false);
	}

	/**
	 * Only a MailAccount is accepted. The property mail.verification.sendMail must equal "true"
	 * exactly to send a real mail; any other value only parses each recipient address, where a
	 * malformed one throws AddressException and its message lands in errorMessage. Returns true
	 * whenever no exception occurs.
	 */
	public boolean verify(Account account, boolean debugMode) {
		if (account == null || (!(account instanceof MailAccount))) {
			errorMessage = "The account is not valid";
			
			return false;
		}
		
		try {
			boolean sendVerificationMail = Configuration.getInstance().getPropertiesManager().getProperty("mail.verification.sendMail","false").equals("true");		
			MailAccount to = (MailAccount)account;
			
			if (!sendVerificationMail) {
				// only check that the addresses parse
				InternetAddress [] addr = new InternetAddress[to.getMailAddressCount()];
				for(int i=0; i<addr.length; i++) { 
					addr[i] = new InternetAddress(to.getMailAddressAt(i)); 
				}
			} else {
				// The sender comes from properties with fixed fallbacks, and the mail goes through
				// the static dispatcher, so the authentication choice and one retry apply.
				MailAccount from = new MailAccount();
				from.setAccountName(Configuration.getInstance().getPropertiesManager().getProperty("mail.account.name","ACME LOG SYSTEM"));
				from.setMailAddress(Configuration.getInstance().getPropertiesManager().getProperty("mail.account.from","DO.NOT.REPLY@MAIL.EXAMPLE"));
				sendMail(from, to, Configuration.getInstance().getPropertiesManager().getProperty("mail.account.subject","ACME VERIFICATION MAIL"), Configuration.getInstance().getPropertiesManager().getProperty("mail.account.message","This mail is a verification mail. Please ignore it."));		
			}
					
			return true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * A mail media cannot list remote files, so this returns an empty array.
	 */
	public XFileInfo[] getFileList(String source) {
		return new XFileInfo[0];
	}

	/**
	 * Does no transfer and returns true for any input.
	 */
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
		return true;
	}

	public boolean close() {
		return true;
	}

	/**
	 * Replaces all four values at once; a null account makes later sends fail validation.
	 */
	public void setInfo(MailAccount from, MailAccount to, String subject, String message) {
		this.from = from;
		this.to = to;

		this.subject = subject;
		this.message = message;
	}

	public void setSMTPHost(String smtp_host) {
		this.smtp_host = smtp_host;
	}
	
	/**
	 * Returns a message carrying recipients, sender and subject but no content; the caller sets
	 * the content and calls Transport.send, which uses this session's properties. The port
	 * property is set only when positive, so 0 or a negative value leaves JavaMail's default port.
	 * IOException is declared because InternetAddress with a display name can throw
	 * UnsupportedEncodingException.
	 */
	protected static Message prepareHeader(String smtp_host, int smtp_port, MailAccount from, MailAccount to, String subject) throws IOException, AddressException, MessagingException {

		Properties props = new Properties();
		props.put("mail.smtp.host", smtp_host);
		if(smtp_port>0){
			props.put("mail.smtp.port", String.valueOf(smtp_port));
		}
	 	// Get a mail session
	 	Session session = Session.getInstance(props, null);

	 	// Define a new mail message
	 	Message msg = new MimeMessage(session);

	 	// Create the recipient addresses
	 	InternetAddress[] addr = new InternetAddress[to.getMailAddressCount()];
	 	// Each recipient is parsed on its own; one malformed address throws AddressException
	 	// before anything is sent, and a count of 0 gives an empty To list.
	 	for(int i=0; i<addr.length; i++) { 
	 		addr[i] = new InternetAddress(to.getMailAddressAt(i)); 
	 	} 

	 	msg.setRecipients(Message.RecipientType.TO, addr);
	 	
	 	// Create the sender address, using only the first of ';'-separated addresses
		String emailAddrss = from.getMailAddress();
		// Keeps only the first ';'-separated address, skipping one leading ';'. Examples:
		// "a@x;b@y" gives index 3 and becomes "a@x"; ";a@x;b@y" first drops the ';', then cuts at
		// index 3 to "a@x"; "a@x;" becomes "a@x".
		int	index=-1;
		if (emailAddrss != null &&(index = emailAddrss.indexOf(";"))>=0){
			 if(index==0){
			 	emailAddrss = emailAddrss.substring(1);
			 	index = emailAddrss.indexOf(";");
			 }
			 if(index>0){
			 	emailAddrss = emailAddrss.substring(0,index);
			 }
		}

				
	 	// The account name becomes the display name shown beside the sender address.
	 	InternetAddress from_addr = new InternetAddress(emailAddrss, from.getAccountName());
	 	msg.setFrom(from_addr);

	 	// Set a subject line
	 	msg.setSubject(subject);
	 	
	 	return msg;
	}
	
	/**
	 * Unauthenticated plain-text send to an explicit host and port.
	 */
	public static void sendMail(String smtp_host, int smtp_port, MailAccount from, MailAccount to, String subject, String message) throws IOException, AddressException, MessagingException {
		Message msg = prepareHeader(smtp_host, smtp_port, from, to, subject);

	 	msg.setContent(message, "text/plain");

	 	Transport.send(msg);
	}

	/**
	 * Dispatcher for plain text. The catch covers both branches, so a failure on the
	 * unauthenticated branch is also tried a second time the same way; an exception from that
	 * second attempt propagates to the caller.
	 */
	public static void sendMail(MailAccount from, MailAccount to, String subject, String message) throws IOException, AddressException, MessagingException {
		MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
		
		try {
			if (mailConfig.isAtuhenticate()) {
				sendMailAuthSmtp(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), mailConfig.getUser(),  mailConfig.getPassword(), from, to, subject, message, mailConfig.isTLS());
			} else {
				sendMail(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message);
			}
		} catch (Exception e) {
			log.error("Failed to send mail from " + from.getMailAddress() + " to " + to.getMailAddress() + ", isAtuhenticate=" + mailConfig.isAtuhenticate() + ", isTLS=" + mailConfig.isTLS(), e);
			
			sendMail(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message);
		}

	}

	/**
	 * Unlike prepareHeader, this always sets the port, even when it is 0 or negative, enables SMTP
	 * auth, and uses the sender address whole without splitting at ';'.
	 */
	public static void sendMailAuthSmtp(String smtp_host, int smtp_port, String user, String pwd, MailAccount from, MailAccount to, String subject, String message, boolean isTLS) throws IOException, AddressException, MessagingException {
		//User authenticate by smtp
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp_host);
		props.put("mail.smtp.port", String.valueOf(smtp_port));
		props.put("mail.smtp.auth", "true");
		
		// STARTTLS plus an SSL socket factory on the same port; fallback false stops JavaMail from
		// retrying with a plain socket when the SSL socket fails.
		if (isTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.socketFactory.port", String.valueOf(smtp_port));
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}

	 	// Get a mail session
	 	Session session = Session.getInstance(props, null);

	 	// Define a new mail message
	 	Message msg = new MimeMessage(session);

	 	// Create the recipient addresses
	 	InternetAddress[] addr = new InternetAddress[to.getMailAddressCount()];
	 	for(int i=0; i<addr.length; i++) { 
	 		addr[i] = new InternetAddress(to.getMailAddressAt(i)); 
	 	} 

	 	msg.setRecipients(Message.RecipientType.TO, addr);
	 	
	 	// Create the sender address
	 	InternetAddress from_addr = new InternetAddress(from.getMailAddress());
	 	msg.setFrom(from_addr);

	 	// Set a subject line
	 	msg.setSubject(subject);
	 	
	 	msg.setContent(message, "text/plain");
		
	 	// The transport is opened explicitly because credentials must be passed to connect before
	 	// sendMessage; getAllRecipients returns the To addresses set above.
	 	Transport transport = session.getTransport("smtp");

		transport.connect(smtp_host, smtp_port, user, pwd);
	 	transport.sendMessage(msg, msg.getAllRecipients());
	 	transport.close();
	 	
	}
	
	
	/**
	 * Always takes the unauthenticated path with host and port from MailConfig, whatever
	 * isAtuhenticate says. It returns false without setting errorMessage when an account is
	 * missing, and unlike send(File) it lets send errors propagate.
	 */
	public boolean sendMail() throws IOException, AddressException, MessagingException {
		String smtp = Configuration.getInstance().getMailConfigurationManager().getSmtpHost();

		if (from == null || to == null) {
			return false;
		}

		sendMail(smtp, Configuration.getInstance().getMailConfigurationManager().getSmtpPort(), this.from, this.to, this.subject, this.message);

		return true;
	}
	
	/**
	 * Dispatcher for attachment mails, with the same authentication choice and single retry as the
	 * plain-text one.
	 */
	public static void sendWithAttachments(MailAccount from, MailAccount to, String subject, String message, Vector attach) throws IOException, AddressException, MessagingException {
		MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
		
		try {
			if (mailConfig.isAtuhenticate()) {
				sendWithAttachmentsAuthSmtp(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), mailConfig.getUser(),  mailConfig.getPassword(), from, to, subject, message, attach, mailConfig.isTLS());
			} else {
				sendWithAttachments(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message, attach);
			}
		} catch (Exception e) {
			log.error("Failed to send mail with attachments from " + from.getMailAddress() + " to " + to.getMailAddress() + ", isAtuhenticate=" + mailConfig.isAtuhenticate() + ", isTLS=" + mailConfig.isTLS(), e);
			
			sendWithAttachments(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message, attach);
		}
	}
	
	/**
	 * Same session and header setup as sendMailAuthSmtp, but the content is a multipart holding
	 * the text first and then one part per file.
	 */
	public static void sendWithAttachmentsAuthSmtp(String smtp_host, int smtp_port, String user, String pwd, MailAccount from, MailAccount to, String subject, String message, Vector attach, boolean isTLS) throws IOException, AddressException, MessagingException {
		//User authenticate by smtp
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp_host);
		props.put("mail.smtp.port", String.valueOf(smtp_port));
		props.put("mail.smtp.auth", "true");
		
		if (isTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.socketFactory.port", String.valueOf(smtp_port));
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}

	 	// Get a mail session
	 	Session session = Session.getInstance(props, null);

	 	// Define a new mail message
	 	Message msg = new MimeMessage(session);

	 	// Create the recipient addresses
	 	InternetAddress[] addr = new InternetAddress[to.getMailAddressCount()];
	 	for(int i=0; i<addr.length; i++) { 
	 		addr[i] = new InternetAddress(to.getMailAddressAt(i)); 
	 	} 

	 	msg.setRecipients(Message.RecipientType.TO, addr);
	 	
	 	// Create the sender address
	 	InternetAddress from_addr = new InternetAddress(from.getMailAddress());
	 	msg.setFrom(from_addr);

	 	// Set a subject line
	 	msg.setSubject(subject);

		// Created with no subtype, which MimeMultipart treats as "mixed".
		MimeMultipart mp = new MimeMultipart();

	 	MimeBodyPart text = new MimeBodyPart();
	 	text.setDisposition("inline");
	 	text.setContent(message, "text/plain");
	 	mp.addBodyPart(text);

	 	// Every Vector element must be a File, or the cast throws ClassCastException. Only
	 	// file.getName() is used as the attachment name, so "/tmp/report.csv" arrives as
	 	// "report.csv"; the content is supplied through FileDataSource.
	 	for(int i=0; i<attach.size(); i++) {
	 		MimeBodyPart file_part = new MimeBodyPart();

	 		File file = (File) attach.elementAt(i);

	 		FileDataSource fds = new FileDataSource(file);
	 		DataHandler dh = new DataHandler(fds);

	 		file_part.setFileName(file.getName());
	 		file_part.setDisposition("attachment");
	 		file_part.setDescription("Attached file: " + file.getName());
	 		file_part.setDataHandler(dh);

	 		mp.addBodyPart(file_part);
	 	}

	 	msg.setContent(mp);	
	 	
	 	Transport transport = session.getTransport("smtp");

		transport.connect(smtp_host, smtp_port, user, pwd);
	 	transport.sendMessage(msg, msg.getAllRecipients());
	 	transport.close();
	}
	

	
	/**
	 * Unauthenticated counterpart; going through prepareHeader means the ';' splitting of the
	 * sender applies here but not in the authenticated variant.
	 */
	public static void sendWithAttachments(String smtp_host, int smtp_port, MailAccount from, MailAccount to, String subject, String message, Vector attach) throws IOException, AddressException, MessagingException {
		
		Message msg = prepareHeader(smtp_host, smtp_port, from, to, subject);

		MimeMultipart mp = new MimeMultipart();

	 	MimeBodyPart text = new MimeBodyPart();
	 	text.setDisposition("inline");
	 	text.setContent(message, "text/plain");
	 	mp.addBodyPart(text);

	 	for(int i=0; i<attach.size(); i++) {
	 		MimeBodyPart file_part = new MimeBodyPart();

	 		File file = (File) attach.elementAt(i);

	 		FileDataSource fds = new FileDataSource(file);
	 		DataHandler dh = new DataHandler(fds);

	 		file_part.setFileName(file.getName());
	 		file_part.setDisposition("attachment");
	 		file_part.setDescription("Attached file: " + file.getName());
	 		file_part.setDataHandler(dh);

	 		mp.addBodyPart(file_part);
	 	}

	 	msg.setContent(mp);	
	 	
	 	Transport.send(msg);
	}
	
	/**
	 * Dispatcher for HTML mails; it calls sendHtmlAuthSmtp or sendHTML, which are distinct methods
	 * despite the similar names.
	 */
	public static void sendHtml(MailAccount from, MailAccount to, String subject, String message, String url) throws IOException, AddressException, MessagingException {		
		MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
		
		try {
			if (mailConfig.isAtuhenticate()) {
				sendHtmlAuthSmtp(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), mailConfig.getUser(),  mailConfig.getPassword(), from, to, subject, message, url, mailConfig.isTLS());
			} else {
				sendHTML(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message, url);
			}
		} catch (Exception e) {
			log.error("Failed to send HTML mail from " + from.getMailAddress() + " to " + to.getMailAddress() + ", isAtuhenticate=" + mailConfig.isAtuhenticate() + ", isTLS=" + mailConfig.isTLS(), e);
			
			sendHTML(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message, url);
		}
	}
	
	/**
	 * Fetches the page at url through HTMLUtil, inserts the body text, and attaches each image the
	 * fetch reports as an inline part. Unlike sendHTML, the url is passed to the fetch without a
	 * null check.
	 */
	public static void sendHtmlAuthSmtp(String smtp_host, int smtp_port, String user, String pwd, MailAccount from, MailAccount to, String subject, String body, String url, boolean isTLS) throws IOException, AddressException, MessagingException {
		
		//User authenticate by smtp
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp_host);
		props.put("mail.smtp.port", String.valueOf(smtp_port));
		props.put("mail.smtp.auth", "true");
		
		if (isTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.socketFactory.port", String.valueOf(smtp_port));
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}

	 	// Get a mail session
	 	Session session = Session.getInstance(props, null);

	 	// Define a new mail message
	 	Message msg = new MimeMessage(session);

	 	// Create the recipient addresses
	 	InternetAddress[] addr = new InternetAddress[to.getMailAddressCount()];
	 	for(int i=0; i<addr.length; i++) { 
	 		addr[i] = new InternetAddress(to.getMailAddressAt(i)); 
	 	} 

	 	msg.setRecipients(Message.RecipientType.TO, addr);
	 	
	 	// Create the sender address
	 	InternetAddress from_addr = new InternetAddress(from.getMailAddress());
	 	msg.setFrom(from_addr);

	 	// Set a subject line
	 	msg.setSubject(subject);
	 	
	 	// This multipart also has no subtype (mixed), whereas sendHTML uses "related".
	 	MimeMultipart mp = new MimeMultipart();
		BodyPart msgBodyPart = new MimeBodyPart();
		
		
		HTMLUtil htmlUtil = new HTMLUtil();

		String html="";
		
		// Starts empty, so if the fetch returns null no image parts are added.
		Map cidMap = new HashMap();

		// The HTML comes from the page at url; the body is placed wherever "[ZALMERIO_TEXT]" appears in it.
		HTMLParseResult result = htmlUtil.createStringFromUrl(url, "Go to view");
		 
		if(result!=null){
			html = result.getHtml();
			cidMap = result.getCidMap();
		}
		if(html!=null){
			// A null body becomes empty; otherwise LINE_BREAK markers become <br>, for example
			// "Line1[LineBreak]Line2" becomes "Line1<br>Line2".
			html = ZalmerioUtil.replaceAll(html, "[ZALMERIO_TEXT]", body==null ? "" : ZalmerioUtil.replaceAll(body, LINE_BREAK, "<br>"));
		}
		 
		msgBodyPart = new MimeBodyPart();
		msgBodyPart.setContent(html, "text/html");
		mp.addBodyPart(msgBodyPart);

		
		// Each map key is an Integer id and its value a file path; the file becomes a part whose
		// Content-ID wraps the id in angle brackets, so key 3 gives "<3>".
		for(Iterator it = cidMap.keySet().iterator(); it.hasNext();){
			 msgBodyPart = new MimeBodyPart();
			 Integer cid = (Integer)it.next();//set cid in html
			 String file = (String)cidMap.get(cid);
			 DataSource ds =  new FileDataSource(file);
			 String cidStr = "<" + cid.toString() + ">";
			 msgBodyPart.setDataHandler(new DataHandler(ds));
			 msgBodyPart.setHeader("Content-ID", cidStr);
			 mp.addBodyPart(msgBodyPart);
		}

		msg.setContent(mp);	
		
		Transport transport = session.getTransport("smtp");

		transport.connect(smtp_host, smtp_port, user, pwd);
	 	transport.sendMessage(msg, msg.getAllRecipients());
	 	transport.close();
		
	}
	
	

	/**
	 * Unauthenticated HTML send. The "related" multipart groups the HTML with the inline parts it
	 * references, and a null url skips the fetch entirely.
	 */
	public static void sendHTML(String smtp_host, int smtp_port, MailAccount from, MailAccount to, String subject, String body, String url) throws IOException, AddressException, MessagingException, MalformedURLException {
		Message message = prepareHeader(smtp_host, smtp_port, from, to, subject);
				
		 Properties props = new Properties();
		 props.setProperty("mail.transport.protocol", "smtp");
		 props.setProperty("mail.host", "mail.example");
		 
		 
		 MimeMultipart mp = new MimeMultipart("related");
		 BodyPart msgBodyPart = new MimeBodyPart();
		 
		 
		 HTMLUtil htmlUtil = new HTMLUtil();

		 String html="";
		 Map cidMap = new HashMap();

		 HTMLParseResult result = null; 
		 
		 if(url!=null){
		 	result = htmlUtil.createStringFromUrl(url, "Go to view");
		}
		 
		 if(result!=null){
		 	html = result.getHtml();
		 	cidMap = result.getCidMap();
		 }
		 
		 // The body is normalized before insertion: null becomes empty and LINE_BREAK markers
		 // become <br>.
		 if(body==null){
		 	body = "";
		 }else{
		 	body = ZalmerioUtil.replaceAll(body, LINE_BREAK, "<br>");
		 }

		 // The body is placed wherever "[ZALMERIO_TEXT]" appears in the fetched HTML. With a null
		 // url the HTML is empty, so the part is added but carries no body text.
		 if(html!=null){
		 	 html = ZalmerioUtil.replaceAll(html, "[ZALMERIO_TEXT]", body);
			 msgBodyPart = new MimeBodyPart();
			 msgBodyPart.setContent(html, "text/html");
			 mp.addBodyPart(msgBodyPart);
		 }
		 
		// Image parts are added only when the fetch produced a result; each gets a Content-ID of
		// its key in angle brackets.
		if(result!=null){
			for(Iterator it = result.getCidMap().keySet().iterator(); it.hasNext();){
				 msgBodyPart = new MimeBodyPart();
				 Integer cid = (Integer)it.next();
				 String file = (String)cidMap.get(cid);
				 DataSource ds =  new FileDataSource(file);
				 String cidStr = "<" + cid.toString() + ">";
				 msgBodyPart.setDataHandler(new DataHandler(ds));
				 msgBodyPart.setHeader("Content-ID", cidStr);
				 mp.addBodyPart(msgBodyPart);
			 }
		}
		
		 message.setContent(mp);	
		 
		 Transport.send(message);
	}
	
	
	

	/**
	 * Manual entry point that builds two accounts and sends one HTML mail through the
	 * unauthenticated path on port 25.
	 */
	public static void main(String[] args) throws Exception {
		MailAccount from = new MailAccount();
		from.setMailAddress("user@mail.example");
		MailAccount to = new MailAccount();
		to.setMailAddress("user@mail.example");

		File f = new File("defaultroot/logeye/images/ui/lock.jpg");
		Vector v = new Vector();
		v.add(f);
		
		PostOffice.sendHTML("mail.example", 25, from, to, "test", "","I II III");
		
	}

	/**
	 * Mail sending keeps no job progress, so this returns null.
	 */
	public JobStatus getJobStatus() {
		return null;
	}

	/**
	 * Returned as the general Account type, though the field always holds a MailAccount or null.
	 */
	public Account getFrom() {
		return from;
	}

	public Account getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public void setFrom(MailAccount from) {
		this.from = from;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTo(MailAccount to) {
		this.to = to;
	}
}
