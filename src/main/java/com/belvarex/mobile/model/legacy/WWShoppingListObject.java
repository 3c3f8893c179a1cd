/*
 * Keeps one shared shopping list of CartItem entries and saves it to, and loads it from, a
 * per-user file in app-private storage using Java serialization. getInstance lazily creates the
 * shared instance, and load replaces it with whatever it reads back. Recipe items are added
 * through addCartItem, which skips duplicates. Headed groups are built with addExtraItem, which
 * places each entry directly after its header row, and findHeader locates that row.
 * removeHeaderIfEmpty and clear change the list afterwards, and clear writes the result back to
 * the file at once.
 */
package com.belvarex.mobile.model.legacy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belvarex.mobile.Globals;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.util.LegacyInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WWShoppingListObject implements Serializable {


	public List<CartItem> getItems() {
		return items;
	}


	public WWShoppingListObject() {
	}
	public static void init() {
		    instance = new WWShoppingListObject();
	}
	
	/**
	 * Creates an empty list the first time it is called; after load runs, it returns the object
	 * read from the file instead.
	 */
	public static WWShoppingListObject getInstance() {
		if (instance == null) {
			init();
		}
		return instance;

	}
    private static WWShoppingListObject instance; // load from file
	private List<CartItem> items = new ArrayList<CartItem>();
	
	/**
	 * An entry is an item row when header is null and a header row when header is set; recipeId
	 * groups the entries of one recipe.
	 */
	public  class CartItem implements Serializable {
		/**
		 * The value the class had before equals and hashCode were added, so lists saved
		 * earlier still load.
		 */
		private static final long serialVersionUID = -7575633191609412630L;
		private String name  = null;
		private String header = null;
		private boolean checked = false;
		private Long recipeId= -999999L;

		public CartItem(String _name, boolean _check, Long _recipeId)
		{
			name = _name;
			checked = _check;
			recipeId = _recipeId;
		}
		public String getName() {
			return name;
		}

		public boolean isChecked() {
			return checked;
		}
		
		public void setChecked(boolean val) {
			checked = val;
		}

		public Long getRecipeId() {
			return recipeId;
		}
		public void setHeader(String header){
			this.header = header;
		}

		public String getHeader(){
			return header;
		}

		/**
		 * Items with the same name, header, recipe id and check mark are equal, so addCartItem
		 * finds one that is already in the list.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CartItem)) {
				return false;
			}
			CartItem other = (CartItem) o;
			return TextUtils.equals(name, other.name) && TextUtils.equals(header, other.header)
					&& checked == other.checked
					&& (recipeId == null ? other.recipeId == null : recipeId.equals(other.recipeId));
		}

		/**
		 * Hashes on the name alone; this stays consistent with equals because equal items always
		 * have equal names.
		 */
		@Override
		public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}
	}

	/**
	 * Returns null when an equal item is already present. Since equality includes the check mark,
	 * the same name with a different check state is added as a second entry.
	 */
	public CartItem addCartItem(String name, boolean checked, Long recipeId) {
		String scrubbedName = Globals.scrubHtmlTags(name);
		CartItem ci = new CartItem(scrubbedName, checked, recipeId);
		if (!items.contains(ci)) {
			items.add(ci);
		} else {
			ci = null;
		}
		return ci;
	}
	
	/**
	 * Uses the per-user file if it exists. Otherwise it clears the current items and falls back to
	 * the shared "slist.dat". If that file is missing too, the FileNotFoundException is swallowed
	 * and the list stays empty.
	 */
	public static void load(Context applicationContext) {

		try {
			String filename = WWApplication.getUserState().getUsername()
					+ "_slist.dat";

			FileInputStream fis;
			if (applicationContext.getFileStreamPath(filename).exists()) {
				fis = applicationContext.openFileInput(filename);
			} else {
				instance.items.clear();
				fis = applicationContext.openFileInput("slist.dat");
			}

            List<Class<?>> subclasses = new ArrayList<Class<?>>();
            subclasses.add(CartItem.class);

            ObjectInputStream ois = null;
            try {
            ois = new LegacyInputStream(fis, applicationContext.getApplicationContext().getPackageName() + ".classes.WWShoppingListObject", WWShoppingListObject.class, subclasses);
            instance = (WWShoppingListObject) ois.readObject();
            } finally {
				// If the LegacyInputStream constructor fails, ois is still null, so the raw file
				// stream is closed directly to release the handle.
				if (ois != null) {
					ois.close();
				} else {
					fis.close();
				}
            }
			

		} catch (FileNotFoundException ex) { // just in case
		} catch (Exception ex) { // just in case
			Log.e("WWShoppingListObject", "save shopping list", ex);
			// Any read or cast failure resets the list to a new, empty instance.
			init();
		}

	}

	public void save(Context applicationContext) {
		try {
			String filename = WWApplication.getUserState().getUsername()
					+ "_slist.dat";
			
			// A shared "slist.dat" found here is renamed to the per-user name first, so it is then
			// overwritten and load no longer falls back to it.
			File file = applicationContext.getFileStreamPath("slist.dat");
			if (file.exists()) {
				file.renameTo(applicationContext.getFileStreamPath(filename));
			}
			FileOutputStream fos;
			fos = applicationContext.openFileOutput(filename,
					Context.MODE_PRIVATE);
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(this);
			} finally {
				// Closing fos ends the write; an exception anywhere is only logged, so callers
				// cannot tell that saving failed.
				fos.close();
			}
		} catch (Exception ex) { // just in case
			Log.e("WWShoppingListObject", "save shopping list", ex);
		}

	}

	public void clear(Context applicationContext) {
		items.clear();
		save(applicationContext);
	}
	
	
	/**
	 * Scans every entry with this recipe id. If any of them is an item row, it returns true and
	 * removes nothing. Otherwise it removes the last matching header row and returns false. For
	 * example, with entries [header A(5), milk(7)] and recipeId 5, index 0 is deleted.
	 */
	public boolean removeHeaderIfEmpty(long recipeId) {
		boolean flag = false;
		int toDel = -1;
		
		// removes header if no more related items
		try {
			for (int i =0; i < items.size(); i++) {
				if (items.get(i).getRecipeId().equals(recipeId)) {
					
					if (items.get(i).getHeader() == null) {
						flag = true;
						break;
					} else {
						toDel = i;
						
					}
				}
			}
			if (!flag) {
				
				items.remove(toDel);
				
			}

			
		} catch (Exception ex) { // just in case
			Log.e("WWShoppingListObject", "sanityCheck", ex);
			
		}
		return flag;

	}

	/**
	 * Returns the index of the first header row whose header equals the argument, or null when
	 * there is none; item rows are skipped because their header is null.
	 */
	public Integer findHeader(String header) {
		Integer pos = null;
		
		for (int i =0; i < items.size(); i++) {
			if ((items.get(i).getHeader() != null)
				&& (items.get(i).getHeader().equals(header))) {
				pos = i;
				break;
			} 
		}
		return pos;

	}

	/**
	 * When the header exists at index 2, the new item goes to index 3, and later rows shift down
	 * by one. When it does not exist, a header row is appended first, and pos becomes the last
	 * index.
	 */
	public CartItem addExtraItem(String header, String item)
	{
		Integer pos = findHeader(header);
		CartItem ci;
		if (pos == null) // insert header at end
		{
			ci = new CartItem(header, false, Long.valueOf(-999999));
			ci.setHeader(header);
			if (!items.contains(ci)) {
				items.add(ci);
			} 
			pos = items.size()-1;
			
		}
		ci = new CartItem(item, false, Long.valueOf(-999999));
		items.add(pos+1, ci);
		
		
		return null;
	}


}
