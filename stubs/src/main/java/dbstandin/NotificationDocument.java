/*
 * Part of the database stand-in (see StandInDriver): the generate function WF_XML.GENERATE. It
 * builds, from the wf_notifications row whose id is the event key and its roles (wf_roles: the
 * recipient, the cc role and the from role, whose name is shown with the mailer's reply-to
 * address), the notification document the mailer's formatter parses, with a text/plain body: the
 * notification's body, the prompts of its message's RESPOND attributes (wf_message_attributes) and
 * its NID line (access key and the node WF_MAIL_NODENAME of wf_resources) for a templated reply.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class NotificationDocument {
  static String generate(Connection h2, String eventKey) throws SQLException {
    try (PreparedStatement ps = h2.prepareStatement("SELECT n.notification_id, n.recipient_role, n.subject, n.body, "
        + "r.display_name, r.email_address, NVL(r.language, 'AMERICAN'), NVL(r.territory, 'AMERICA'), "
        + "n.cc_role, c.display_name, c.email_address, NVL(f.display_name, NVL(n.from_user, 'Workflow Mailer')), "
        + "n.access_key, n.message_type, n.message_name "
        + "FROM wf_notifications n LEFT JOIN wf_roles r ON r.name = n.recipient_role "
        + "LEFT JOIN wf_roles c ON c.name = n.cc_role LEFT JOIN wf_roles f ON f.name = n.from_role "
        + "WHERE n.notification_id = ?")) {
      ps.setString(1, eventKey);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new SQLException("ORA-01403: no data found (notification " + eventKey + ")", "02000", 1403);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<NOTIFICATIONGROUP maxcount=\"1\">"
            + "<NOTIFICATION nid=\"" + rs.getLong(1) + "\" language=\"" + xml(rs.getString(7))
            + "\" territory=\"" + xml(rs.getString(8)) + "\" codeset=\"UTF8\" full-document=\"Y\">"
            + "<HEADER><RECIPIENTLIST>" + recipient(rs.getString(2), "to", rs.getString(5), rs.getString(6))
            + (rs.getString(9) == null ? "" : recipient(rs.getString(9), "cc", rs.getString(10), rs.getString(11)))
            + "</RECIPIENTLIST>"
            // an ADDRESS with no @ stands for the mailer's reply-to address
            + "<FROM><NAME>" + xml(rs.getString(12)) + "</NAME><ADDRESS>WFMAILER</ADDRESS></FROM>"
            + "<SUBJECT>" + xml(rs.getString(3)) + "</SUBJECT></HEADER>"
            + "<CONTENT content-type=\"multipart/mixed\"><BODYPART content-type=\"text/plain\">"
            + "<MESSAGE content-type=\"text/plain\">" + xml((rs.getString(4) == null ? "" : rs.getString(4))
                + responseTemplate(h2, rs.getLong(1), rs.getString(13), rs.getString(14), rs.getString(15)))
            + "</MESSAGE>"
            + "</BODYPART></CONTENT></NOTIFICATION></NOTIFICATIONGROUP>";
      }
    }
  }

  /**
   * The prompts of the message's RESPOND attributes, each with its default between quotes (a
   * LOOKUP one with its meanings), and the NID line of the notification for the reply.
   */
  private static String responseTemplate(Connection h2, long nid, String accessKey, String type, String name)
      throws SQLException {
    StringBuilder sb = new StringBuilder();
    try (PreparedStatement ps = h2.prepareStatement("SELECT a.display_name, a.type, a.text_default, "
        + "(SELECT LISTAGG(l.meaning, ' / ') WITHIN GROUP (ORDER BY l.lookup_code) FROM wf_lookups_tl l "
        + "WHERE l.lookup_type = a.format AND l.language = 'US') FROM wf_message_attributes a "
        + "WHERE a.message_type = ? AND a.message_name = ? AND a.subtype = 'RESPOND' ORDER BY a.sequence")) {
      ps.setString(1, type);
      ps.setString(2, name);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          if (sb.length() == 0)
            sb.append("\n\nTo respond, reply to this mail with your response between the quotes after each prompt.\n");
          if ("LOOKUP".equals(rs.getString(2)))
            sb.append("\n").append(rs.getString(1)).append(", one of ").append(rs.getString(4));
          sb.append("\n").append(rs.getString(1)).append(": \"")
            .append(rs.getString(3) == null ? "" : rs.getString(3)).append("\"");
        }
      }
    }
    if (accessKey != null)
      sb.append("\n\nNID[").append(nid).append('/').append(accessKey).append('@')
        .append(Procedures.resource(h2, "WF_MAIL_NODENAME")).append("]\n");
    return sb.toString();
  }

  private static String recipient(String role, String type, String name, String address) {
    return "<RECIPIENT name=\"" + xml(role) + "\" type=\"" + type + "\"><NAME>" + xml(name) + "</NAME><ADDRESS>"
        + xml(address) + "</ADDRESS></RECIPIENT>";
  }

  private static String xml(String text) {
    if (text == null)
      return "";
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
