-- Branded and restaurant foods of one food category, for BrandedListActivity. Formatted with
-- String.format: 1 the escaped username, 2 the category (its name or its id).
select fi.food_item_id as _id, fi.satisfaction_indicator,
       case when f.item_id is not null then f.points else fi.pv2_point_off end as points,
       ltrim(coalesce(fm.manufacturer_desc || ' ', '') || coalesce(fi.brand_name || ' ', '') || coalesce(fi.wwi_food_item_name, fi.food_item_name)) as label,
       case when f.item_id is not null then 1 else 0 end as favorite
  from food_item fi
  join food_manufacturer fm on fi.manufacturer_id = fm.manufacturer_id
  left join food_item_favorite f on f.id = (select max(x.id) from food_item_favorite x
                                              where x.item_id = fi.food_item_id and x.status = 'A' and x.username = '%1$s')
 where fi.manufacturer_id > 0 and fi.obsolete_flag <> 'Y'
   and fi.food_item_id in (select fc.food_item_id from food_item_category fc
                             join content_category cc on cc.content_category_id = fc.content_category_id
                            where cc.content_category_name = '%2$s' or cast(cc.content_category_id as text) = '%2$s')
 order by label collate nocase
