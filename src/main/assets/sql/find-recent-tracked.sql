-- Items the user added recently, newest day first, for WWFindRecentlyAdded. first_item_id is
-- the key (item id, serving, serving size) of the first row of each day, which gets the day header.
-- Activities only when ingredientActivity is 1; in the simply-filling food system meals show their
-- points without the filling foods.
with recent as (
    select r.id as _id, r.item_id as item_id, 1 as type,
           ltrim(coalesce(fm.manufacturer_desc || ' ', '') || coalesce(fi.brand_name || ' ', '') || coalesce(fi.wwi_food_item_name, fi.food_item_name)) as name,
           fi.satisfaction_indicator as satisfaction_indicator, r.points as points, r.record_date as record_date,
           fi.username as username, cast(r.servings as text) as serving, fpd.portion_name as serving_size, ifnull(fi.has_image, 0) as image,
           exists (select 1 from food_item_favorite f where f.item_id = r.item_id and f.username = r.username and f.status = 'A') as favorite
      from food_item_recent r
      left join food_item fi on fi.food_item_id = r.item_id
      left join food_manufacturer fm on fm.manufacturer_id = fi.manufacturer_id
      left join food_portion fp on fp.food_item_id = r.item_id and fp.portion_id = r.portion_id
      left join food_portion_def fpd on fpd.portion_type_id = fp.portion_type_id
     where r.username = {username} and r.status = 'A'
    union all
    select r.id, r.item_id, 2, m.meal_name, m.SATISFACTION_INDICATOR,
           case when cast({isSimplyFilling} as integer) = 1 then r.points_nocount else r.points end,
           r.record_date, m.username, cast(r.servings as text), null, ifnull(m.has_image, 0),
           exists (select 1 from meal_favorite f where f.item_id = r.item_id and f.username = r.username and f.status = 'A')
      from meal_recent r
      left join meal m on m.meal_id = r.item_id
     where r.username = {username} and r.status = 'A'
    union all
    select r.id, r.item_id, 3, rc.recipe_name, 0, r.points, r.record_date, rc.username, cast(r.servings as text), null, 0,
           exists (select 1 from recipe_favorite f where f.item_id = r.item_id and f.username = r.username and f.status = 'A')
      from recipe_recent r
      left join recipe rc on rc.recipe_id = r.item_id
     where r.username = {username} and r.status = 'A'
    union all
    select r.id, r.item_id, 4, e.exer_name, 0, r.points, r.record_date, e.username, cast(r.duration as text), null, 0,
           exists (select 1 from exercise_favorite f where f.item_id = r.item_id and f.username = r.username and f.status = 'A')
      from exercise_recent r
      left join exercise e on e.exer_id = r.item_id
     where r.username = {username} and r.status = 'A' and cast({ingredientActivity} as integer) = 1
)
select recent.*,
       (select f.item_id || f.serving || ifnull(f.serving_size, '') from recent f
         where f.record_date = recent.record_date order by f.name collate nocase, f._id limit 1) as first_item_id
  from recent
 order by record_date desc, name collate nocase, _id
