ALTER TABLE bots ADD COLUMN showcase_image_path VARCHAR;
