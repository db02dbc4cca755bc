ALTER TABLE alrerel_contacts ADD COLUMN bot_type VARCHAR;
