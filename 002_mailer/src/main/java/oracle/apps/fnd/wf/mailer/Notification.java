package oracle.apps.fnd.wf.mailer;

import com.sun.java.util.collections.ArrayList;

import javax.mail.Address;
import javax.mail.Message;

import oracle.apps.fnd.common.VersionInfo;

//==========================================================================
//
/**
 * This class encapsulates the Notification object. In the case of Standard
 * messages, the Workflow Engine maintains a Notification object inside
 * the database that can be queried and noted as read, responded to, etc.
 */
//=========================================================================
class Notification
{
  /**
   * The initializer calls recordClassVersion once, when this class is first initialized.
   */
  public static final String RCS_ID = "$Header: Notification.java 26.1 2005/03/07 07:40:13 devuser noship $";
  public static final boolean RCS_ID_RECORD =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");
  private static final String CLASS_PREFIX = Notification.class.getName()+".";

  public static final int ADDRESS_TYPE_FROM = 0;
  public static final int ADDRESS_TYPE_TO   = 1;
  public static final int ADDRESS_TYPE_CC   = 2;
  public static final int ADDRESS_TYPE_BCC  = 3;

  private Message          mMessage          = null;
  private boolean          mFullDocument     = false;
  /**
   * Starts as an empty string, so getReason returns non-null until release() is called.
   */
  private String           mReason           = new String();
  private ArrayList        mToList           = new ArrayList(5);
  private ArrayList        mCcList           = new ArrayList(1);
  private ArrayList        mBccList          = new ArrayList(1);

  Notification()
  {
  }

  void release()
  {
    // After release, getReason and getMessage return null, but the recipient lists are kept.
    mReason = null;
    mMessage = null;
  }

  void setMessage(Message message)
  {
    mMessage = message;
  }

  Message getMessage()
  {
    return mMessage;
  }

  String getReason()
  {
    return mReason;
  }

  /**
   * @param reason Reason for notification; ignored if null
   */
  void setReason(String reason)
  {
    // A null reason leaves the previous reason in place.
    if (reason != null) mReason = reason;
  }

  /**
   * @return Whether this is a full document
   */
  boolean isFullDocument()
  {
    return mFullDocument;
  }

  /**
   * @param isFullDocument Whether this is a full document
   */
  void setFullDocument(boolean isFullDocument)
  {
    mFullDocument = isFullDocument;
  }

  /**
   * @param role The recipient role
   * @param addressType ADDRESS_TYPE_TO, ADDRESS_TYPE_CC, or ADDRESS_TYPE_BCC
   */
  void addRecipient(RecipientRole role, int addressType)
  {

    // Any other address type, including ADDRESS_TYPE_FROM, is added to the To list.
    switch (addressType)
    {
    case ADDRESS_TYPE_CC:
      mCcList.add(role);
      break;
    case ADDRESS_TYPE_BCC:
      mBccList.add(role);
      break;
    case ADDRESS_TYPE_TO:
    default:
      mToList.add(role);
      break;
    }
  }

  /**
   * Copies the given list, so later changes to the caller's list do not affect this notification.
   * Types other than To, CC or BCC are ignored.
   */
  void setRecipients(ArrayList list, int addressType)
  {
    switch (addressType)
    {
    case ADDRESS_TYPE_CC:
      mCcList = new ArrayList(list);
      break;
    case ADDRESS_TYPE_BCC:
      mBccList = new ArrayList(list);
      break;
    case ADDRESS_TYPE_TO:
      mToList = new ArrayList(list);
      break;
    }
  }

  /**
   * @return The number of recipients.
   */
  int getRecipientListSize()
  {
    return (mToList.size() + mCcList.size() + mBccList.size());
  }

  /**
   * Gets the To, CC, or BCC recipient list.
   * @return RecipientRole[]
   * @param addressType Allowed values are ADDRESS_TYPE_TO, ADDRESS_TYPE_CC,
   * or ADDRESS_TYPE_BCC.
   * @see #ADDRESS_TYPE_TO
   * @see #ADDRESS_TYPE_CC
   * @see #ADDRESS_TYPE_BCC
   */
  RecipientRole[] getRecipients(int addressType)
  {
    RecipientRole[] recipientList = null;
    ArrayList       list          = null;

    switch (addressType)
    {
    case ADDRESS_TYPE_CC:
      list = mCcList;
      break;
    case ADDRESS_TYPE_BCC:
      list = mBccList;
      break;
    case ADDRESS_TYPE_TO:
      list = mToList;
      break;
    default:
      list = mToList;
      break;
    }

    // An empty list gives null, not an empty array, so callers must check for null.
    if (list.size() == 0)
    {
      return null;
    }

    recipientList = (RecipientRole[])list.toArray(RecipientRole.CLASS_ARRAY_REF);

    return recipientList;
  }

  /**
   * Gets the To, CC, and BCC recipient lists.
   * @return RecipientRole[]
   */
  RecipientRole[] getAllRecipients()
  {
    int countTotal = getRecipientListSize();
    // Recipients are placed in To, CC, BCC order. For example, 2 To, 1 CC and 1 BCC fill slots
    // 0-1, 2 and 3.
    RecipientRole[] recipientList = new RecipientRole[countTotal];

    if (countTotal > 0)
    {
      RecipientRole[] temp = null;
      int dst_pos = 0;

      // Add To Recipients (if any)
      temp = getRecipients(ADDRESS_TYPE_TO);
      if (temp != null) {
        System.arraycopy(temp, 0, recipientList, dst_pos, temp.length);
        // dst_pos is still 0 here, so assigning the length is the same as adding it.
        dst_pos = temp.length;
      }

      // Add CC Recipients (if any)
      temp = getRecipients(ADDRESS_TYPE_CC);
      if (temp != null) {
        System.arraycopy(temp, 0, recipientList, dst_pos, temp.length);
        dst_pos += temp.length;
      }

      // Add BCC Recipients (if any)
      temp = getRecipients(ADDRESS_TYPE_BCC);
      if (temp != null) {
        System.arraycopy(temp, 0, recipientList, dst_pos, temp.length);
      }
    }

    // With no recipients this is a zero-length array, unlike getRecipients, which returns null.
    return recipientList;
  }

  /**
   * Collects every role whose address equals the given one from all three lists, keeping
   * duplicates. Returns an empty array if none match.
   */
  RecipientRole[] getRoleFromAddress(Address address)
  {
    ArrayList roles = new ArrayList();

    roles = getRoleFromAddress(roles, mToList, address);
    roles = getRoleFromAddress(roles, mCcList, address);
    roles = getRoleFromAddress(roles, mBccList, address);

    RecipientRole []roleArray = new RecipientRole[roles.size()];
    roleArray = (RecipientRole[])roles.toArray(RecipientRole.CLASS_ARRAY_REF);
    return roleArray;
  }

  private ArrayList getRoleFromAddress(ArrayList dest, ArrayList source, Address address)
  {
    RecipientRole role = null;
    int index = 0;

    for(int i = 0; i < source.size(); i++)
    {
      role = (RecipientRole)source.get(i);

      // RecipientRole.equals compares an Address argument with its own address only.
      if ((role != null) && (role.equals(address)))
      {
        dest.add(role);
      }
    }

    return dest;
  }

} // END class Notification
