/*
 * Filters a notification's recipients against a list of addresses known to be invalid, which is
 * kept in the inherited TokenList. checkRecipientList takes the notification's message and runs
 * each of the TO, CC and BCC role arrays through checkAddresses. It then rewrites each recipient
 * type on the message with only the addresses not found in the list, and records a status code.
 * The lists and the code it fills are instance state, so getCheckCode, getInvalidRecipients and
 * getRecipients describe only the most recent checkRecipientList call and are meant to be read
 * after it.
 */
package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.gsc.Logger;
import oracle.apps.fnd.wf.common.TokenList;

/*
**  This class manages the invalid e-mail address list. It adds
**  checkRecipientList() to the TokenList base class.
*/
public final class
InvalidEmailAddressList
  extends TokenList
{
  public static final String RCS_ID =
    "$Header: InvalidEmailAddressList.java 26.1 2005/03/07 07:39:55 devuser1 noship $";
  public static final boolean RCS_ID_RECORD =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");

/*
**  private static final class constants.
*/
  private static final String CLASS_PREFIX = InvalidEmailAddressList.class.getName() + ".";


/*
**  static final class constants.
*/
  static final int  NO_RECIPIENTS        = 0;
  /**
   * Values of mCheckCode after checkRecipientList: ALL_VALID when every counted recipient passed,
   * ALL_INVALID when none did, and AT_LEAST_ONE_INVALID when only some did. NO_RECIPIENTS,
   * declared above, covers a null message or an empty list and is also the initial value.
   */
  static final int  ALL_VALID            = 1;
  static final int  ALL_INVALID          = 2;
  static final int  AT_LEAST_ONE_INVALID = 3;


/*
**  Private instance state.
*/
  private  ArrayList   mInvalidRecipients;      //  Invalid recipient roles.
  /**
   * Address objects that passed the check, gathered across TO, CC and BCC in that order; its size
   * is compared with the notification's recipient count to pick the status code.
   */
  private  ArrayList   mRecipientList;
  private  int         mCheckCode;              //  Indicates what was done.
  private  Logger      mLogger;                 //  Handy reference to logger.
  /**
   * Per-level flags from the logger, indexed by Log level constants such as Log.STATEMENT; they
   * stay null if no logger was given.
   */
  private  boolean[]   mIsLogEnabled;



/*
**  Constructor.
*/
  InvalidEmailAddressList
    (
      int     maxSize,
      Logger  logger
    )
  {
    super(maxSize, 0);
    mLogger = logger;
    // Fetches the enabled-level flags once, so the per-message methods test these flags rather
    // than asking the logger on each call.
    refreshLoggerState();
    mInvalidRecipients = new ArrayList(5);
    mRecipientList = new ArrayList(5);
    mCheckCode = NO_RECIPIENTS;
  }



  /**
   * Reloads mIsLogEnabled from the logger; with a null logger the previous flags, or null, remain.
   */
  void
  refreshLoggerState()
  {
    if(mLogger != null)
    {
      mIsLogEnabled = mLogger.getLogEnabledState();
    }
  }


/*
**  add
*/
  protected final int
  add
    (
      String  emailAddress
    )
  {
    final String METHOD_NAME = "add(String, String)";
    return (super.add(emailAddress));
  }   // add



/*
**  clear
*/
  protected final void
  clear()
  {
    final String METHOD_NAME = "clear()";
    super.clear();
  }   // clear



/*
**  inList
*/
  protected final boolean
  inList
    (
      String  emailAddress
    )
  {
    final String METHOD_NAME = "inList(String)";
    return (super.inList(emailAddress));
  }   // inList



  public String
  toString()
  {
    return (super.toString());
  }   // toString



/*
**  checkRecipientList
*/
  final Message
  checkRecipientList
    (
      Notification  notification
    )
    throws AddressException, MessagingException
  {
    final String  METHOD_NAME      = CLASS_PREFIX + "checkRecipientList(Notification)";
    if(mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "BEGIN", Log.PROCEDURE);
    }
    // The message is changed in place: its recipient headers are rewritten below, and the same
    // object is returned.
    Message                   message = notification.getMessage();
    // Cleared first, so that both lists describe this call alone.
    mInvalidRecipients.clear();
    mRecipientList.clear();
    if(message == null)
    {
      if(mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "NULL Message. Returning NO_RECIPIENTS", Log.STATEMENT);
      }
      mCheckCode = NO_RECIPIENTS;
      // A null message yields null, while an empty list below returns the message untouched; both
      // set NO_RECIPIENTS.
      return null;
    }
    final int     listSize         = notification.getRecipientListSize();
    if(listSize == 0)
    {
      if(mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "List size is zero. Returning NO_RECIPIENTS", Log.STATEMENT);
      }
      mCheckCode = NO_RECIPIENTS;
      return message;
    }

/*
**  Initialization complete. Now look for illegal recipients.
*/
    RecipientRole[]           roleList = null;
    ArrayList                 validTmp = new ArrayList(5);
    // The zero-length array passed to toArray only gives the result the Address element type.
    Address[]                 ref      = new Address[0];
    Address[]                 addressList = null;   // List of valid email addresses.

/*
**  Process TO recipients.
*/
    roleList = notification.getRecipients(Notification.ADDRESS_TYPE_TO);
    // checkAddresses appends valid Address objects to validTmp and invalid RecipientRole objects
    // to mInvalidRecipients. Invalid roles therefore accumulate over TO, CC and BCC, while
    // validTmp is cleared before each type.
    checkAddresses(roleList, validTmp, mInvalidRecipients);
    if(validTmp.size() > 0)
    {
      addressList = (Address[]) validTmp.toArray(ref);
      // Replaces any TO recipients already on the message with just the valid ones.
      message.setRecipients(Message.RecipientType.TO, addressList);
      for(int i=0; i<addressList.length; i++ )
      {
        mRecipientList.add(addressList[i]);
      }
    }
    else
    {
      addressList = null;   // Use of null forces the message.setRecipient() method to remove the type assignment.
      message.setRecipients(Message.RecipientType.TO, addressList);
    }

/*
**  Process CC recipients.
*/
    validTmp.clear();
    roleList = notification.getRecipients(Notification.ADDRESS_TYPE_CC);
    checkAddresses(roleList, validTmp, mInvalidRecipients);
    if(validTmp.size() > 0)
    {
      addressList = (Address[]) validTmp.toArray(ref);
      message.setRecipients(Message.RecipientType.CC, addressList);
      for(int i=0; i<addressList.length; i++ )
      {
        mRecipientList.add(addressList[i]);
      }
    }
    else
    {
      addressList = null;   // Use of null forces the message.setRecipient() method to remove the type assignment.
      message.setRecipients(Message.RecipientType.CC, addressList);
    }

/*
**  Process BCC recipients.
*/
    validTmp.clear();
    roleList = notification.getRecipients(Notification.ADDRESS_TYPE_BCC);
    checkAddresses(roleList, validTmp, mInvalidRecipients);
    if(validTmp.size() > 0)
    {
      addressList = (Address[]) validTmp.toArray(ref);
      message.setRecipients(Message.RecipientType.BCC, addressList);
      for(int i=0; i<addressList.length; i++ )
      {
        mRecipientList.add(addressList[i]);
      }
    }
    else
    {
      addressList = null;   // Use of null forces the message.setRecipient() method to remove the type assignment.
      message.setRecipients(Message.RecipientType.BCC, addressList);
    }

/*
**  Done with Recipient list procesing. Now set the status codes. If
**  invalid recipients were detected, there are two possibilities:
**  1. ALL_INVALID                (List tokens == 0)
**  2. AT_LEAST_ONE_INVALID       (List tokens < list size)
*/
    if(mRecipientList.size() == 0)
    {
      // Example: listSize 3, with two TO roles of which one is in the invalid list plus one valid
      // CC role, gives a valid count of 2, so the code is AT_LEAST_ONE_INVALID. If all three were
      // invalid, the count of 0 gives ALL_INVALID even though listSize is non-zero.
      mCheckCode = ALL_INVALID;
    }
    else if(mRecipientList.size() == listSize)
    {
      mCheckCode = ALL_VALID;
    }
    else if(mRecipientList.size() < listSize)
    {
      // If the valid count exceeds listSize, none of these branches runs and mCheckCode keeps the
      // value from the previous call.
      mCheckCode = AT_LEAST_ONE_INVALID;
    }
    if(mIsLogEnabled[Log.PROCEDURE])
    {
      getLogger().write(METHOD_NAME, "END", Log.PROCEDURE);
    }
    return (message);
  }   // checkRecipientList



/*
** getCheckCode
*/
  int
  getCheckCode()
  {
    // Returns the status from the last checkRecipientList call, or NO_RECIPIENTS if it has not run
    // yet.
    return (mCheckCode);
  }   // getCheckCode



/*
**  getInvalidRecipients
*/
  RecipientRole[]
  getInvalidRecipients()
  {
    // Returns null rather than an empty array when no role was invalid, so callers must test for
    // null.
    if(mInvalidRecipients.size() == 0)
    {
      return (null);
    }
    RecipientRole[]  invalid = (RecipientRole[]) mInvalidRecipients.toArray(RecipientRole.CLASS_ARRAY_REF);
    return (invalid);
  }   // getInvalidRecipients



/*
**  getRecipients
*/
  Address[]
  getRecipients()
  {
    // Null when no address passed; otherwise the valid TO, CC and BCC addresses, in that order.
    if(mRecipientList.size() == 0)
    {
      return (null);
    }
    Address[]  ref = new Address[0];
    Address[]  recipients = (Address[]) mRecipientList.toArray(ref);
    return (recipients);
  }   // getRecipients



/*
**  checkAddresses
*/
  private void
  checkAddresses
    (
      RecipientRole[]  roleList,
      ArrayList        validList,
      ArrayList        invalidList
    )
  {
    final String  METHOD_NAME = CLASS_PREFIX + "checkAddresses(RecipientRole[], ArrayList, ArrayList)";
    // A null or empty role array leaves both lists unchanged, which the caller reads as no valid
    // addresses for that recipient type.
    if(roleList == null)
    {
      if(mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "roleList is null. No changes", Log.STATEMENT);
      }
      return;
    }
    if(roleList.length == 0)
    {
      if(mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME, "roleList empty. No changes", Log.STATEMENT);
      }
      return;
    }
    for(int i=0; i<roleList.length; i++)
    {
      if(mIsLogEnabled[Log.STATEMENT])
      {
        getLogger().write(METHOD_NAME,
                          "Checking {" + roleList[i].toString() + "}", Log.STATEMENT);
      }

      // The role's address string is looked up in the inherited token list; a hit marks the whole
      // role as invalid.
      if(inList(roleList[i].getAddress().toString()))
      {
        if(mIsLogEnabled[Log.STATEMENT])
        {
          getLogger().write(METHOD_NAME,
                            "Adding {" + roleList[i].toString() + "} to the invalid list",
                            Log.STATEMENT);
        }
        // The invalid list keeps the whole role, while the valid list gets only its Address,
        // matching what getInvalidRecipients and setRecipients each expect.
        invalidList.add(roleList[i]);
      }
      else
      {
        if(mIsLogEnabled[Log.STATEMENT])
        {
          getLogger().write(METHOD_NAME,
                            "Adding {" + roleList[i].getAddress().toString() + "} to the valid list",
                            Log.STATEMENT);
        }
        validList.add(roleList[i].getAddress());
      }
    }
  }   // checkAddresses



/*
**  getLogger
*/
  private Logger
  getLogger()
  {
    return (mLogger);
  }   // getLogger
}   // class InvalidEmailAddressList
