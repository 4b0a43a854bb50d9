/*
 * Stand-in for the vendor's AQ JMS (outside code that cannot be had), over the database
 * stand-in's queues on a JDBC connection. A topic is an agent's queue (wf_queue_messages); a
 * durable subscriber (wf_jms_subscribers) receives, once each, the messages enqueued after it
 * was created, as TextMessages: the event data is the text; BES_EVENT_NAME, BES_EVENT_KEY,
 * BES_PRIORITY (an Integer), BES_CORRELATION_ID, BES_SEND_DATE and BES_RECEIVE_DATE
 * (yyyy/MM/dd HH:mm:ss) and the event's parameters are its properties. A transacted session
 * commits and rolls back the connection.
 */
package oracle.jms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSubscriber;

public class AQjmsTopicConnectionFactory {
  public static TopicConnection createTopicConnection(final Connection connection) throws JMSException {
    // start and stop do nothing, so receive delivers whether or not the connection was started,
    // unlike JMS, where a stopped connection delivers no messages; close leaves the JDBC
    // connection open, and any other method throws JMSException.
    return proxy(TopicConnection.class, (p, m, a) -> {
      switch (m.getName()) {
        case "createTopicSession":
          // The transacted and acknowledge-mode arguments are ignored, so every session behaves
          // the same way.
          return session(connection);
        case "start":
        case "stop":
        case "close":
          return null;
        default:
          return unsupported(m.getName());
      }
    });
  }

  private static AQjmsSession session(final Connection connection) {
    return proxy(AQjmsSession.class, (p, m, a) -> {
      try {
        switch (m.getName()) {
          case "getTopic":
            return topic(a[0] + "." + a[1]);
          case "createDurableSubscriber":
            return subscriber(connection, ((Topic)a[0]).getTopicName(), (String)a[1]);
          case "unsubscribe":
            update(connection, "DELETE FROM wf_jms_subscribers WHERE queue_name = ? AND subscriber_name = ?",
                   ((Topic)a[0]).getTopicName(), a[1]);
            connection.commit();
            return null;
          // This commits the JDBC connection whatever mode the session was created with; in JMS, a
          // commit or rollback on a session that is not transacted throws IllegalStateException.
          case "commit":
            connection.commit();
            return null;
          case "rollback":
            connection.rollback();
            return null;
          case "close":
            return null;
          default:
            return unsupported(m.getName());
        }
      } catch (SQLException ex) {
        throw jmsException(ex);
      }
    });
  }

  private static Topic topic(final String name) {
    return proxy(Topic.class, (p, m, a) -> m.getName().equals("getTopicName") || m.getName().equals("toString")
                                         ? name : unsupported(m.getName()));
  }

  /** Creates the durable subscriber, if it is new, at the end of the queue. */
  private static TopicSubscriber subscriber(final Connection connection, final String queue, final String name)
      throws SQLException {
    if (query(connection, "SELECT last_enq_seq FROM wf_jms_subscribers WHERE queue_name = ? AND subscriber_name = ?",
              queue, name) == null) {
      update(connection, "INSERT INTO wf_jms_subscribers (queue_name, subscriber_name, last_enq_seq) "
             + "SELECT ?, ?, NVL(MAX(enq_seq), 0) FROM wf_queue_messages WHERE queue_name = ?", queue, name, queue);
      connection.commit();
    }
    return proxy(TopicSubscriber.class, (p, m, a) -> {
      switch (m.getName()) {
        case "receive":
          try {
            return receive(connection, queue, name, a == null ? 0 : (Long)a[0]);
          } catch (SQLException ex) {
            throw jmsException(ex);
          }
        case "close":
          return null;
        // receiveNoWait and the message-listener calls throw JMSException here, whereas JMS
        // returns from receiveNoWait at once with a message or null.
        default:
          return unsupported(m.getName());
      }
    });
  }

  /** The subscriber's next message, waiting up to the timeout (0: until one comes). */
  private static TextMessage receive(Connection connection, String queue, String name, long timeout)
      throws SQLException {
    long deadline = timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
    while (true) {
      try (PreparedStatement ps = connection.prepareStatement("SELECT m.msg_id, m.enq_seq, m.event_name, m.event_key, "
          + "m.priority, m.correlation_id, m.send_date, m.receive_date, m.event_data FROM wf_queue_messages m, "
          + "wf_jms_subscribers s WHERE m.queue_name = ? AND s.queue_name = m.queue_name AND s.subscriber_name = ? "
          + "AND m.enq_seq > s.last_enq_seq AND (m.send_date IS NULL OR m.send_date <= CURRENT_TIMESTAMP) "
          + "ORDER BY m.enq_seq")) {
        ps.setString(1, queue);
        ps.setString(2, name);
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            update(connection, "UPDATE wf_jms_subscribers SET last_enq_seq = ? WHERE queue_name = ? AND subscriber_name = ?",
                   rs.getLong(2), queue, name);
            return message(connection, rs);
          }
        }
      }
      if (System.currentTimeMillis() >= deadline)
        return null;
      try {
        Thread.sleep(Math.min(200, Math.max(1, deadline - System.currentTimeMillis())));
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  private static TextMessage message(Connection connection, ResultSet rs) throws SQLException {
    final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    try (PreparedStatement ps = connection.prepareStatement(
        "SELECT param_name, param_value FROM wf_queue_message_params WHERE msg_id = ? ORDER BY seq")) {
      ps.setString(1, rs.getString("msg_id"));
      try (ResultSet params = ps.executeQuery()) {
        while (params.next())
          properties.put(params.getString(1), params.getString(2));
      }
    }
    properties.put("BES_EVENT_NAME", rs.getString("event_name"));
    properties.put("BES_EVENT_KEY", rs.getString("event_key"));
    properties.put("BES_PRIORITY", rs.getBigDecimal("priority") == null ? null : rs.getBigDecimal("priority").intValue());
    properties.put("BES_CORRELATION_ID", rs.getString("correlation_id"));
    for (String date : new String[] { "send_date", "receive_date" }) {
      Timestamp ts = rs.getTimestamp(date);
      properties.put("BES_" + date.toUpperCase(), ts == null ? null : format.format(ts));
    }
    properties.values().removeIf(v -> v == null);
    final String text = rs.getString("event_data");
    return proxy(TextMessage.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getText":
          return text;
        case "getObjectProperty":
          return properties.get(a[0]);
        case "getStringProperty":
          return properties.get(a[0]) == null ? null : properties.get(a[0]).toString();
        case "propertyExists":
          return properties.containsKey(a[0]);
        case "getPropertyNames":
          return Collections.enumeration(properties.keySet());
        case "toString":
          return "TextMessage" + properties;
        // Other Message calls, such as getIntProperty, getJMSMessageID or acknowledge, throw
        // JMSException here, while a JMS message answers them.
        default:
          return unsupported(m.getName());
      }
    });
  }

  private static String query(Connection connection, String sql, Object... binds) throws SQLException {
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  private static void update(Connection connection, String sql, Object... binds) throws SQLException {
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      ps.executeUpdate();
    }
  }

  private static JMSException jmsException(SQLException ex) {
    JMSException jms = new JMSException(ex.getMessage());
    jms.setLinkedException(ex);
    return jms;
  }

  private static Object unsupported(String method) throws JMSException {
    throw new JMSException("The AQ JMS stand-in does not support " + method);
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return (T)Proxy.newProxyInstance(AQjmsTopicConnectionFactory.class.getClassLoader(), new Class<?>[] { type }, handler);
  }
}
