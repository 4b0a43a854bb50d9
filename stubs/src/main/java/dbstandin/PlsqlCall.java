/*
 * Part of the database stand-in (see StandInDriver): a callable statement. It parses the PL/SQL
 * call ({ CALL name(...) }, BEGIN :1 := name(...); END;, named or positional arguments), keeps
 * the binds set on it by position, runs the named Java procedure of Procedures on execute, and
 * answers the OUT values.
 */
package dbstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;

class PlsqlCall implements InvocationHandler {
  private static final Pattern CALL = Pattern.compile(
      "(?is)(?::(\\w+)\\s*:=\\s*)?([\\w.$#]+)\\s*(?:\\((.*)\\))?");
  private static final Pattern ARG = Pattern.compile("(?is)\\s*(?:(\\w+)\\s*=>)?\\s*(.*?)\\s*");

  /** One argument: its name in named notation (else null), and its bind index or literal value. */
  private static class Arg {
    String name;
    int bind;
    Object literal;
  }

  final StandInConnection conn;
  final String name;
  private final int returnBind;
  private final List<Arg> args = new ArrayList<Arg>();
  private final Map<Integer, Object> values = new HashMap<Integer, Object>();
  private final Map<Integer, Integer> outTypes = new HashMap<Integer, Integer>();
  private boolean lastWasNull;

  private PlsqlCall(StandInConnection conn, String sql) throws SQLException {
    this.conn = conn;
    String text = sql.replaceAll("(?s)/\\*.*?\\*/", "").trim()
        .replaceAll("(?is)^\\{\\s*call\\s+|^\\{|\\}$", "").trim()
        .replaceAll("(?is)^begin\\s+|\\s*end\\s*;?$", "").trim()
        .replaceAll(";$", "").trim();
    Matcher m = CALL.matcher(text);
    // Only a lone call, with an optional :name := result in front, parses here; a block with
    // declarations or more than one statement throws ORA-06550, where the database runs any valid
    // PL/SQL block.
    if (!m.matches())
      throw new SQLException("ORA-06550: cannot parse the PL/SQL call " + sql, "65000", 6550);
    int bind = 0;
    returnBind = m.group(1) == null ? 0 : ++bind;
    name = m.group(2).toUpperCase();
    if (m.group(3) != null && !m.group(3).trim().isEmpty()) {
      for (String part : split(m.group(3))) {
        Matcher a = ARG.matcher(part);
        a.matches();
        Arg arg = new Arg();
        arg.name = a.group(1) == null ? null : a.group(1).toUpperCase();
        String expr = a.group(2);
        if (expr.startsWith(":"))
          arg.bind = ++bind;
        else
          arg.literal = literal(expr);
        args.add(arg);
      }
    }
  }

  static OracleCallableStatement prepare(StandInConnection conn, String sql) throws SQLException {
    return (OracleCallableStatement)Proxy.newProxyInstance(PlsqlCall.class.getClassLoader(),
        new Class<?>[] { OracleCallableStatement.class }, new PlsqlCall(conn, sql));
  }

  /** Splits the argument text at the commas outside quotes. */
  private static List<String> split(String text) {
    List<String> parts = new ArrayList<String>();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\'')
        quoted = !quoted;
      else if (c == ',' && !quoted) {
        parts.add(text.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(text.substring(start));
    return parts;
  }

  private static Object literal(String expr) {
    if (expr.equalsIgnoreCase("null"))
      return null;
    if (expr.equalsIgnoreCase("true") || expr.equalsIgnoreCase("false"))
      return Boolean.valueOf(expr);
    if (expr.startsWith("'"))
      return expr.substring(1, expr.length() - 1).replace("''", "'");
    // An argument must be a bind, null, true, false, a quoted string or a number; any other
    // expression, such as a function call or SYSDATE, throws NumberFormatException here, where the
    // database evaluates it.
    return new BigDecimal(expr);
  }

  public Object invoke(Object p, Method m, Object[] a) throws Throwable {
    String method = m.getName();
    if (method.equals("execute") || method.equals("executeUpdate")) {
      Object result = Procedures.get(name).run(this);
      if (returnBind > 0)
        values.put(returnBind, result);
      return method.equals("execute") ? Boolean.FALSE : Integer.valueOf(0);
    }
    if (method.equals("setNull")) {
      values.put((Integer)a[0], null);
      return null;
    }
    if (method.equals("setCustomDatum")) {
      values.put((Integer)a[0], a[1] == null ? null : ((CustomDatum)a[1]).toDatum(conn.proxy));
      return null;
    }
    if (method.startsWith("set") && a != null && a.length == 2 && a[0] instanceof Integer) {
      values.put((Integer)a[0], "".equals(a[1]) ? null : a[1]);
      return null;
    }
    if (method.equals("getCustomDatum"))
      return ((CustomDatumFactory)a[1]).create((Datum)got((Integer)a[0]), Types.STRUCT);
    if (method.startsWith("get") && a != null && a.length == 1 && a[0] instanceof Integer) {
      Object v = got((Integer)a[0]);
      switch (method) {
        case "getString":
          return v == null ? null : v instanceof CLOB ? ((CLOB)v).stringValue() : v.toString();
        case "getInt":
          return v == null ? 0 : v instanceof Number ? ((Number)v).intValue() : Integer.parseInt(v.toString());
        default:
          return v;
      }
    }
    switch (method) {
      case "wasNull":
        return lastWasNull;
      case "clearParameters":
        values.clear();
        return null;
      case "registerOutParameter":
        // The registered type is only recorded, for outType; values read back are never converted
        // to it, unlike the Oracle driver, which returns OUT values as the registered type.
        outTypes.put((Integer)a[0], (Integer)a[1]);
        return null;
      case "clearDefines":
      case "close":
        return null;
      case "toString":
        return "PlsqlCall(" + name + ")";
      default:
        throw new SQLException("The database stand-in does not support " + method + " on a PL/SQL call");
    }
  }

  private Object got(int index) {
    Object v = values.get(index);
    lastWasNull = v == null;
    return v;
  }

  private Arg arg(String[] params, String param) {
    for (Arg arg : args)
      if (param.equals(arg.name))
        return arg;
    for (int i = 0; i < params.length && i < args.size(); i++)
      if (params[i].equals(param) && args.get(i).name == null)
        return args.get(i);
    return null;
  }

  /** The value passed for the procedure's parameter, or null when none was. */
  Object in(String[] params, String param) {
    Arg arg = arg(params, param);
    return arg == null ? null : arg.bind > 0 ? values.get(arg.bind) : arg.literal;
  }

  /** The SQL type registered for the bind passed for the parameter, or null. */
  Integer outType(String[] params, String param) {
    Arg arg = arg(params, param);
    return arg == null ? null : outTypes.get(arg.bind);
  }

  /** Sets an OUT or IN OUT parameter; it is read back through the bind passed for it. */
  void out(String[] params, String param, Object value) {
    Arg arg = arg(params, param);
    if (arg != null && arg.bind > 0)
      values.put(arg.bind, value);
  }
}
