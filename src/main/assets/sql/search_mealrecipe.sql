-- The search fills in the braced names as text before the query runs: the user name (escaped),
-- the search clauses that select matching ids, the companion column, the filling filter, the
-- meal points column choice and a user filter for foods.
-- Meals and recipes matching the search (SearchFragment, tab Meals and Recipes).
select * from (
select m.meal_id as _id, m.meal_name as displayValue, 2 as type, case when {mealPointSelect} = 1 then m.nocount_points else m.PV2_POINT_VALUE end as points,
       m.SATISFACTION_INDICATOR as satisfaction, m.has_image as has_image,
       case when m.username is null then 0 else 1 end as member_item,
       exists (select 1 from meal_favorite x where x.item_id = m.meal_id and x.status = 'A' and x.username = '{username}') as favorite,
       exists (select 1 from meal_recent r where r.item_id = m.meal_id and r.status = 'A' and r.username = '{username}') as recent_add,
       0 as portionId, '1' as portionSize, null as portionName, null as weigthType, 0 as portionWeight,
       0 as show_portion_weight, null as prep_style, 0 as companion_id
  from meal m
 where m.meal_id in ({mealFtsClause}) and m.obsolete_flag <> 'Y' and (m.username is null or m.username = '{username}')
union all
select rc.recipe_id, rc.recipe_name, 3, rc.POINT_PER_SERVING_PV2, 0, 0, case when rc.username is null then 0 else 1 end,
       exists (select 1 from recipe_favorite x where x.item_id = rc.recipe_id and x.status = 'A' and x.username = '{username}'),
       exists (select 1 from recipe_recent r where r.item_id = rc.recipe_id and r.status = 'A' and r.username = '{username}'),
       0, '1', null, null, 0, 0, null, 0
  from recipe rc
 where rc.recipe_id in ({recipeFtsClause}) and rc.obsolete_flag <> 'Y' and (rc.username is null or rc.username = '{username}')
) where 1 = 1 {simplyFillingClause}
order by type, displayValue collate nocase
