-- Active favorite foods of the user whose name is like the constraint, for WWFindFavorites.
select f.id as _id, f.item_id as item_id,
       ltrim(coalesce(fm.manufacturer_desc || ' ', '') || coalesce(fi.brand_name || ' ', '') || coalesce(fi.wwi_food_item_name, fi.food_item_name)) as name,
       f.points as points, case when fi.username is null or fi.is_express = 1 then 0 else 1 end as is_member,
       fi.satisfaction_indicator as satisfaction_indicator, ifnull(fi.has_image, 0) as has_image,
       f.servings as servings, fpd.portion_name as portion_name
  from food_item_favorite f
  join food_item fi on fi.food_item_id = f.item_id
  left join food_manufacturer fm on fm.manufacturer_id = fi.manufacturer_id
  left join food_portion fp on fp.food_item_id = f.item_id and fp.portion_id = f.portion_id
  left join food_portion_def fpd on fpd.portion_type_id = fp.portion_type_id
 where f.username = {username} and f.status = 'A'
   and ltrim(coalesce(fm.manufacturer_desc || ' ', '') || coalesce(fi.brand_name || ' ', '') || coalesce(fi.wwi_food_item_name, fi.food_item_name)) like {constraint}
 order by name collate nocase
