/*
 * Part of the database stand-in (see StandInDriver): the generate function WF_XML.GENERATE. It
 * builds, from the wf_notifications row whose id is the event key and its recipient role
 * (wf_roles), the notification document the mailer's formatter parses, with a text/plain body.
 */
package dbstandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class NotificationDocument {
  static String generate(Connection h2, String eventKey) throws SQLException {
    try (PreparedStatement ps = h2.prepareStatement("SELECT n.notification_id, n.recipient_role, n.subject, n.body, "
        + "r.display_name, r.email_address, NVL(r.language, 'AMERICAN'), NVL(r.territory, 'AMERICA') "
        + "FROM wf_notifications n LEFT JOIN wf_roles r ON r.name = n.recipient_role WHERE n.notification_id = ?")) {
      ps.setString(1, eventKey);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new SQLException("ORA-01403: no data found (notification " + eventKey + ")", "02000", 1403);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<NOTIFICATIONGROUP maxcount=\"1\">"
            + "<NOTIFICATION nid=\"" + rs.getLong(1) + "\" language=\"" + xml(rs.getString(7))
            + "\" territory=\"" + xml(rs.getString(8)) + "\" codeset=\"UTF8\" full-document=\"Y\">"
            + "<HEADER><RECIPIENTLIST><RECIPIENT name=\"" + xml(rs.getString(2)) + "\" type=\"to\">"
            + "<NAME>" + xml(rs.getString(5)) + "</NAME><ADDRESS>" + xml(rs.getString(6)) + "</ADDRESS>"
            + "</RECIPIENT></RECIPIENTLIST>"
            + "<SUBJECT>" + xml(rs.getString(3)) + "</SUBJECT></HEADER>"
            + "<CONTENT content-type=\"multipart/mixed\"><BODYPART content-type=\"text/plain\">"
            + "<MESSAGE content-type=\"text/plain\">" + xml(rs.getString(4)) + "</MESSAGE>"
            + "</BODYPART></CONTENT></NOTIFICATION></NOTIFICATIONGROUP>";
      }
    }
  }

  private static String xml(String text) {
    if (text == null)
      return "";
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
