/*
 * Part of the database stand-in (see StandInDriver): the agents' queues, kept in the table
 * wf_queue_messages (and wf_queue_message_params). A message is a WF_EVENT_T value; it is
 * visible once its send date has come, and a dequeue takes the oldest visible one of the
 * queue (by priority, then order of arrival) whose correlation id matches.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.sql.RAW;
import oracle.sql.STRUCT;

class Queues {
  /** Attribute positions of WF_EVENT_T. */
  static final int PRIORITY = 0, SEND_DATE = 1, RECEIVE_DATE = 2, CORRELATION_ID = 3, PARAMETER_LIST = 4,
      EVENT_NAME = 5, EVENT_KEY = 6, EVENT_DATA = 7, FROM_AGENT = 8, TO_AGENT = 9,
      ERROR_SUBSCRIPTION = 10, ERROR_MESSAGE = 11, ERROR_STACK = 12;

  private static final String COLUMNS = "priority, send_date, receive_date, correlation_id, event_name, event_key, "
      + "event_data, from_agent_name, from_agent_system, to_agent_name, to_agent_system, error_subscription, "
      + "error_message, error_stack";

  /** The agent's name, system name and queue name, found by the given column of wf_agents. */
  static String[] agent(Connection h2, String column, String value) throws SQLException {
    try (PreparedStatement ps = h2.prepareStatement("SELECT a.name, s.name, a.queue_name FROM wf_agents a, wf_systems s "
        + "WHERE a.system_guid = s.guid AND a." + column + " = ?")) {
      ps.setString(1, value);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new SQLException("ORA-01403: no data found (agent " + value + ")", "02000", 1403);
        return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
      }
    }
  }

  /** The queue of the agent that the WF_AGENT_T value names (name and system). */
  static String queueOf(Connection h2, STRUCT agent) throws SQLException {
    if (agent == null)
      throw new SQLException("ORA-20001: the event names no agent to enqueue on", "72000", 20001);
    Object[] a = agent.getAttributes();
    try (PreparedStatement ps = h2.prepareStatement("SELECT a.queue_name FROM wf_agents a, wf_systems s "
        + "WHERE a.system_guid = s.guid AND a.name = ? AND s.name = ?")) {
      ps.setString(1, (String)a[0]);
      ps.setString(2, (String)a[1]);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new SQLException("ORA-01403: no data found (agent " + a[0] + "@" + a[1] + ")", "02000", 1403);
        return rs.getString(1);
      }
    }
  }

  static STRUCT agentStruct(String name, String system) {
    return name == null ? null : new STRUCT("WF_AGENT_T", new Object[] { name, system });
  }

  /** Puts the event on the queue; answers its message id. */
  static String enqueue(StandInConnection conn, String queueName, STRUCT event) throws SQLException {
    Object[] e = event.getAttributes();
    String msgId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    Object[] from = e[FROM_AGENT] == null ? new Object[2] : ((STRUCT)e[FROM_AGENT]).getAttributes();
    Object[] to = e[TO_AGENT] == null ? new Object[2] : ((STRUCT)e[TO_AGENT]).getAttributes();
    try (PreparedStatement ps = conn.h2.prepareStatement("INSERT INTO wf_queue_messages (msg_id, queue_name, "
        + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      Object[] values = { msgId, queueName, e[PRIORITY], e[SEND_DATE], e[RECEIVE_DATE], e[CORRELATION_ID],
          e[EVENT_NAME], e[EVENT_KEY], e[EVENT_DATA] == null ? null : ((CLOB)e[EVENT_DATA]).stringValue(),
          from[0], from[1], to[0], to[1],
          e[ERROR_SUBSCRIPTION] == null ? null : ((RAW)e[ERROR_SUBSCRIPTION]).stringValue(),
          e[ERROR_MESSAGE], e[ERROR_STACK] };
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
    if (e[PARAMETER_LIST] != null) {
      Object[] params = ((ARRAY)e[PARAMETER_LIST]).getArray();
      try (PreparedStatement ps = conn.h2.prepareStatement(
          "INSERT INTO wf_queue_message_params (msg_id, seq, param_name, param_value) VALUES (?, ?, ?, ?)")) {
        for (int i = 0; i < params.length; i++) {
          Object[] nv = ((STRUCT)params[i]).getAttributes();
          ps.setString(1, msgId);
          ps.setInt(2, i);
          ps.setString(3, (String)nv[0]);
          ps.setString(4, (String)nv[1]);
          ps.executeUpdate();
        }
      }
    }
    conn.session.put("MSGID", msgId);
    return msgId;
  }

  /**
   * Takes the next visible message of the queue whose correlation id is like the given one
   * (any, when null), waiting up to the given seconds; null when none came.
   */
  static STRUCT dequeue(StandInConnection conn, String queueName, String correlation, int waitSeconds)
      throws SQLException {
    long deadline = System.currentTimeMillis() + Math.max(0, waitSeconds) * 1000L;
    while (true) {
      STRUCT event = take(conn, queueName, correlation);
      if (event != null || System.currentTimeMillis() >= deadline)
        return event;
      try {
        Thread.sleep(Math.min(200, Math.max(1, deadline - System.currentTimeMillis())));
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  private static STRUCT take(StandInConnection conn, String queueName, String correlation) throws SQLException {
    try (PreparedStatement ps = conn.h2.prepareStatement("SELECT msg_id, " + COLUMNS + " FROM wf_queue_messages "
        + "WHERE queue_name = ? AND (? IS NULL OR correlation_id LIKE ?) "
        + "AND (send_date IS NULL OR send_date <= CURRENT_TIMESTAMP) ORDER BY priority, enq_seq")) {
      ps.setString(1, queueName);
      ps.setString(2, correlation);
      ps.setString(3, correlation);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String msgId = rs.getString(1);
          Object[] params = parameters(conn.h2, msgId);
          try (PreparedStatement del = conn.h2.prepareStatement("DELETE FROM wf_queue_messages WHERE msg_id = ?")) {
            del.setString(1, msgId);
            if (del.executeUpdate() == 0)
              continue; // taken by another session
          }
          String data = rs.getString("event_data"), errorSub = rs.getString("error_subscription");
          conn.session.put("MSGID", msgId);
          // The parameter list always comes back as an ARRAY, empty when the event was enqueued
          // with none, where a database queue returns a null collection attribute as null.
          return new STRUCT("WF_EVENT_T", new Object[] {
              rs.getBigDecimal("priority"), rs.getTimestamp("send_date"), rs.getTimestamp("receive_date"),
              rs.getString("correlation_id"), new ARRAY("WF_PARAMETER_LIST_T", params),
              rs.getString("event_name"), rs.getString("event_key"),
              data == null ? null : new CLOB(conn.proxy, data),
              agentStruct(rs.getString("from_agent_name"), rs.getString("from_agent_system")),
              agentStruct(rs.getString("to_agent_name"), rs.getString("to_agent_system")),
              errorSub == null ? null : new RAW(RAW.hexString2Bytes(errorSub)),
              rs.getString("error_message"), rs.getString("error_stack") });
        }
        return null;
      }
    }
  }

  private static Object[] parameters(Connection h2, String msgId) throws SQLException {
    List<Object> params = new ArrayList<Object>();
    try (PreparedStatement ps = h2.prepareStatement(
        "SELECT param_name, param_value FROM wf_queue_message_params WHERE msg_id = ? ORDER BY seq")) {
      ps.setString(1, msgId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          params.add(new STRUCT("WF_PARAMETER_T", new Object[] { rs.getString(1), rs.getString(2) }));
      }
    }
    return params.toArray();
  }

  /** A copy of the event with other agents. */
  static STRUCT withAgents(STRUCT event, STRUCT from, STRUCT to) {
    Object[] a = event.getAttributes().clone();
    a[FROM_AGENT] = from;
    a[TO_AGENT] = to;
    return new STRUCT(event.getSQLTypeName(), a);
  }
}
