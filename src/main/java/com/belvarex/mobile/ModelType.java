/*
 * Pairs each model kind with an integer value and converts both ways. from matches a name
 * regardless of case and returns null when nothing matches. getEnum finds a type by its value, and
 * value reads it back.
 */
package com.belvarex.mobile;

import com.dratanex.util.CollectionUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum ModelType
{   
   OTHER(0),
	FOOD(1),
	MEAL(2),
	RECIPE(3),
	ACTIVITY(4),
	/**
	 * RESTAURANT is the only kind with a negative value.
	 */
	RESTAURANT(-1)
	;
   
   private final int mask;
   
   ModelType(int value)
   {
      mask = value;
   }
   
   /**
    * Case-insensitive lookup by name.
    * @param s the name to look up
    * @return the matching type, or null if none matches
    */
   public static ModelType from(String s)
   {
      ModelType type = null;
      if (s != null)
      {
         // Locale.ROOT keeps the uppercase mapping independent of the device language, so "food"
         // becomes "FOOD" and matches FOOD.
         String tUpper = s.toUpperCase(Locale.ROOT);
         ModelType[] types = ModelType.values();
         for(ModelType t : types)
         {
            if(tUpper.equals(t.name()))
            {
               type = t;
               break;
            }
         }
      }
      return type;
   }
   
   public static ModelType getEnum(final int mask)
   {
      ModelType type = null;
      List<ModelType> list = Arrays.asList(ModelType.values());
      // Passes CollectionUtil.filterFirst a predicate that compares each type's value with the
      // requested one; for example, 3 selects RECIPE.
      type = CollectionUtil.filterFirst(list, new CollectionUtil.Predicate<ModelType>()
      {
         @Override
         public boolean apply(ModelType item)
         {
            return item.mask == mask;
         }
      });
      return type;
   }
   
   public int value()
   {
      return mask;
   }

}
