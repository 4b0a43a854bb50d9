package oracle.apps.fnd.wf.mailer;

import java.io.Reader;
import java.sql.Connection;
import java.util.Properties;

import javax.mail.Session;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.Logger;

//=========================================================================
//
/**
 * Interface to the message formatting that must be implemented to
 * define a specific source.
 * 
 */
//=========================================================================
public interface OutboundFormatter
{
  /**
   * Interface fields are implicitly public, static and final. Implementations must name
   * Notification, which is package-private, so they can only be written in this package.
   */
  public static final String RCS_ID = "$Header: OutboundFormatter.java 26.7 2005/03/03 09:41:27 devuser ship $";
  /**
   * Not a compile-time constant. It is computed by recordClassVersion when this interface is
   * initialized.
   */
  public static final boolean RCS_ID_RECORD =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

  //=======================================================================
  //
  /**
   * @param connection The database connection associated with this runtime.
   * @param session The JavaMail Session object associated with this runtime.
   * @param logger A Logger object associated with this runtime.
   * @param properties The formatter properties.
   * 
   */
  //=======================================================================
  public void initialize(Connection connection,
             Session session,
             Logger logger,
             Properties properties) throws FormatterException;

  //=======================================================================
  //
  /**
   * @param properties New properties that need to be refreshed.
   * 
   */
  //=======================================================================
  public void refresh(Properties properties) throws FormatterException;

  //=======================================================================
  //
  /**
   * Release any held references.
   * 
   */
  //=======================================================================
  public void release();

  /**
   * Sets XML message text for formatting.
   * @param xmlMessage XML message for formatting.
   */
  public void setXmlMessage(StringBuffer xmlMessage);
 
  /**
   * Sets XML message text reader for formatting.
   * @param in Java I/O Reader containing xml message for formatting.
   */
  public void setXmlReader(Reader in);
 
  /**
   * Returns formatted messages.
   * @return Notification objects.
   */
  public Notification [] getFormattedMessages() throws FormatterException;

  //=======================================================================
  //==============================----Getters----=========================
  //=======================================================================
  public int getNid();

} // END Interface OutboundFormatter
