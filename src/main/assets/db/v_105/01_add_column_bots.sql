ALTER TABLE bots ADD COLUMN showcase_image_updated_at BIGINT;
