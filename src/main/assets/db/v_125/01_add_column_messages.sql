ALTER TABLE messages ADD COLUMN external_source VARCHAR;
