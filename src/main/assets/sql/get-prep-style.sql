-- Preparation style of one portion; parameters: food id, portion id.
select ps.preparation_style_name as preparation_style_name
  from food_portion fp
  join preparation_style ps on ps.preparation_style_id = fp.preparation_style_id
 where fp.food_item_id = ? and fp.portion_id = ?
