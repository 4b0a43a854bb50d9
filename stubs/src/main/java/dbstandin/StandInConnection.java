/*
 * Part of the database stand-in (see StandInDriver): the connection the code receives. It
 * implements the vendor connection interface over an H2 connection, rewrites the SQL text, hands
 * PL/SQL calls to PlsqlCall and keeps the session's package state (correlation, message id).
 */
package dbstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleSavepoint;
import oracle.jdbc.driver.OracleConnection;
import oracle.sql.RAW;

class StandInConnection implements InvocationHandler {
  final Connection h2;
  OracleConnection proxy;
  /** Package state of this session, by name (g_correlation, the last message id). */
  final Map<String, Object> session = new HashMap<String, Object>();

  private StandInConnection(Connection h2) {
    this.h2 = h2;
  }

  static OracleConnection wrap(Connection h2) {
    StandInConnection handler = new StandInConnection(h2);
    handler.proxy = (OracleConnection)Proxy.newProxyInstance(StandInConnection.class.getClassLoader(),
        new Class<?>[] { OracleConnection.class }, handler);
    return handler.proxy;
  }

  public Object invoke(Object p, Method m, Object[] args) throws Throwable {
    switch (m.getName()) {
      case "prepareStatement":
        return prepare((String)args[0]);
      case "prepareCall":
        if (SqlText.isQuery((String)args[0]))
          return prepare(((String)args[0]).trim().replaceAll("^\\{|\\}$", ""));
        return PlsqlCall.prepare(this, (String)args[0]);
      case "oracleSetSavepoint":
        return savepoint(h2.setSavepoint());
      case "oracleRollback":
        h2.rollback(((SavepointHolder)Proxy.getInvocationHandler(args[0])).savepoint);
        return null;
      case "toString":
        return "StandInConnection(" + h2 + ")";
      default:
        return delegate(h2, m, args);
    }
  }

  static Object delegate(Object target, Method m, Object[] args) throws Throwable {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException ex) {
      throw ex.getCause();
    }
  }

  /** A plain statement; it is also a callable one, for a query sent through prepareCall. */
  private OracleCallableStatement prepare(String sql) throws SQLException {
    final PreparedStatement ps = h2.prepareStatement(SqlText.toH2(sql));
    return (OracleCallableStatement)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { OracleCallableStatement.class }, (p, m, args) -> {
          switch (m.getName()) {
            // clearDefines and defineColumnType do nothing here, while the Oracle driver uses them
            // to set the type and size in which each column is fetched.
            case "clearDefines":
            case "defineColumnType":
              return null;
            case "setString":
              if ("".equals(args[1])) { // Oracle keeps no empty strings: '' is NULL
                ps.setNull((Integer)args[0], Types.VARCHAR);
                return null;
              }
              return delegate(ps, m, args);
            case "executeQuery":
              return resultSet(ps.executeQuery());
            default:
              return delegate(ps, m, args);
          }
        });
  }

  private static OracleResultSet resultSet(final ResultSet rs) {
    return (OracleResultSet)Proxy.newProxyInstance(StandInConnection.class.getClassLoader(),
        new Class<?>[] { OracleResultSet.class }, (p, m, args) -> {
          // getRAW reads the column as text and parses it as hex digits, so the column must hold
          // even-length hex text (else SQLException); the Oracle driver returns the bytes of a RAW
          // column.
          if (m.getName().equals("getRAW")) {
            String hex = rs.getString((Integer)args[0]);
            return hex == null ? null : new RAW(RAW.hexString2Bytes(hex));
          }
          return delegate(rs, m, args);
        });
  }

  private static class SavepointHolder implements InvocationHandler {
    final Savepoint savepoint;

    SavepointHolder(Savepoint savepoint) {
      this.savepoint = savepoint;
    }

    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
      return delegate(savepoint, m, args);
    }
  }

  private static OracleSavepoint savepoint(Savepoint sp) {
    return (OracleSavepoint)Proxy.newProxyInstance(StandInConnection.class.getClassLoader(),
        new Class<?>[] { OracleSavepoint.class }, new SavepointHolder(sp));
  }
}
