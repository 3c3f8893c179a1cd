-- Meals of the user (the one bound parameter) that have a photo, for WWFindPhotoMeal: member
-- meals, and quick-added meals, which are stored as express foods with negative ids.
with u (name) as (select ?)
select m.meal_id as rowId, m.meal_name as name, m.PV2_POINT_VALUE as points, m.nocount_points as points_nocount,
       exists (select 1 from meal_favorite f where f.item_id = m.meal_id and f.username = u.name and f.status = 'A') as favorite,
       m.SATISFACTION_INDICATOR as satisfaction
  from meal m, u
 where m.has_image = 1 and m.username = u.name and m.obsolete_flag <> 'Y'
union all
select fi.food_item_id, fi.food_item_name, fi.pv2_point_off, fi.pv2_point_off,
       exists (select 1 from food_item_favorite f where f.item_id = fi.food_item_id and f.username = u.name and f.status = 'A'),
       fi.satisfaction_indicator
  from food_item fi, u
 where fi.has_image = 1 and fi.food_item_id < 0 and fi.username = u.name and fi.obsolete_flag <> 'Y'
 order by name collate nocase
