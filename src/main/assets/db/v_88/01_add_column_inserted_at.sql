ALTER TABLE messages ADD COLUMN inserted_at VARCHAR;
