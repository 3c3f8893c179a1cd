-- The search fills in the braced names as text before the query runs: the user name (escaped)
-- and the search clause that selects matching ids.
-- Activities matching the search (SearchFragment, tab Activities); their points are computed
-- from the intensity, so no points column.
select e.exer_id as _id, e.exer_name as displayValue, 4 as type, e.intensity_id as intensity,
       case when e.username is null then 0 else 1 end as member_item,
       exists (select 1 from exercise_favorite x where x.item_id = e.exer_id and x.status = 'A' and x.username = '{username}') as favorite,
       exists (select 1 from exercise_recent r where r.item_id = e.exer_id and r.status = 'A' and r.username = '{username}') as recent_add
  from exercise e
 where e.exer_id in ({activitiesFtsClause}) and e.obsolete_flag <> 'Y' and (e.username is null or e.username = '{username}')
 order by displayValue collate nocase
