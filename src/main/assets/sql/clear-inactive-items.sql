# Drops the per-user records marked inactive ('I').
delete from food_item_favorite where status = 'I';
delete from food_item_recent where status = 'I';
delete from food_item_tracked where status = 'I';
delete from meal_favorite where status = 'I';
delete from meal_recent where status = 'I';
delete from meal_tracked where status = 'I';
delete from meal_item_tracked where meal_id not in (select id from meal_tracked);
delete from recipe_favorite where status = 'I';
delete from recipe_recent where status = 'I';
delete from recipe_tracked where status = 'I';
delete from exercise_favorite where status = 'I';
delete from exercise_recent where status = 'I';
delete from exercise_tracked where status = 'I';
