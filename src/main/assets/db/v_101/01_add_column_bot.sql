ALTER TABLE bots ADD COLUMN avatar_updated_at BIGINT;
