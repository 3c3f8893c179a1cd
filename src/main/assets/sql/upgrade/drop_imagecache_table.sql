# Images are no longer cached in the database.
drop table if exists imagecache;
