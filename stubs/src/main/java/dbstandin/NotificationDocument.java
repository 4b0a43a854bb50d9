/*
 * Part of the database stand-in (see StandInDriver): the generate function WF_XML.GENERATE. It
 * builds, from the wf_notifications row whose id is the event key and its roles (wf_roles: the
 * recipient, the cc role and the from role, whose name is shown with the mailer's reply-to
 * address), the notification document the mailer's formatter parses, with a text/plain body.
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
        + "n.cc_role, c.display_name, c.email_address, NVL(f.display_name, NVL(n.from_user, 'Workflow Mailer')) "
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
            + "<MESSAGE content-type=\"text/plain\">" + xml(rs.getString(4)) + "</MESSAGE>"
            + "</BODYPART></CONTENT></NOTIFICATION></NOTIFICATIONGROUP>";
      }
    }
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
