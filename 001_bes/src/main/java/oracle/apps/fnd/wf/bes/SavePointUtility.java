/*
 * Wraps the Oracle driver's savepoint creation and rollback-to-savepoint calls. Each success is
 * logged, and each SQLException is logged at ERROR and rethrown as a BusinessEventException that
 * holds the original as its cause. A caller sets a savepoint on a connection, then passes that
 * same connection and savepoint to rollback to undo only the work done after it.
 */
package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.jdbc.OracleSavepoint;
import oracle.jdbc.driver.OracleConnection;

public class SavePointUtility {
    public static final String RCS_ID = "$Header: SavePointUtility.java 26.0 2005/03/03 22:39:50 wfdev1 noship $";
    public static final boolean RCS_ID_RECORDED =
                                VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");
    private static final String CLASS_PREFIX = SavePointUtility.class.getName()+".";

    public static OracleSavepoint setSavePoint(OracleConnection oraConn, Log pLog)
    throws BusinessEventException {

        final String METHOD_NAME = "setSavePoint(conn, savepoint)";

        String logId = CLASS_PREFIX+METHOD_NAME;

        // Set SavePoint

        try {

            // The savepoint belongs to the current transaction on oraConn and is only useful until
            // that transaction ends.
            OracleSavepoint savepoint = oraConn.oracleSetSavepoint();
            pLog.write(logId,"Savepoint created",Log.EXCEPTION);

            return savepoint;

        } catch (java.sql.SQLException exception) {

          String errMsg = "Could not create Savepoint: "+exception.toString();
          pLog.write(logId,errMsg,Log.ERROR);
          throw new BusinessEventException(errMsg, exception);

        }

    }

    public static void rollback(OracleConnection oraConn, OracleSavepoint savepoint, Log pLog)
    throws BusinessEventException {

        final String METHOD_NAME = "rollback(conn, savepoint)";

        String logId = CLASS_PREFIX+METHOD_NAME;

        try {

            oraConn.oracleRollback(savepoint);
            pLog.write(logId,"Performed Rollback", Log.EXCEPTION);

        } catch (java.sql.SQLException ex) {

          String errMsg = "Could not Rollback: "+ex.toString();
          pLog.write(logId,errMsg, Log.ERROR);
          throw new BusinessEventException(errMsg, ex);

        }

    }

}
