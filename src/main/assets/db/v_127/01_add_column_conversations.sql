ALTER TABLE conversations ADD COLUMN lastMsgByName VARCHAR;
