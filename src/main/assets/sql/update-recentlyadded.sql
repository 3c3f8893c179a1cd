# Runs after a full load of the user's recently added items ({username}): the rows of the
# previous load are dropped.
delete from food_item_recent where username = {username}
    and id <= ifnull((select last_id from sync_mark where tbl = 'food_item_recent' and username = {username} and record_date = ''), 0);
delete from meal_recent where username = {username}
    and id <= ifnull((select last_id from sync_mark where tbl = 'meal_recent' and username = {username} and record_date = ''), 0);
delete from recipe_recent where username = {username}
    and id <= ifnull((select last_id from sync_mark where tbl = 'recipe_recent' and username = {username} and record_date = ''), 0);
delete from exercise_recent where username = {username}
    and id <= ifnull((select last_id from sync_mark where tbl = 'exercise_recent' and username = {username} and record_date = ''), 0);
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'food_item_recent', {username}, '', ifnull(max(id), 0) from food_item_recent;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'meal_recent', {username}, '', ifnull(max(id), 0) from meal_recent;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'recipe_recent', {username}, '', ifnull(max(id), 0) from recipe_recent;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'exercise_recent', {username}, '', ifnull(max(id), 0) from exercise_recent;
