# Databases from before the status column: every per-user record becomes active.
alter table food_item_favorite add column status TEXT DEFAULT 'A';
alter table food_item_recent add column status TEXT DEFAULT 'A';
alter table food_item_tracked add column status TEXT DEFAULT 'A';
alter table meal_favorite add column status TEXT DEFAULT 'A';
alter table meal_recent add column status TEXT DEFAULT 'A';
alter table meal_tracked add column status TEXT DEFAULT 'A';
alter table recipe_favorite add column status TEXT DEFAULT 'A';
alter table recipe_recent add column status TEXT DEFAULT 'A';
alter table recipe_tracked add column status TEXT DEFAULT 'A';
alter table exercise_favorite add column status TEXT DEFAULT 'A';
alter table exercise_recent add column status TEXT DEFAULT 'A';
alter table exercise_tracked add column status TEXT DEFAULT 'A';
