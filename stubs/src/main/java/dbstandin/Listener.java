/*
 * Part of the database stand-in (see StandInDriver): WF_EVENT.LISTEN. It dequeues up to the given
 * count of the agent's messages (correlation and wait honoured) and runs, for each, the rule
 * functions of its subscriptions that the stand-in holds, in phase order (source type EXTERNAL,
 * or ERROR on the agent WF_ERROR). A failing rule undoes that message's work and puts the event,
 * with the error, on WF_ERROR. It answers the processed and error counts.
 */
package dbstandin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.STRUCT;

class Listener {
  static Object listen(Procedures.Params p) throws SQLException {
    StandInConnection conn = p.conn;
    String agent = p.string("P_AGENT_NAME");
    String[] agentRow = Queues.agent(conn.h2, "name", agent);
    int wait = number(p.in("P_WAIT"), 0), maxMessages = number(p.in("P_MESSAGE_COUNT"), 500),
        maxErrors = number(p.in("P_MAX_ERROR_COUNT"), 10);
    String sourceType = agent.equals("WF_ERROR") ? "ERROR" : "EXTERNAL";
    int processed = 0, errors = 0;
    while (processed < maxMessages && errors < maxErrors) {
      STRUCT event = Queues.dequeue(conn, agentRow[2], p.string("P_CORRELATION"), processed == 0 ? wait : 0);
      if (event == null)
        break;
      processed++;
      Savepoint savepoint = conn.h2.setSavepoint();
      try {
        dispatch(conn, event, sourceType);
      } catch (SQLException ex) {
        conn.h2.rollback(savepoint);
        errors++;
        Object[] a = event.getAttributes().clone();
        a[Queues.ERROR_MESSAGE] = ex.getMessage();
        String[] error = Queues.agent(conn.h2, "name", "WF_ERROR");
        a[Queues.TO_AGENT] = Queues.agentStruct(error[0], error[1]);
        Queues.enqueue(conn, error[2], new STRUCT(event.getSQLTypeName(), a));
      }
    }
    p.out("P_MESSAGE_COUNT", processed);
    p.out("P_MAX_ERROR_COUNT", errors);
    return null;
  }

  private static int number(Object value, int defaultValue) {
    return value == null ? defaultValue : ((Number)value).intValue();
  }

  /** Runs the rule functions of the event's subscriptions; a rule that answers ERROR fails. */
  private static void dispatch(StandInConnection conn, STRUCT event, String sourceType) throws SQLException {
    Object[] a = event.getAttributes();
    String sourceAgentGuid = null;
    if (a[Queues.FROM_AGENT] != null) {
      Object[] from = ((STRUCT)a[Queues.FROM_AGENT]).getAttributes();
      try (PreparedStatement ps = conn.h2.prepareStatement("SELECT a.guid FROM wf_agents a, wf_systems s "
          + "WHERE a.system_guid = s.guid AND a.name = ? AND s.name = ?")) {
        ps.setObject(1, from[0]);
        ps.setObject(2, from[1]);
        try (ResultSet rs = ps.executeQuery()) {
          sourceAgentGuid = rs.next() ? rs.getString(1) : null;
        }
      }
    }
    List<String[]> subscriptions = new ArrayList<String[]>();
    try (PreparedStatement ps = conn.h2.prepareStatement("SELECT subscription_guid, subscription_rule_function "
        + "FROM wf_active_subscriptions_v WHERE system_guid = (SELECT text FROM wf_resources "
        + "WHERE name = 'WF_SYSTEM_GUID' AND language = 'US') AND subscription_source_type = ? "
        + "AND (subscription_source_agent_guid IS NULL OR subscription_source_agent_guid = ?) "
        + "AND event_name IN (?, 'oracle.apps.wf.event.any') ORDER BY subscription_phase")) {
      ps.setString(1, sourceType);
      ps.setString(2, sourceAgentGuid);
      ps.setObject(3, a[Queues.EVENT_NAME]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          subscriptions.add(new String[] { rs.getString(1), rs.getString(2) });
      }
    }
    for (String[] sub : subscriptions) {
      String rule = sub[1] == null || sub[1].trim().isEmpty() ? "WF_RULE.DEFAULT_RULE" : sub[1].trim().toUpperCase();
      Map<String, Object> values = new HashMap<String, Object>();
      values.put("P_SUBSCRIPTION_GUID", sub[0]);
      values.put("P_EVENT", event);
      Object result = Procedures.get(rule).body.run(new Procedures.Params(conn, values));
      if ("ERROR".equals(result))
        throw new SQLException("The rule function " + rule + " answered ERROR");
      event = (STRUCT)values.get("P_EVENT");
    }
  }
}
