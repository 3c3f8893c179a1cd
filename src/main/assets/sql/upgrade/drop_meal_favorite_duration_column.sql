# meal_favorite once had a duration column: rebuild the table without it.
create table meal_favorite_new (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, username TEXT, status TEXT DEFAULT 'A', record_date TEXT, servings REAL, points BLOB, points_nocount BLOB);
insert into meal_favorite_new (id, item_id, username, status, record_date, servings, points, points_nocount)
    select id, item_id, username, status, record_date, servings, points, points_nocount from meal_favorite;
drop table meal_favorite;
alter table meal_favorite_new rename to meal_favorite;
