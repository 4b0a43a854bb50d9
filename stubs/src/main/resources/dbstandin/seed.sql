-- Seed of the database stand-in: the local system, its agents, events and subscriptions.
INSERT INTO wf_systems (guid, name, display_name) VALUES ('5A1E0000000000000000000000000001', 'WFLOCAL', 'Local system');
INSERT INTO wf_resources (type, name, language, text) VALUES
  ('WFTKN', 'WF_SYSTEM_GUID', 'US', '5A1E0000000000000000000000000001'),
  ('WFTKN', 'WF_SYSTEM_STATUS', 'US', 'ENABLED'),
  ('WFTKN', 'WF_MAIL_NODENAME', 'US', 'WFMAILER'),
  ('WFTKN', 'WFNTF_MOREINFO_QPROMPT', 'US', 'Question'),
  ('WFTKN', 'WFNTF_MOREINFO_APROMPT', 'US', 'Answer'),
  ('WFTKN', 'WFNTF_MOREINFO_FROM', 'US', 'Request information from'),
  ('WFTKN', 'WF_MAILER_KEY', 'US', 'F330731C8CDBE70F82B0F53B33D2BE47');
INSERT INTO wf_agents (guid, name, system_guid, protocol, queue_handler, queue_name, direction, status) VALUES
  ('A6E00000000000000000000000000001', 'WF_NOTIFICATION_OUT', '5A1E0000000000000000000000000001', 'SMTP', 'WF_EVENT_QH', 'WF.WF_NOTIFICATION_OUT', 'OUT', 'ENABLED'),
  ('A6E00000000000000000000000000002', 'WF_NOTIFICATION_IN', '5A1E0000000000000000000000000001', 'SMTP', 'WF_EVENT_QH', 'WF.WF_NOTIFICATION_IN', 'IN', 'ENABLED'),
  ('A6E00000000000000000000000000003', 'WF_JAVA_DEFERRED', '5A1E0000000000000000000000000001', 'SQLNET', 'WF_EVENT_QH', 'WF.WF_JAVA_DEFERRED', 'IN', 'ENABLED'),
  ('A6E00000000000000000000000000004', 'WF_JAVA_ERROR', '5A1E0000000000000000000000000001', 'SQLNET', 'WF_EVENT_QH', 'WF.WF_JAVA_ERROR', 'IN', 'ENABLED'),
  ('A6E00000000000000000000000000005', 'WF_ERROR', '5A1E0000000000000000000000000001', 'SQLNET', 'WF_EVENT_QH', 'WF.WF_ERROR', 'IN', 'ENABLED'),
  ('A6E00000000000000000000000000006', 'WF_CONTROL', '5A1E0000000000000000000000000001', 'SQLNET', 'WF_EVENT_QH', 'WF.WF_CONTROL', 'IN', 'ENABLED'),
  ('A6E00000000000000000000000000007', 'WF_IN', '5A1E0000000000000000000000000001', 'SQLNET', 'WF_EVENT_QH', 'WF.WF_IN', 'IN', 'ENABLED');
INSERT INTO wf_events (guid, name, status, generate_function) VALUES
  ('E0E00000000000000000000000000001', 'oracle.apps.wf.notification.send', 'ENABLED', 'WF_XML.GENERATE'),
  ('E0E00000000000000000000000000002', 'oracle.apps.wf.event.any', 'ENABLED', NULL),
  ('E0E00000000000000000000000000003', 'oracle.apps.wf.event.unexpected', 'ENABLED', NULL);
INSERT INTO wf_event_subscriptions (guid, system_guid, source_type, event_filter_guid, phase, status, rule_data,
  out_agent_guid, rule_function, on_error_type) VALUES
  ('50B00000000000000000000000000001', '5A1E0000000000000000000000000001', 'LOCAL', 'E0E00000000000000000000000000001',
   0, 'ENABLED', 'MESSAGE', 'A6E00000000000000000000000000001', 'WF_RULE.DEFAULT_RULE', 'STOP');
INSERT INTO wf_events (guid, name, status) VALUES ('E0E00000000000000000000000000004', 'oracle.apps.wf.bes.control.ping', 'ENABLED');
INSERT INTO wf_event_subscriptions (guid, system_guid, source_type, event_filter_guid, phase, status, rule_data,
  out_agent_guid, rule_function, on_error_type) VALUES
  ('50B00000000000000000000000000002', '5A1E0000000000000000000000000001', 'LOCAL', 'E0E00000000000000000000000000004',
   0, 'ENABLED', 'KEY', 'A6E00000000000000000000000000006', 'WF_RULE.DEFAULT_RULE', 'STOP');
INSERT INTO nls_session_parameters (parameter, value) VALUES ('NLS_LANGUAGE', 'AMERICAN'), ('NLS_TERRITORY', 'AMERICA');
INSERT INTO nls_database_parameters (parameter, value) VALUES ('NLS_CHARACTERSET', 'UTF8');
-- Message texts of the mailer's parameter validation.
INSERT INTO fnd_new_messages (application_short_name, message_name, language_code, message_text) VALUES
  ('WF', 'WFMLR_BADBOOL', 'US', 'The value must be Y or N.'),
  ('WF', 'WFMLR_BADCLASS', 'US', 'The class cannot be found.'),
  ('WF', 'WFMLR_BADEMAILPARSER', 'US', 'The class is not an e-mail parser.'),
  ('WF', 'WFMLR_BADTEMPLATE', 'US', 'The message template does not exist; give it as TYPE:NAME.'),
  ('WF', 'WFMLR_FWKUSER', 'US', 'The framework user must be a number.'),
  ('WF', 'WFMLR_FWKRESP', 'US', 'The framework responsibility must be a number.'),
  ('WF', 'WFMLR_FWKAPP', 'US', 'The framework application must be a number.'),
  ('WF', 'SVC_INVALID_INT', 'US', 'The value must be a whole number.'),
  ('WF', 'WFMLR_CANNOTCONNECT', 'US', 'Cannot sign in to the web tier with the framework user, responsibility and application.'),
  ('WF', 'WFMLR_BADURL', 'US', 'The URL is not valid.'),
  ('WF', 'WFMLR_BAD_INBOX', 'US', 'The inbox folder must differ from the processed and discard folders.'),
  ('WF', 'WFMLR_BAD_PROCESS', 'US', 'The processed folder must differ from the discard folder.'),
  ('WF', 'WFMLR_BADNTFFORMATTER', 'US', 'The class is not a notification formatter.'),
  ('WF', 'WFMLR_BADNODE', 'US', 'The node name must have 1 to 8 characters and no space, /, @, [ or ].'),
  ('WF', 'WFMLR_BADPROTOCOL', 'US', 'The protocol is not supported.'),
  ('WF', 'WFMLR_BADEMAILADDRESS', 'US', 'The e-mail address is not valid.'),
  ('WF', 'WFMLR_SAME_AS_REPLYTO', 'US', 'The test address must differ from the reply-to address.'),
  ('WF', 'WFMLR_INVALID_PORT', 'US', 'The port of the server is not a number.'),
  ('WF', 'WFMLR_INVALID_SERVER', 'US', 'The server name is not valid.'),
  ('WF', 'WFMLR_IN_THREAD_RANGE_ERROR', 'US', 'The number of inbound processors is out of range.'),
  ('WF', 'WFPREF_INVALID_NUMBER_FORMAT', 'US', 'The number is not valid.'),
  ('WF', 'WFMLR_OUT_THREAD_RANGE_ERROR', 'US', 'The number of outbound processors is out of range.'),
  ('WF', 'WFMLR_ZERO_THREAD_ERROR', 'US', 'At least one inbound or outbound processor is needed.'),
  ('WF', 'WFMLR_NOTCONNECTABLE', 'US', 'The server cannot be reached.'),
  ('WF', 'WFMLR_UNABLETOCONNECT', 'US', 'Cannot log in to the server with the account.'),
  ('WF', 'WFMLR_NOFOLDER', 'US', 'The folder does not exist on the server.');
-- Mailer templates, languages, lookups and mailer tags.
INSERT INTO wf_messages (type, name, display_name, subject, body) VALUES
  ('WFMAIL', 'OPEN_MAIL', 'Open notification', '&SUBJECT', '&BODY'),
  ('WFMAIL', 'OPEN_MAIL_DIRECT', 'Open notification, direct response', '&SUBJECT', '&BODY'),
  ('WFMAIL', 'OPEN_MAIL_FYI', 'Open notification for your information', '&SUBJECT', '&BODY'),
  ('WFMAIL', 'OPEN_INVALID', 'Invalid response', 'Invalid response: &SUBJECT', 'Your response could not be read.'),
  ('WFMAIL', 'CANCELED', 'Canceled notification', 'Canceled: &SUBJECT', 'The notification was canceled.'),
  ('WFMAIL', 'CLOSED', 'Closed notification', 'Closed: &SUBJECT', 'The notification is closed.'),
  ('WFMAIL', 'SUMMARY', 'Summary', 'Your notifications', '&SUMMARY'),
  ('WFMAIL', 'SUMHTML', 'HTML summary', 'Your notifications', '&SUMMARY'),
  ('WFMAIL', 'ATTACHED_URLS', 'Attached URLs', 'Notification references', '&URLLIST'),
  ('WFMAIL', 'WARNING', 'Unsolicited mail', 'Your mail could not be processed: &SUBJECT',
   'The mail you (&SENDER) sent to the workflow mailer is not a response to a notification that is open for you.

Subject: &SUBJECT

&BODY');
INSERT INTO wf_languages (code, nls_language, nls_territory, nls_codeset, installed_flag) VALUES
  ('US', 'AMERICAN', 'AMERICA', 'UTF8', 'B');
INSERT INTO wf_lookups_tl (lookup_type, language, lookup_code, meaning, description) VALUES
  ('WFSTD_APPROVAL', 'US', 'APPROVED', 'Approve', 'Approve'),
  ('WFSTD_APPROVAL', 'US', 'REJECTED', 'Reject', 'Reject');
INSERT INTO wf_mailer_tags (name, action, pattern) VALUES
  ('-WF_DEFAULT-', 'UNAVAIL', 'Out of Office'),
  ('-WF_DEFAULT-', 'ERROR', 'Undeliverable'),
  ('-WF_DEFAULT-', 'ERROR', 'Mail Delivery Subsystem'),
  ('-WF_DEFAULT-', 'IGNORE', 'Delivery Status Notification');
