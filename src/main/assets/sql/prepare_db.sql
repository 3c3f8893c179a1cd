# Runs once after a fresh copy of the food database is installed, before the migration.
# Queues every catalogue row for the search index that FTSUtil.fillFTS builds next.
insert or ignore into food_item_fts_proc (docid) select food_item_id from food_item;
insert or ignore into recipe_fts_proc (docid) select recipe_id from recipe;
insert or ignore into meal_fts_proc (docid) select meal_id from meal;
insert or ignore into exercise_fts_proc (docid) select exer_id from exercise;

# Manufacturers are indexed by their whole lower-cased name.
insert or ignore into food_manufacturer_fts_terms (term) select lower(manufacturer_desc) from food_manufacturer where manufacturer_desc is not null;
delete from food_manufacturer_fts_rec;
insert into food_manufacturer_fts_rec (termid, docid)
    select t.termid, m.manufacturer_id from food_manufacturer m join food_manufacturer_fts_terms t on t.term = lower(m.manufacturer_desc);
