# A member's meal is filling (1000) when it has foods, every food is filling and it has no recipe.
update meal set SATISFACTION_INDICATOR =
    case when exists (select 1 from meal_item mi where mi.meal_id = meal.meal_id and mi.food_item_id > 0)
          and not exists (select 1 from meal_item mi left join food_item fi on fi.food_item_id = mi.food_item_id
                          where mi.meal_id = meal.meal_id and mi.food_item_id > 0 and ifnull(fi.satisfaction_indicator, 0) <> 1000)
          and not exists (select 1 from meal_item mi where mi.meal_id = meal.meal_id and ifnull(mi.recipe_id, 0) > 0)
         then 1000 else 0 end
    where username is not null;
