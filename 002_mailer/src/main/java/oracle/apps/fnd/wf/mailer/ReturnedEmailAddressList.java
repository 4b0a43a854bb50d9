package oracle.apps.fnd.wf.mailer;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.common.TokenList;

/**
 * This class extends a TokenList specifically for the purpose of
 * containing invalid addresses
 */
public final class ReturnedEmailAddressList extends TokenList
{

    public static final String RCS_ID="$Header: ReturnedEmailAddressList.java 26.2 2005/03/03 09:41:37 devuser noship $";

    /** Version Info */
    public static final boolean RCS_ID_RECORD = VersionInfo.recordClassVersion(RCS_ID, 
                                                "oracle.apps.fnd.wf.mailer");

    /** Prefix for log messages */
    private static final String CLASS_PREFIX = 
          ReturnedEmailAddressList.class.getName() + ".";


    /**
     * Constructor
     *
     * @param maxSize        Max allowable size of the list
     * @param eventThreshold Event threshold for which a management
     *                       event is created
     */
    ReturnedEmailAddressList(int maxSize, int eventThreshold)
    { 
      // Package-private, so instances can only be created inside the mailer package.
      super(maxSize, eventThreshold);
    }

    /**
     *  Add an email address to list
     *
     *  @param emailAddress  email address to add
     */
    protected final int add(String emailAddress)
    {

      final String METHOD_NAME = "add(String)";

      // Each method here only delegates to TokenList. Duplicates, the size limit and the event
      // threshold are handled there, not in this class.
      return super.add(emailAddress);

    }

    /**
     *  Return the back ref. to an address in the list
     *  ie: the number of times this address has been
     *  seen in the list
     *
     *  @param emailAddress  email address to check
     */
    protected final int getHitCount(String emailAddress)
    {

      final String METHOD_NAME = "getHitCount(String)";
      
      // A count of zero or more for the address, as reported by TokenList.
      return super.getHitCount(emailAddress);

    }

    /**
     *  Clear the content of the list
     */
    protected final void clear()
    {

      final String METHOD_NAME = "clear()";

      super.clear();    

    }

    /**
     *  See if the email address is in the invalid
     *  address list
     *
     *  @param emailAddress address to test
     *  @return true if pattern in list
     */
    protected final boolean inList(String emailAddress)
    {

     final String METHOD_NAME = "inList(String)";

     return super.inList(emailAddress);

    }


    /**  
     *  Return the event threshold value
     *
     *  @return event threshold
     */
    protected final int getEventThreshold()  
    {

     return super.getEventThreshold();
    
    }


    /**
     *  Return a string of all email addresses contained
     *  in the list
     *
     *  @return string
     */
    public String toString()
    {

     // The listing format comes entirely from TokenList.
     return super.toString();

    }



}
