/*
 * Signals a failure while resolving a response value. ResponseLookupCache.loadCodes throws it when
 * the lookup query fails, and Response.setValue passes it on.
 */
package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.ProcessorException;

//=========================================================================
//
/**
 * This class encapsulates exceptions which are thrown while handling
 * responses.
 */
//=========================================================================
public class ResponseException extends ProcessorException
{
  public static final String RCS_ID = "$Header: ResponseException.java 26.1 2002/12/04 09:27:22 devuser ship $";
  public static final boolean RCS_ID_RECORD =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");
  private static final String CLASS_PREFIX = ResponseException.class.getName()+".";

  //=======================================================================
  //
  /**
   * Constructs a ResponseException.
   * 
   */
  //=======================================================================
  public ResponseException(String msg)
  {
    // Only the message is kept; the SQL error is folded into the text rather than chained as a
    // cause.
    super(msg);
  }

} // END class ResponseException
