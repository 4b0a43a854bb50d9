package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

/**
 * Define an Exception for the Business Event system.  This exception can indicate
 * that the object is in an ERROR or WARNING state.
 *
 *
 */



public class BusinessEventException extends Exception {

    public static final String RCS_ID =
    "$Header: BusinessEventException.java 26.3 2005/02/21 22:45:07 jsmith ship $";
    public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion (RCS_ID, "oracle.apps.fnd.wf.bes" );


    public static final String ERROR   = "ERROR";
    public static final String WARNING = "WARNING";

    public static final String EXCP_SOURCE_CUSTOM="EXCP_SOURCE_CUSTOM";
    public static final String EXCP_SOURCE_WF="EXCP_SOURCE_WF";

    /**
     * This is a custom application exception.  It can optionally have another
     * exception linked to it which is its cause.
     */
    private Exception linkedException;
    /**
     * Holds ERROR or WARNING, set from isError. Every constructor without isError uses ERROR.
     */
    private String exceptionType;

   /**
    * Creates a custom exception with no message or cause.
    */
    public BusinessEventException() {
        this (null, null, true);
    }

   /**
    * Creates a custom exception with a message and defaults to an error.
    */
    public BusinessEventException(String message) {
        this(message, null, true);
    }

   /**
    * Creates a custom exception with a message and an indication of error type.
    */
    public BusinessEventException(String message, boolean isError) {
        this(message, null, isError);
    }

   /**
    * Creates a custom exception with a message and an optional linked cause with
    * an indication of type.  A default error type is used.
    */
    public BusinessEventException(String message, Exception linkedException) {
        this(message, linkedException, true);
    }

   /**
    * Creates a custom exception with a message, an optional linked cause, and an
    * indication of type.
    */
    public BusinessEventException (String message, Exception linkedException, boolean isError) {
        // The message may be null, as in the no-argument constructor.
        super(message);

        this.linkedException = linkedException;
        // Only these two values are ever stored, so callers can compare against the constants.
        this.exceptionType = isError ? ERROR : WARNING;

    }

    public Exception getLinkedException() {
        return linkedException;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    /**
     * Package-private. Marking an exception EXCP_SOURCE_CUSTOM makes the agent listener requeue
     * the event instead of stopping. Any other value, including the default, stops it.
     */
    void setSource(String sourceData){
       exceptionSource=sourceData;
    }

    String getSource(){
       return exceptionSource;
    }

  /*****************************************************
   ** Attributes
   ******************************************************/
   // The source of the exception.  Currently,
   // only EXCP_SOURCE_CUSTOM, EXCP_SOURCE_WF are supported.
   // Default is EXCP_SOURCE_WF

   private String exceptionSource=EXCP_SOURCE_WF;





}
