-- Of the ids of the stored meal photos (formatted in with String.format), those whose meal is
-- obsolete: member meals, and quick-added meals stored as express foods.
select meal_id from meal where meal_id in (%1$s) and obsolete_flag = 'Y'
union
select food_item_id from food_item where food_item_id in (%1$s) and obsolete_flag = 'Y'
