ALTER TABLE alrerel_contacts ADD COLUMN notificationUri VARCHAR;
