-- Foods, meals and recipes the user tracked on one day (yyyy-MM-dd), for WWDailyTracker.
-- In the simply-filling food system meals show their points without the filling foods.
select t.id as id, 1 as type,
       ltrim(coalesce(fm.manufacturer_desc || ' ', '') || coalesce(fi.brand_name || ' ', '') || coalesce(fi.wwi_food_item_name, fi.food_item_name)) as name,
       t.item_id as item_id, t.timeOfDay as time_of_day, ifnull(fi.has_image, 0) as has_image, t.servings as servings,
       fpd.portion_name as serving_size,
       exists (select 1 from food_item_favorite f where f.item_id = t.item_id and f.username = t.username and f.status = 'A') as favorite,
       ifnull(fi.is_express, 0) as express, fi.username as username, fi.obsolete_flag as obsolete,
       fi.satisfaction_indicator as satisfaction, ifnull(fp.is_set_points, 0) as is_set_points,
       t.record_date as record_date, t.portion_id as portion_id, t.points as points
  from food_item_tracked t
  left join food_item fi on fi.food_item_id = t.item_id
  left join food_manufacturer fm on fm.manufacturer_id = fi.manufacturer_id
  left join food_portion fp on fp.food_item_id = t.item_id and fp.portion_id = t.portion_id
  left join food_portion_def fpd on fpd.portion_type_id = fp.portion_type_id
 where t.username = {username} and t.record_date = {date} and t.status = 'A'
union all
select t.id, 2, m.meal_name, t.item_id, t.timeOfDay, ifnull(m.has_image, 0), t.servings, null,
       exists (select 1 from meal_favorite f where f.item_id = t.item_id and f.username = t.username and f.status = 'A'),
       case when t.item_id < 0 then 1 else 0 end, m.username, m.obsolete_flag, m.SATISFACTION_INDICATOR, 0,
       t.record_date, 0, case when cast({isSimplyFilling} as integer) = 1 then t.points_nocount else t.points end
  from meal_tracked t
  left join meal m on m.meal_id = t.item_id
 where t.username = {username} and t.record_date = {date} and t.status = 'A'
union all
select t.id, 3, r.recipe_name, t.item_id, t.timeOfDay, 0, t.servings, null,
       exists (select 1 from recipe_favorite f where f.item_id = t.item_id and f.username = t.username and f.status = 'A'),
       0, r.username, r.obsolete_flag, 0, 0, t.record_date, 0, t.points
  from recipe_tracked t
  left join recipe r on r.recipe_id = t.item_id
 where t.username = {username} and t.record_date = {date} and t.status = 'A'
 order by time_of_day, id
