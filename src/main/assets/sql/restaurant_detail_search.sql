-- Foods of one restaurant that match the search, for WWRestaurantSearchResults. Formatted with
-- String.format: 1 the companion column or 0, 2 and 3 the escaped username, 4 the filling
-- filter, 5 the food search clause, 6 the manufacturer search clause, 7 the quoted restaurant.
select fi.food_item_id as _id,
       ltrim(coalesce(fi.brand_name || ' ', '') || coalesce(fi.wwi_food_item_name, fi.food_item_name)) as displayValue,
       1 as type, case when f.id is null then fi.pv2_point_off else f.points end as points,
       fi.satisfaction_indicator as satisfaction, fi.has_image as has_image, 0 as member_item,
       case when f.id is null then 0 else 1 end as favorite,
       exists (select 1 from food_item_recent r where r.item_id = fi.food_item_id and r.status = 'A' and r.username = '%3$s') as recent_add,
       fp.portion_id as portionId, case when f.id is null then fp.portion_size else cast(f.servings as text) end as portionSize,
       fpd.portion_name as portionName, fp.weight_type as weigthType, fp.weight as portionWeight,
       fp.show_portion_weight as show_portion_weight, ps.preparation_style_name as prep_style, %1$s as companion_id
  from food_item fi
  join food_manufacturer fm on fm.manufacturer_id = fi.manufacturer_id
  left join food_item_favorite f on f.id = (select max(x.id) from food_item_favorite x
                                              where x.item_id = fi.food_item_id and x.status = 'A' and x.username = '%2$s')
  left join food_portion fp on fp.food_item_id = fi.food_item_id
        and (case when f.id is null then fp.default_portion_flag = 'Y' else fp.portion_id = f.portion_id end)
  left join food_portion_def fpd on fpd.portion_type_id = fp.portion_type_id
  left join preparation_style ps on ps.preparation_style_id = fp.preparation_style_id
 where fm.manufacturer_desc = %7$s and fi.obsolete_flag <> 'Y' %4$s
   and (fi.food_item_id in (%5$s) or fi.manufacturer_id in (%6$s))
 order by displayValue collate nocase
