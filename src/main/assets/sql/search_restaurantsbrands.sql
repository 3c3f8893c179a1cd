-- The search fills in the braced names as text before the query runs: the user name (escaped),
-- the search clauses that select matching ids, the companion column, the filling filter, the
-- meal points column choice and a user filter for foods.
-- Restaurant and brand foods matching the search (SearchFragment, tab Restaurants and Brands).
select * from (
select fi.food_item_id as _id,
       ltrim(coalesce(fm.manufacturer_desc || ' ', '') || coalesce(fi.brand_name || ' ', '') || coalesce(fi.wwi_food_item_name, fi.food_item_name)) as displayValue,
       1 as type, case when f.id is null then fi.pv2_point_off else f.points end as points,
       fi.satisfaction_indicator as satisfaction, fi.has_image as has_image,
       case when fi.username is not null and fi.is_express = 0 then 1 else 0 end as member_item,
       case when f.id is null then 0 else 1 end as favorite,
       exists (select 1 from food_item_recent r where r.item_id = fi.food_item_id and r.status = 'A' and r.username = '{username}') as recent_add,
       fp.portion_id as portionId, case when f.id is null then fp.portion_size else cast(f.servings as text) end as portionSize,
       fpd.portion_name as portionName, fp.weight_type as weigthType, fp.weight as portionWeight,
       fp.show_portion_weight as show_portion_weight, ps.preparation_style_name as prep_style, {companionId} as companion_id
  from food_item fi
  left join food_manufacturer fm on fm.manufacturer_id = fi.manufacturer_id
  left join food_item_favorite f on f.id = (select max(x.id) from food_item_favorite x
                                              where x.item_id = fi.food_item_id and x.status = 'A' and x.username = '{username}')
  left join food_portion fp on fp.food_item_id = fi.food_item_id
        and (case when f.id is null then fp.default_portion_flag = 'Y' else fp.portion_id = f.portion_id end)
  left join food_portion_def fpd on fpd.portion_type_id = fp.portion_type_id
  left join preparation_style ps on ps.preparation_style_id = fp.preparation_style_id
 where fi.food_item_id in ({foodFtsClause}) and fi.obsolete_flag <> 'Y' {usernameClause} and fi.manufacturer_id > 0
) where 1 = 1 {simplyFillingClause}
order by displayValue collate nocase
