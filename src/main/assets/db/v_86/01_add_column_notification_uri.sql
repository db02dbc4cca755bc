ALTER TABLE conversations ADD COLUMN notificationUri VARCHAR;
