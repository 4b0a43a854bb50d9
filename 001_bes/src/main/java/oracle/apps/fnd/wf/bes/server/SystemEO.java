/*
 * Holds the local business event system's GUID, name and status, filled in only by a static
 * factory that calls a database stored procedure. The factory prepares the call, registers three
 * string out parameters, runs it and copies the results into a new instance through private
 * setters. The getters and toString then only read those fields, and SQL failures are rethrown as
 * BusinessEventException.
 */
package oracle.apps.fnd.wf.bes.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.bes.BusinessEventException;
import oracle.jdbc.OracleCallableStatement;

/**
 * Describes the Local Business Event System. {@code SystemEO} provides the
 * following:
 * <ul>
 *   <li> - System Details is available on demand through
 *   {@link #retrieveSystemDetails(Connection)}.
 * </ul>
 *
 */
public class SystemEO
{
  /**
   * All three fields stay null until retrieveSystemDetails sets them, and the setters are private,
   * so other classes cannot change an instance.
   */
  public SystemEO()
  {

  }

  // Getters

  public String getSystemName()
  {
    return mName;
  }

  public String getSystemStatus()
  {
    return mStatus;
  }

  public String getSystemGUID()
  {
    return mGUID;
  }

  public final String toString()
  {
    final String SEPARATOR = ",";

    // With GUID g, name n and status s this gives "SystemEO
    // {systemGUID=g,systemName=n,systemStatus=s}"; a null field prints as "null".
    StringBuffer strBuf =
      new StringBuffer().append("SystemEO ")
        .append("{")
        .append("systemGUID=" + mGUID)
        .append(SEPARATOR)
        .append("systemName=" + mName)
        .append(SEPARATOR)
        .append("systemStatus=" + mStatus)
        .append("}");

    return strBuf.toString();
  }

  /**
   * Retrieves the Local System Details
   * @param dbc the database connection used for the call
   * @return a SystemEO is returned as the local system information
   * @throws BusinessEventException in case of Database errors
   */
  public static SystemEO retrieveSystemDetails(Connection dbc)
    throws BusinessEventException {

    OracleCallableStatement callStmt=null;

    try {


        // The cast needs the driver to return an Oracle callable statement; any other type throws
        // ClassCastException, which the catch below does not handle.
        callStmt = (OracleCallableStatement)dbc.prepareCall(SYSTEM_INFO);
        // Positions 1 to 3 match :1 to :3 in SYSTEM_INFO, in the order GUID, name, status, each
        // read as VARCHAR of at most 1024.
        callStmt.registerOutParameter(1, Types.VARCHAR, 0, 1024);
        callStmt.registerOutParameter(2, Types.VARCHAR, 0, 1024);
        callStmt.registerOutParameter(3, Types.VARCHAR, 0, 1024);

        // The update count is ignored, because the results are read only from the out parameters.
        callStmt.executeUpdate();

        SystemEO eo = new SystemEO();
        eo.setSystemGUID(callStmt.getString(1));
        eo.setSystemName(callStmt.getString(2));
        eo.setSystemStatus(callStmt.getString(3));

        return eo;

    } catch (SQLException exception) {
        throw new BusinessEventException(
            new StringBuffer().append("Could not retrieve Local System Info -> ")
            .append(exception.getMessage()).toString());

    }
    finally{
      try {
          // If close fails, the exception thrown here from finally replaces the returned instance
          // or any exception from the try block.
          if ( callStmt != null ) {
              callStmt.close();
          }
        } catch (SQLException exception) {
            throw new BusinessEventException(
                new StringBuffer().append("Could not close CallStmt -> ")
                .append(exception.getMessage()).toString());
        }
    }

  }


  // SETTERS
  private void setSystemGUID(String guid)
  {
    mGUID = guid;
  }

  private void setSystemName(String name)
  {
    mName = name;
  }

  private void setSystemStatus(String status)
  {
    mStatus = status;
  }


  private static final String SYSTEM_INFO =
      "{ CALL WF_EVENT.GetLocalSystemInfo (  system_guid => :1,  system_name => :2,  system_status => :3  )}";

  private String mName;
  private String mStatus;
  private String mGUID;

  // Version info
  public static final String RCS_ID =
    "$Header: SystemEO.java 26.4 2005/03/01 02:15:36 jdoe noship $";

  public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes.server");
} // SystemEO
