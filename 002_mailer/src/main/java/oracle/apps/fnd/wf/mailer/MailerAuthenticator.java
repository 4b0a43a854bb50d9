package oracle.apps.fnd.wf.mailer;

import java.sql.Connection;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.SecurityUtils;

/**
 * An Authenticator implementation which is used by the Mailer to supply
 * the account name and password to JavaMail.
 *
 * @see oracle.apps.fnd.wf.mailer.Mailer
 */
public class MailerAuthenticator extends Authenticator {

  public static final String RCS_ID = "$Header: MailerAuthenticator.java 26.3 2003/12/30 01:16:57 devuser2 ship $";
  public static final boolean RCS_ID_RECORD =
      VersionInfo.recordClassVersion(RCS_ID,
                                     "oracle.apps.fnd.wf.mailer");

  private static final String CLASS_PREFIX =
      Mailer.class.getName() + ".";
  private Properties mParameters;
  private Connection mConnection;

  /**
   * The properties object is held, not copied, so later changes to it are seen at authentication
   * time.
   */
  public MailerAuthenticator(Connection conn, Properties parameters) {
    // Save general mailer parameters
    mParameters = parameters;
    mConnection = conn;
  }

  /**
   * Callback method for java mail to get the PasswordAuthentication
   *
   * @return PasswordAuthentication instance containing user name, password
   * specified/stored at time of configuration.
   */
  public PasswordAuthentication getPasswordAuthentication() {
    // The stored password is kept encrypted. Only when it is missing, so the default marker comes
    // back, and the INBOUND_PASSWORD system property is set, is that system value used, as plain
    // text without decryption.
    String rawPassword =
        mParameters.getProperty("INBOUND_PASSWORD", "NOPASSWORD");

    if ((rawPassword.equals("NOPASSWORD")) &&
        (System.getProperty("INBOUND_PASSWORD") != null)) {
      // If the password is set as a system property then use that
      String textPass = System.getProperty("INBOUND_PASSWORD");
      return new PasswordAuthentication(mParameters.getProperty("ACCOUNT"),
                                        textPass);
    } else {
      // Decrypt the configured password
      return new PasswordAuthentication(mParameters.getProperty("ACCOUNT"),
                                        decrypt(rawPassword));
    }
  }

  /**
   * Decrypts through SecurityUtils with the saved connection; any exception is printed and null is
   * returned in place of the password.
   */
  private String decrypt(String password) {
    try {
      return SecurityUtils.decrypt(mConnection, password);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;

  }
}
