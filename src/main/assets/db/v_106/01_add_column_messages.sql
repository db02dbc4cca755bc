ALTER TABLE messages ADD COLUMN message_type VARCHAR DEFAULT 'normal';
