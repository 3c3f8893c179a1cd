# Runs after a full load of the user's favorites ({username}): the rows of the previous load
# are dropped, and of two rows for the same item the older goes.
delete from food_item_favorite where username = {username}
    and id <= ifnull((select last_id from sync_mark where tbl = 'food_item_favorite' and username = {username} and record_date = ''), 0);
delete from meal_favorite where username = {username}
    and id <= ifnull((select last_id from sync_mark where tbl = 'meal_favorite' and username = {username} and record_date = ''), 0);
delete from recipe_favorite where username = {username}
    and id <= ifnull((select last_id from sync_mark where tbl = 'recipe_favorite' and username = {username} and record_date = ''), 0);
delete from exercise_favorite where username = {username}
    and id <= ifnull((select last_id from sync_mark where tbl = 'exercise_favorite' and username = {username} and record_date = ''), 0);
delete from food_item_favorite where username = {username} and exists (select 1 from food_item_favorite n
    where n.username = food_item_favorite.username and n.item_id = food_item_favorite.item_id and n.portion_id = food_item_favorite.portion_id and n.id > food_item_favorite.id);
delete from meal_favorite where username = {username} and exists (select 1 from meal_favorite n where n.username = meal_favorite.username and n.item_id = meal_favorite.item_id and n.id > meal_favorite.id);
delete from recipe_favorite where username = {username} and exists (select 1 from recipe_favorite n where n.username = recipe_favorite.username and n.item_id = recipe_favorite.item_id and n.id > recipe_favorite.id);
delete from exercise_favorite where username = {username} and exists (select 1 from exercise_favorite n where n.username = exercise_favorite.username and n.item_id = exercise_favorite.item_id and n.id > exercise_favorite.id);
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'food_item_favorite', {username}, '', ifnull(max(id), 0) from food_item_favorite;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'meal_favorite', {username}, '', ifnull(max(id), 0) from meal_favorite;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'recipe_favorite', {username}, '', ifnull(max(id), 0) from recipe_favorite;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'exercise_favorite', {username}, '', ifnull(max(id), 0) from exercise_favorite;
