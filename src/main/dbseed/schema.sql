-- Schema of the food database shipped gzipped as res/raw/food (built by build_food_db.py).
-- Column order matters where the app copies rows with "select *" (DbMigrationHelper,
-- DatabaseInstaller): keep new columns at the end of a table.

CREATE TABLE android_metadata (locale TEXT);

-- catalogue

CREATE TABLE food_item (
    food_item_id INTEGER PRIMARY KEY,
    wwi_food_item_name TEXT,
    food_item_name TEXT,
    brand_name TEXT,
    cuisine1_id INTEGER,
    cuisine2_id INTEGER,
    manufacturer_id INTEGER,
    point_off REAL,
    is_core TEXT DEFAULT 'N',
    has_set_points INTEGER DEFAULT 0,
    restaraunt_flag INTEGER DEFAULT 0,
    generic_flag INTEGER DEFAULT 0,
    obsolete_flag TEXT DEFAULT 'N',
    category_id INTEGER,
    pv2_point_off BLOB,
    is_zero_point_food_flag INTEGER DEFAULT 0,
    satisfaction_indicator INTEGER DEFAULT 0,
    companion_id INTEGER DEFAULT 0,
    food_source INTEGER DEFAULT 0,
    is_express INTEGER DEFAULT 0,
    username TEXT,
    has_image INTEGER DEFAULT 0,
    lastupdated INTEGER DEFAULT 0,
    sequence INTEGER DEFAULT 0,
    sequence_id INTEGER DEFAULT 0
);

CREATE TABLE food_portion (
    rowid INTEGER PRIMARY KEY AUTOINCREMENT,
    food_item_id INTEGER,
    portion_id INTEGER,
    portion_type_id INTEGER,
    portion_size TEXT,
    weight_type TEXT,
    weight REAL,
    qty REAL,
    default_portion_flag TEXT DEFAULT 'N',
    calorie REAL,
    fibre REAL,
    total_fat REAL,
    is_set_points INTEGER DEFAULT 0,
    note TEXT,
    obsolete_flag TEXT DEFAULT 'N',
    portion_sugar_alcohol BLOB,
    portion_alcohol BLOB,
    portion_protein BLOB,
    portion_total_carb BLOB,
    pv2_points_value REAL,
    preparation_style_id INTEGER DEFAULT 0,
    is_zero_point_food_flag INTEGER DEFAULT 0,
    satisfaction_indicator INTEGER DEFAULT 0,
    show_portion_weight INTEGER DEFAULT 0,
    UNIQUE (food_item_id, portion_id)
);

CREATE TABLE food_portion_def (portion_type_id INTEGER PRIMARY KEY, portion_name TEXT, obsolete_flag TEXT DEFAULT 'N');
CREATE TABLE preparation_style (preparation_style_id INTEGER PRIMARY KEY, preparation_style_name TEXT, obsolete_flag TEXT DEFAULT 'N');
CREATE TABLE food_manufacturer (
    manufacturer_id INTEGER PRIMARY KEY AUTOINCREMENT,
    manufacturer_desc TEXT,
    display_in_rest_list TEXT DEFAULT 'N',
    obsolete_flag TEXT DEFAULT 'N'
);
CREATE TABLE content_category (
    content_category_id INTEGER PRIMARY KEY,
    content_category_name TEXT,
    content_type_flag TEXT,
    obsolete_flag TEXT DEFAULT 'N',
    is_core TEXT DEFAULT 'N'
);
CREATE TABLE food_item_category (content_category_id INTEGER, food_item_id INTEGER, PRIMARY KEY (content_category_id, food_item_id));
CREATE TABLE cuisine (cuisine_id INTEGER PRIMARY KEY, cuisine_desc TEXT, obsolete_flag TEXT DEFAULT 'N');

CREATE TABLE meal (
    meal_id INTEGER PRIMARY KEY,
    meal_name TEXT,
    note TEXT,
    obsolete_flag TEXT DEFAULT 'N',
    is_core TEXT DEFAULT 'N',
    nocount_points BLOB,
    PV2_POINT_VALUE BLOB,
    sequence INTEGER DEFAULT 0,
    sequence_nocount INTEGER DEFAULT 0,
    has_image INTEGER DEFAULT 0,
    SATISFACTION_INDICATOR INTEGER DEFAULT 0,
    username TEXT
);
CREATE TABLE meal_item (
    rowid INTEGER PRIMARY KEY AUTOINCREMENT,
    meal_id INTEGER,
    item_seq INTEGER,
    food_item_id INTEGER,
    portion_id INTEGER,
    recipe_id INTEGER,
    qty REAL,
    obsolete_flag TEXT DEFAULT 'N',
    UNIQUE (meal_id, item_seq)
);
CREATE TABLE meal_type (meal_type_id INTEGER PRIMARY KEY, meal_type_name TEXT, meal_type_order INTEGER, obsolete_flag TEXT DEFAULT 'N');
CREATE TABLE meal_meal_type (meal_id INTEGER, meal_type_id INTEGER, obsolete_flag TEXT DEFAULT 'N', PRIMARY KEY (meal_id, meal_type_id));
CREATE TABLE special_diet_category (diet_cat_id INTEGER PRIMARY KEY, diet_cat_name TEXT, obsolete_flag TEXT DEFAULT 'N');
CREATE TABLE meal_diet_cat (meal_id INTEGER, diet_cat_id INTEGER, obsolete_flag TEXT DEFAULT 'N', PRIMARY KEY (meal_id, diet_cat_id));

CREATE TABLE recipe (
    recipe_id INTEGER PRIMARY KEY,
    recipe_name TEXT,
    recipe_desc TEXT,
    content_subcategory_id INTEGER,
    cuisine_id INTEGER,
    difficulty_level_id INTEGER,
    no_of_serving REAL,
    cook_time INTEGER,
    total_time INTEGER,
    other_time INTEGER,
    prep_time INTEGER,
    is_core TEXT DEFAULT 'N',
    note TEXT,
    obsolete_flag TEXT DEFAULT 'N',
    sequence INTEGER DEFAULT 0,
    sm_image_url TEXT,
    image_url TEXT,
    lg_image_url TEXT,
    xlarge_image_url TEXT,
    POINT_PER_SERVING_PV2 BLOB,
    username TEXT
);
CREATE TABLE recipe_ingradient (
    recipe_id INTEGER,
    ingra_seq INTEGER,
    food_item_id INTEGER,
    portion_id INTEGER,
    qty REAL,
    obsolete_flag TEXT DEFAULT 'N',
    note TEXT,
    PRIMARY KEY (recipe_id, ingra_seq)
);
CREATE TABLE recipe_instruction (recipe_id INTEGER, inst_seq INTEGER, text TEXT, PRIMARY KEY (recipe_id, inst_seq));
CREATE TABLE course (course_id INTEGER PRIMARY KEY, course_name TEXT, obsolete_flag TEXT DEFAULT 'N');
CREATE TABLE recipe_course (recipe_id INTEGER, course_id INTEGER, obsolete_flag TEXT DEFAULT 'N', PRIMARY KEY (recipe_id, course_id));
CREATE TABLE difficulty_level (difficulty_level_id INTEGER PRIMARY KEY, difficulty_level_desc TEXT, obsolete_flag TEXT DEFAULT 'N');
CREATE TABLE occasion (occasion_id INTEGER PRIMARY KEY, occasion_name TEXT, obsolete_flag TEXT DEFAULT 'N');
CREATE TABLE recipe_occasion (recipe_id INTEGER, occasion_id INTEGER, obsolete_flag TEXT DEFAULT 'N', PRIMARY KEY (recipe_id, occasion_id));
CREATE TABLE recipe_diet_cat (recipe_id INTEGER, diet_cat_id INTEGER, obsolete_flag TEXT DEFAULT 'N', PRIMARY KEY (recipe_id, diet_cat_id));

CREATE TABLE exercise (exer_id INTEGER PRIMARY KEY, exer_name TEXT, obsolete_flag TEXT DEFAULT 'N', intensity_id INTEGER, username TEXT);

CREATE TABLE featured_recipe (
    recipe_id INTEGER PRIMARY KEY,
    title TEXT,
    link TEXT,
    guid TEXT,
    description TEXT,
    points INTEGER,
    servings INTEGER,
    prep_time INTEGER,
    cook_time INTEGER,
    difficulty TEXT,
    simply_filling TEXT,
    note TEXT,
    small_image_url TEXT,
    medium_image_url TEXT,
    large_image_url TEXT
);
CREATE TABLE featured_recipe_ingredient (rowid INTEGER PRIMARY KEY AUTOINCREMENT, recipe_id INTEGER, sequence INTEGER, name TEXT, is_filling INTEGER DEFAULT 0);
CREATE TABLE featured_recipe_instruction (rowid INTEGER PRIMARY KEY AUTOINCREMENT, recipe_id INTEGER, sequence INTEGER, text TEXT);

-- per-user records (status 'A' active, 'I' inactive; record_date yyyy-MM-dd)

CREATE TABLE food_item_favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, portion_id INTEGER, servings REAL, points BLOB);
CREATE TABLE food_item_recent (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, portion_id INTEGER, servings REAL, points BLOB);
CREATE TABLE food_item_tracked (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, portion_id INTEGER, servings REAL, points BLOB, sequence_id INTEGER DEFAULT 0, timeOfDay INTEGER);
CREATE TABLE meal_favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, servings REAL, points BLOB, points_nocount BLOB);
CREATE TABLE meal_recent (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, servings REAL, points BLOB, points_nocount BLOB);
CREATE TABLE meal_tracked (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, servings REAL, points BLOB, points_nocount BLOB, timeOfDay INTEGER, sequence_id INTEGER DEFAULT 0);
CREATE TABLE meal_item_tracked (id INTEGER PRIMARY KEY AUTOINCREMENT, meal_id INTEGER, item_id INTEGER, username TEXT, portion_id INTEGER, qty REAL);
CREATE TABLE recipe_favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, servings REAL, points BLOB);
CREATE TABLE recipe_recent (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, servings REAL, points BLOB);
CREATE TABLE recipe_tracked (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, servings REAL, points BLOB, timeOfDay INTEGER);
CREATE TABLE exercise_favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, duration INTEGER, points BLOB);
CREATE TABLE exercise_recent (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, duration INTEGER, points BLOB);
CREATE TABLE exercise_tracked (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, duration INTEGER, points BLOB, type INTEGER DEFAULT 0);
CREATE TABLE food_upc (food_id INTEGER PRIMARY KEY, upc TEXT, username TEXT, image_url TEXT, member_food INTEGER DEFAULT 0, lastupdated INTEGER DEFAULT 0);

-- last record id that a full server load wrote, per table, user and day ('' when not per day);
-- used by the update-*.sql scripts to drop the rows the next load replaces
CREATE TABLE sync_mark (tbl TEXT, username TEXT, record_date TEXT, last_id INTEGER, PRIMARY KEY (tbl, username, record_date));

-- app tables

CREATE TABLE xmldata (key TEXT PRIMARY KEY, xml TEXT, timestamp INTEGER);
CREATE TABLE object (key TEXT PRIMARY KEY, object BLOB, timestamp INTEGER);
CREATE TABLE untracked (id INTEGER PRIMARY KEY AUTOINCREMENT, item BLOB, type INTEGER, timestamp INTEGER, username TEXT);
CREATE TABLE photo_url (meal_id INTEGER, key TEXT, url TEXT);
CREATE TABLE weights (date TEXT, dateEntered TEXT, weighInLocation TEXT, dirty TEXT, note TEXT, milestoneType TEXT, type TEXT, measureType TEXT, totalValue REAL, wholeValue TEXT, fractionalValue REAL);
CREATE TABLE synonym (_id INTEGER PRIMARY KEY, word TEXT, list TEXT);
CREATE TABLE common_search_term (_id INTEGER PRIMARY KEY, term TEXT);
CREATE TABLE branded_navigators (_id INTEGER PRIMARY KEY, key TEXT, value TEXT, map TEXT);
CREATE TABLE branded_modifiers (_id INTEGER PRIMARY KEY, key TEXT, value TEXT, nav_key TEXT, map TEXT);
CREATE TABLE branded_results (_id INTEGER PRIMARY KEY, key TEXT, value TEXT, nav_key TEXT, modifier_key TEXT, map TEXT);

-- search index (filled by FTSUtil.fillFTS from the ids queued in *_fts_proc)

CREATE TABLE food_item_fts_proc (docid INTEGER PRIMARY KEY);
CREATE TABLE food_item_fts_terms (termid INTEGER PRIMARY KEY, term TEXT UNIQUE);
CREATE TABLE food_item_fts_rec (termid INTEGER, docid INTEGER);
CREATE TABLE recipe_fts_proc (docid INTEGER PRIMARY KEY);
CREATE TABLE recipe_fts_terms (termid INTEGER PRIMARY KEY, term TEXT UNIQUE);
CREATE TABLE recipe_fts_rec (termid INTEGER, docid INTEGER);
CREATE TABLE meal_fts_proc (docid INTEGER PRIMARY KEY);
CREATE TABLE meal_fts_terms (termid INTEGER PRIMARY KEY, term TEXT UNIQUE);
CREATE TABLE meal_fts_rec (termid INTEGER, docid INTEGER);
CREATE TABLE exercise_fts_proc (docid INTEGER PRIMARY KEY);
CREATE TABLE exercise_fts_terms (termid INTEGER PRIMARY KEY, term TEXT UNIQUE);
CREATE TABLE exercise_fts_rec (termid INTEGER, docid INTEGER);
-- manufacturers are indexed by their whole lower-cased name (the search matches terms by substring)
CREATE TABLE food_manufacturer_fts_terms (termid INTEGER PRIMARY KEY, term TEXT UNIQUE);
CREATE TABLE food_manufacturer_fts_rec (termid INTEGER, docid INTEGER);

CREATE INDEX food_item_fts_rec_termid ON food_item_fts_rec (termid);
CREATE INDEX food_item_fts_rec_docid ON food_item_fts_rec (docid);
CREATE INDEX recipe_fts_rec_termid ON recipe_fts_rec (termid);
CREATE INDEX meal_fts_rec_termid ON meal_fts_rec (termid);
CREATE INDEX exercise_fts_rec_termid ON exercise_fts_rec (termid);
CREATE INDEX food_portion_food ON food_portion (food_item_id);
CREATE INDEX meal_item_meal ON meal_item (meal_id);
CREATE INDEX food_item_tracked_day ON food_item_tracked (username, record_date);
CREATE INDEX food_item_favorite_user ON food_item_favorite (username, item_id);

-- every new or renamed row is queued for indexing

CREATE TRIGGER food_item_fts_ins AFTER INSERT ON food_item BEGIN
    INSERT OR IGNORE INTO food_item_fts_proc (docid) VALUES (new.food_item_id);
END;
CREATE TRIGGER food_item_fts_upd AFTER UPDATE OF food_item_name, wwi_food_item_name, brand_name, manufacturer_id ON food_item BEGIN
    DELETE FROM food_item_fts_rec WHERE docid = old.food_item_id;
    INSERT OR IGNORE INTO food_item_fts_proc (docid) VALUES (new.food_item_id);
END;
CREATE TRIGGER food_item_fts_del AFTER DELETE ON food_item BEGIN
    DELETE FROM food_item_fts_rec WHERE docid = old.food_item_id;
END;
CREATE TRIGGER recipe_fts_ins AFTER INSERT ON recipe BEGIN
    INSERT OR IGNORE INTO recipe_fts_proc (docid) VALUES (new.recipe_id);
END;
CREATE TRIGGER recipe_fts_upd AFTER UPDATE OF recipe_name ON recipe BEGIN
    DELETE FROM recipe_fts_rec WHERE docid = old.recipe_id;
    INSERT OR IGNORE INTO recipe_fts_proc (docid) VALUES (new.recipe_id);
END;
CREATE TRIGGER recipe_fts_del AFTER DELETE ON recipe BEGIN
    DELETE FROM recipe_fts_rec WHERE docid = old.recipe_id;
END;
CREATE TRIGGER meal_fts_ins AFTER INSERT ON meal BEGIN
    INSERT OR IGNORE INTO meal_fts_proc (docid) VALUES (new.meal_id);
END;
CREATE TRIGGER meal_fts_upd AFTER UPDATE OF meal_name ON meal BEGIN
    DELETE FROM meal_fts_rec WHERE docid = old.meal_id;
    INSERT OR IGNORE INTO meal_fts_proc (docid) VALUES (new.meal_id);
END;
CREATE TRIGGER meal_fts_del AFTER DELETE ON meal BEGIN
    DELETE FROM meal_fts_rec WHERE docid = old.meal_id;
END;
CREATE TRIGGER exercise_fts_ins AFTER INSERT ON exercise BEGIN
    INSERT OR IGNORE INTO exercise_fts_proc (docid) VALUES (new.exer_id);
END;
CREATE TRIGGER exercise_fts_upd AFTER UPDATE OF exer_name ON exercise BEGIN
    DELETE FROM exercise_fts_rec WHERE docid = old.exer_id;
    INSERT OR IGNORE INTO exercise_fts_proc (docid) VALUES (new.exer_id);
END;
CREATE TRIGGER exercise_fts_del AFTER DELETE ON exercise BEGIN
    DELETE FROM exercise_fts_rec WHERE docid = old.exer_id;
END;
CREATE TRIGGER food_manufacturer_fts_ins AFTER INSERT ON food_manufacturer BEGIN
    INSERT OR IGNORE INTO food_manufacturer_fts_terms (term) VALUES (lower(new.manufacturer_desc));
    INSERT INTO food_manufacturer_fts_rec (termid, docid)
        SELECT termid, new.manufacturer_id FROM food_manufacturer_fts_terms WHERE term = lower(new.manufacturer_desc);
END;
CREATE TRIGGER food_manufacturer_fts_upd AFTER UPDATE OF manufacturer_desc ON food_manufacturer BEGIN
    DELETE FROM food_manufacturer_fts_rec WHERE docid = old.manufacturer_id;
    INSERT OR IGNORE INTO food_manufacturer_fts_terms (term) VALUES (lower(new.manufacturer_desc));
    INSERT INTO food_manufacturer_fts_rec (termid, docid)
        SELECT termid, new.manufacturer_id FROM food_manufacturer_fts_terms WHERE term = lower(new.manufacturer_desc);
END;
