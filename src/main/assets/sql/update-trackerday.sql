# Runs after the tracker day {date} of {username} was loaded from the server: the rows that an
# earlier load of that day wrote are dropped.
delete from food_item_tracked where username = {username} and record_date = {date}
    and id <= ifnull((select last_id from sync_mark where tbl = 'food_item_tracked' and username = {username} and record_date = {date}), 0);
delete from meal_tracked where username = {username} and record_date = {date}
    and id <= ifnull((select last_id from sync_mark where tbl = 'meal_tracked' and username = {username} and record_date = {date}), 0);
delete from recipe_tracked where username = {username} and record_date = {date}
    and id <= ifnull((select last_id from sync_mark where tbl = 'recipe_tracked' and username = {username} and record_date = {date}), 0);
delete from exercise_tracked where username = {username} and record_date = {date}
    and id <= ifnull((select last_id from sync_mark where tbl = 'exercise_tracked' and username = {username} and record_date = {date}), 0);
delete from meal_item_tracked where username = {username} and meal_id not in (select id from meal_tracked);
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'food_item_tracked', {username}, {date}, ifnull(max(id), 0) from food_item_tracked;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'meal_tracked', {username}, {date}, ifnull(max(id), 0) from meal_tracked;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'recipe_tracked', {username}, {date}, ifnull(max(id), 0) from recipe_tracked;
insert or replace into sync_mark (tbl, username, record_date, last_id) select 'exercise_tracked', {username}, {date}, ifnull(max(id), 0) from exercise_tracked;
