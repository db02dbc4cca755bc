ALTER TABLE bots ADD COLUMN avatar_image_path VARCHAR;
