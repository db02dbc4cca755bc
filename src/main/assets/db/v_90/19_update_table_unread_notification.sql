CREATE INDEX unread_notification_msg_uuid ON unread_notification (msg_uuid);
