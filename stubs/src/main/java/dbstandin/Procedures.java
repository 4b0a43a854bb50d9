/*
 * Part of the database stand-in (see StandInDriver): the PL/SQL procedures and functions the
 * code calls, written in Java over the stand-in's tables. A name that is not here fails as an
 * undeclared identifier does.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.RAW;
import oracle.sql.STRUCT;

class Procedures {
  /** The body of a procedure; what it returns is the function's result. */
  interface Body {
    Object run(Params p) throws SQLException;
  }

  /** The arguments of one call, by parameter name: those of a PL/SQL call, or given values. */
  static class Params {
    final PlsqlCall call;
    final String[] names;
    final StandInConnection conn;
    final Map<String, Object> values;

    Params(PlsqlCall call, String[] names) {
      this.call = call;
      this.names = names;
      this.conn = call.conn;
      this.values = null;
    }

    Params(StandInConnection conn, Map<String, Object> values) {
      this.call = null;
      this.names = null;
      this.conn = conn;
      this.values = values;
    }

    Object in(String name) {
      return call == null ? values.get(name) : call.in(names, name);
    }

    String string(String name) {
      Object v = in(name);
      return v == null ? null : v.toString();
    }

    void out(String name, Object value) {
      if (call == null)
        values.put(name, value);
      else
        call.out(names, name, value);
    }
  }

  static class Procedure {
    final String[] params;
    final Body body;

    Procedure(String[] params, Body body) {
      this.params = params;
      this.body = body;
    }

    Object run(PlsqlCall call) throws SQLException {
      return body.run(new Params(call, params));
    }
  }

  private static final Map<String, Procedure> PROCEDURES = new HashMap<String, Procedure>();

  static void register(String name, String params, Body body) {
    PROCEDURES.put(name, new Procedure(params.isEmpty() ? new String[0] : params.split(","), body));
  }

  static Procedure get(String name) throws SQLException {
    Procedure p = PROCEDURES.get(name);
    if (p == null)
      throw new SQLException("ORA-06550: PLS-00201: identifier '" + name + "' must be declared", "65000", 6550);
    return p;
  }

  static String queryString(Connection h2, String sql, Object... binds) throws SQLException {
    try (PreparedStatement ps = h2.prepareStatement(sql)) {
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new SQLException("ORA-01403: no data found", "02000", 1403);
        // Only the first row is read, so a query matching several rows still returns a value,
        // where a PL/SQL SELECT INTO raises ORA-01422 TOO_MANY_ROWS.
        return rs.getString(1);
      }
    }
  }

  static int update(Connection h2, String sql, Object... binds) throws SQLException {
    try (PreparedStatement ps = h2.prepareStatement(sql)) {
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      return ps.executeUpdate();
    }
  }

  static String resource(Connection h2, String name) throws SQLException {
    return queryString(h2, "SELECT text FROM wf_resources WHERE name = ? AND language = 'US'", name);
  }

  static {
    register("WF_EVENT.GETLOCALSYSTEMINFO", "SYSTEM_GUID,SYSTEM_NAME,SYSTEM_STATUS", p -> {
      String guid = resource(p.conn.h2, "WF_SYSTEM_GUID");
      p.out("SYSTEM_GUID", guid);
      p.out("SYSTEM_NAME", queryString(p.conn.h2, "SELECT name FROM wf_systems WHERE guid = ?", guid));
      p.out("SYSTEM_STATUS", resource(p.conn.h2, "WF_SYSTEM_STATUS"));
      return null;
    });
    register("WF_EVENT.GETSOURCEAGENTGUID", "AGENT_NAME,AGENT_SYSTEM,AGENT_GUID", p -> {
      p.out("AGENT_GUID", queryString(p.conn.h2, "SELECT a.guid FROM wf_agents a, wf_systems s "
          + "WHERE a.system_guid = s.guid AND a.name = ? AND s.name = ?", p.string("AGENT_NAME"), p.string("AGENT_SYSTEM")));
      return null;
    });
    register("WF_EVENT.STARTAGENT", "AGENT_NAME", p -> {
      // The queues are tables that are always open: starting one only checks that the agent is local.
      Queues.agent(p.conn.h2, "name", p.string("AGENT_NAME"));
      return null;
    });
    register("WF_EVENT.SET_CORRELATION", "P_CORRELATION", p -> {
      p.conn.session.put("G_CORRELATION", p.string("P_CORRELATION"));
      return null;
    });
    register("WF_EVENT.GET_MSGID", "", p -> p.conn.session.get("MSGID"));
    register("WF_EVENT_QH.ENQUEUE", "P_EVENT", p -> {
      STRUCT event = (STRUCT)p.in("P_EVENT");
      Queues.enqueue(p.conn, Queues.queueOf(p.conn.h2, (STRUCT)event.getAttributes()[Queues.TO_AGENT]), event);
      return null;
    });
    register("WF_EVENT_QH.DEQUEUE", "P_AGENT_GUID,P_EVENT,P_WAIT", p -> {
      String queue = Queues.agent(p.conn.h2, "guid", ((RAW)p.in("P_AGENT_GUID")).stringValue())[2];
      Object wait = p.in("P_WAIT");
      p.out("P_EVENT", Queues.dequeue(p.conn, queue, (String)p.conn.session.get("G_CORRELATION"),
                                      wait == null ? 0 : ((Number)wait).intValue()));
      return null;
    });
    register("DBMS_LOB.CREATETEMPORARY", "LOB_LOC,CACHE", p -> {
      boolean blob = p.call != null && Integer.valueOf(java.sql.Types.BLOB).equals(p.call.outType(p.names, "LOB_LOC"));
      p.out("LOB_LOC", blob ? new BLOB(p.conn.proxy, null) : new CLOB(p.conn.proxy, null));
      return null;
    });
    // A temporary LOB of the stand-in is an object in memory: nothing is left to free.
    register("DBMS_LOB.FREETEMPORARY", "LOB_LOC", p -> null);
    register("WF_RULE.DEFAULT_RULE", "P_SUBSCRIPTION_GUID,P_EVENT", p -> {
      STRUCT event = (STRUCT)p.in("P_EVENT");
      Connection h2 = p.conn.h2;
      String outGuid = queryString(h2, "SELECT out_agent_guid FROM wf_event_subscriptions WHERE guid = ?",
                                   p.string("P_SUBSCRIPTION_GUID"));
      String toGuid = queryString(h2, "SELECT to_agent_guid FROM wf_event_subscriptions WHERE guid = ?",
                                  p.string("P_SUBSCRIPTION_GUID"));
      String[] out = outGuid == null ? null : Queues.agent(h2, "guid", outGuid);
      String[] to = toGuid == null ? null : Queues.agent(h2, "guid", toGuid);
      if (out != null || to != null) {
        String[] via = out != null ? out : to;
        String[] target = to != null ? to : out;
        Queues.enqueue(p.conn, via[2], Queues.withAgents(event, Queues.agentStruct(via[0], via[1]),
                                                         Queues.agentStruct(target[0], target[1])));
      }
      p.out("P_EVENT", event);
      return "SUCCESS";
    });
    register("WF_EVENT.LISTEN", "P_AGENT_NAME,P_WAIT,P_CORRELATION,P_DEQ_CONDITION,P_MESSAGE_COUNT,P_MAX_ERROR_COUNT",
             Listener::listen);
    register("WF_BES_CLEANUP.ACKNOWLEDGE_PING", "P_PING_NUMBER,P_QUEUE_NAME,P_SUBSCRIBER_NAME", p -> {
      try (PreparedStatement ps = p.conn.h2.prepareStatement(
          "INSERT INTO wf_bes_ping_acks (ping_number, queue_name, subscriber_name) VALUES (?, ?, ?)")) {
        ps.setObject(1, p.in("P_PING_NUMBER"));
        ps.setString(2, p.string("P_QUEUE_NAME"));
        ps.setString(3, p.string("P_SUBSCRIBER_NAME"));
        ps.executeUpdate();
      }
      // Committing h2 also commits any other uncommitted work of the session, whereas an
      // autonomous transaction commits only its own insert and leaves the caller's work pending.
      p.conn.h2.commit(); // recorded as an autonomous transaction
      return null;
    });
    register("WF_NOTIFICATION.GETFWKBODYURL", "NID,CONTENTTYPE",
             p -> queryString(p.conn.h2, "SELECT body_url FROM wf_notifications WHERE notification_id = ?", p.in("NID")));
    register("WF_MAIL.UPDATESTATUS2", "NID,STATUS,AUTOCLOSE,ERROR_NAME,EXTERNAL_ERROR", p -> {
      Object nid = p.in("NID");
      String status = p.string("STATUS");
      if ("SENT".equals(status) && "Y".equals(p.string("AUTOCLOSE"))
          && "0".equals(queryString(p.conn.h2, "SELECT COUNT(*) FROM wf_message_attributes a, wf_notifications n "
              + "WHERE n.notification_id = ? AND a.message_type = n.message_type "
              + "AND a.message_name = n.message_name AND a.subtype = 'RESPOND'", nid)))
        update(p.conn.h2, "UPDATE wf_notifications SET status = 'CLOSED', end_date = CURRENT_TIMESTAMP "
               + "WHERE notification_id = ? AND status = 'OPEN'", nid); // an FYI notification, once sent
      boolean failed = status != null && !status.equals("SENT");
      update(p.conn.h2, "UPDATE wf_notifications SET mail_status = ?, mail_error_name = ?, mail_error_message = ? "
             + "WHERE notification_id = ?", status, failed ? p.string("ERROR_NAME") : null,
             failed ? p.string("EXTERNAL_ERROR") : null, nid);
      return null;
    });
    register("WF_XML.GETDOCCONTENT", "PNID,PAPI,PDOC", p -> {
      p.out("PDOC", new CLOB(p.conn.proxy, queryString(p.conn.h2, "SELECT content FROM wf_documents WHERE api = ?",
                                                       p.string("PAPI"))));
      return null;
    });
    register("WF_XML.GETBDOCCONTENT", "PNID,PAPI,PDOC", p -> {
      try (PreparedStatement ps = p.conn.h2.prepareStatement("SELECT bcontent FROM wf_documents WHERE api = ?")) {
        ps.setString(1, p.string("PAPI"));
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next())
            throw new SQLException("ORA-01403: no data found (document " + p.string("PAPI") + ")", "02000", 1403);
          p.out("PDOC", new BLOB(p.conn.proxy, rs.getBytes(1)));
        }
      }
      return null;
    });
    register("WF_DIRECTORY.GETROLEINFOMAIL", "ROLE,DISPLAY_NAME,EMAIL_ADDRESS,NOTIFICATION_PREFERENCE,LANGUAGE,"
             + "TERRITORY,ORIG_SYSTEM,ORIG_SYSTEM_ID,INSTALLED_PRODUCTS", p -> {
      try (PreparedStatement ps = p.conn.h2.prepareStatement("SELECT display_name, email_address, "
          + "notification_preference, NVL(language, 'AMERICAN'), NVL(territory, 'AMERICA'), orig_system, orig_system_id "
          + "FROM wf_roles WHERE name = ?")) { // the defaults of the generated document (NotificationDocument)
        ps.setString(1, p.string("ROLE"));
        try (ResultSet rs = ps.executeQuery()) {
          boolean found = rs.next();
          String[] outs = { "DISPLAY_NAME", "EMAIL_ADDRESS", "NOTIFICATION_PREFERENCE", "LANGUAGE", "TERRITORY",
                            "ORIG_SYSTEM", "ORIG_SYSTEM_ID" };
          for (int i = 0; i < outs.length; i++)
            p.out(outs[i], found ? rs.getObject(i + 1) : null);
        }
      }
      return null;
    });
    register("WF_MAIL.GETWARNING", "P_TEMPLATE,P_TO,P_SUBJECT,P_BODY,X_SUBJECT,X_TEXT,X_HTML", p -> {
      String[] template = String.valueOf(p.string("P_TEMPLATE")).split("\\s*:\\s*");
      try (PreparedStatement ps = p.conn.h2.prepareStatement(
          "SELECT subject, body, html_body FROM wf_messages WHERE type = ? AND name = ?")) {
        ps.setString(1, template[0]);
        ps.setString(2, template.length > 1 ? template[1] : null);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next())
            throw new SQLException("ORA-01403: no data found (template " + p.string("P_TEMPLATE") + ")", "02000", 1403);
          String[] outs = { "X_SUBJECT", "X_TEXT", "X_HTML" };
          for (int i = 0; i < outs.length; i++) {
            String text = rs.getString(i + 1);
            p.out(outs[i], text == null ? null : text.replace("&SENDER", String.valueOf(p.string("P_TO")))
                  .replace("&SUBJECT", String.valueOf(p.string("P_SUBJECT")))
                  .replace("&BODY", p.string("P_BODY") == null ? "" : p.string("P_BODY")));
          }
        }
      }
      return null;
    });
    register("WF_XML.GENERATE", "P_EVENT_NAME,P_EVENT_KEY,P_PARAMETER_LIST",
             p -> new CLOB(p.conn.proxy, NotificationDocument.generate(p.conn.h2, p.string("P_EVENT_KEY"))));
  }
}
