-- Foods the user (the one bound parameter) scanned by barcode, newest first, for
-- WWFindRecentlyScannedFoods. A favorite's serving and points win over the default portion's.
select u.food_id as _id,
       ltrim(coalesce(fm.manufacturer_desc || ' ', '') || coalesce(fi.brand_name || ' ', '') || coalesce(fi.wwi_food_item_name, fi.food_item_name)) as name,
       case when u.member_food = 1 or (fi.username is not null and fi.is_express = 0) then 1 else 0 end as member_food,
       fi.satisfaction_indicator as satisfaction, case when f.id is null then 0 else 1 end as favorite, u.image_url as image_url,
       case when f.id is null then fp.portion_size else cast(f.servings as text) end as portion_size, fpd.portion_name as portion_name,
       case when f.id is null then fi.pv2_point_off else f.points end as points, u.upc as upc
  from food_upc u
  join food_item fi on fi.food_item_id = u.food_id
  left join food_manufacturer fm on fm.manufacturer_id = fi.manufacturer_id
  left join food_item_favorite f on f.id = (select max(id) from food_item_favorite x
                                              where x.item_id = u.food_id and x.username = u.username and x.status = 'A')
  left join food_portion fp on fp.food_item_id = u.food_id
        and (case when f.id is null then fp.default_portion_flag = 'Y' else fp.portion_id = f.portion_id end)
  left join food_portion_def fpd on fpd.portion_type_id = fp.portion_type_id
 where u.username = ?
 order by u.lastupdated desc, name collate nocase
