/*
 * Pairs a mail address with a role name, and lets a role be matched against a bare role name, a
 * bare Address or another role; Notification relies on the Address match to find recipients by
 * address.
 */
package oracle.apps.fnd.wf.mailer;

import javax.mail.Address;

import oracle.apps.fnd.common.VersionInfo;

//==========================================================================
//
/**
 * Describes a recipient's role.
 */
//=========================================================================
class RecipientRole
{
  public static final String RCS_ID = "$Header: RecipientRole.java 26.0 2005/03/03 09:29:12 devuser noship $";
  public static final boolean RCS_ID_RECORD =
      VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.mailer");
  private static final String CLASS_PREFIX =
      NotificationFormatter.class.getName()+".";
  /**
   * Empty typed array passed to toArray so that lists come back as RecipientRole[] rather than
   * Object[]; one shared instance works because it holds nothing.
   */
  static final RecipientRole []CLASS_ARRAY_REF = new RecipientRole[0];

  private Address mAddress;
  private String mRoleName;

  RecipientRole(Address address, String roleName)
  {
    mAddress = address;
    mRoleName = roleName;
  }

  void setRoleName(String mRoleName)
  {
    this.mRoleName = mRoleName;
  }

  String getRoleName()
  {
    return mRoleName;
  }

  void setAddress(Address address)
  {
    mAddress = address;
  }

  Address getAddress()
  {
    return mAddress;
  }

  /**
   * Expects a non-null address; a role built with a null Address throws here.
   */
  public String toString()
  {
    return mRoleName+"{"+mAddress.toString()+"}";
  }

  public boolean equals(Object obj)
  {
    if (obj == null) return false;

    // The argument's type picks the test: a String is compared with the role name only, an Address
    // with the address only, and another RecipientRole with both.
    if (obj instanceof String) return mRoleName.equals(obj);
    if (obj instanceof Address) return mAddress.equals(obj);
    
    if (obj instanceof RecipientRole)
    {
      RecipientRole r = (RecipientRole)obj;
      return ((mRoleName.equals(r.getRoleName())) &&
        (mAddress.equals(r.getAddress()))) ;
    }

    return false;
  }
} // END class RecipientRole
