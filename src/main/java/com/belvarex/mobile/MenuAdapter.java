/*
 * Feeds an expandable navigation menu. Top-level rows come from the menu list, and each row's
 * children come from the map keyed by that row's item. Each group and child view is inflated from
 * the layout of the item's MenuType and tagged with that type, so later calls can tell whether a
 * recycled view fits. Title rows get no click listener. Item rows show a rotating arrow when they
 * have children, or take the item's own listener when they have none, and show a badge read from
 * shared preferences. The children map may be null.
 */
package com.belvarex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.RotateBitmap;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Menu.MenuItem;
import com.belvarex.mobile.Menu.MenuType;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.StringUtil;

import java.util.HashMap;
import java.util.List;

public class MenuAdapter extends BaseExpandableListAdapter {

   private final Context                              context;
   private final List<MenuItem>                       menu;
   /**
    * Maps a group item to its child items. When the map is null, or a group has no entry, that
    * group reports zero children.
    */
   private final HashMap<MenuItem, List<MenuItem>>    children;

   public MenuAdapter(Context context, List<MenuItem> menu,
                      HashMap<MenuItem, List<MenuItem>> children) {
      this.context = context;
      this.menu = menu;
      this.children = children;
   }

   @Override
   public int getGroupCount() {
      return menu.size();
   }

   @Override
   public int getChildrenCount(int groupPos) {
      int count = 0;
      if (children != null) {
         // Children are looked up by the group item itself, so the map keys must be the same items
         // held in the menu list.
         List<MenuItem> groupChildren = children.get(getGroup(groupPos));
         if (groupChildren != null) count = groupChildren.size();
      }
      return count;
   }

   @Override
   public MenuItem getGroup(int groupPosition) {
      return menu.get(groupPosition);
   }

   @Override
   public MenuItem getChild(int groupPosition, int childPosition) {
      MenuItem item = null;
      if (children != null) {
         // Returns null instead of throwing when the map or the group's entry is missing.
         // getChildView and getChildType both check for that null.
         List<MenuItem> menu = children.get(getGroup(groupPosition));
         if (menu != null) item = menu.get(childPosition);
      }
      return item;
   }

   @Override
   public long getGroupId(int groupPos) {
      return groupPos;
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      return groupPosition * childPosition;
   }

   @Override
   public boolean hasStableIds() {
      // Ids are derived from positions, so they are reported as not stable.
      return false;
   }

   @Override
   public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      final MenuItem menuItem = getGroup(groupPosition);
      boolean hasChildren = false;

      // If we have children, we need to load the right layout (arrow or no arrow).
      if (children != null && children.containsKey(menuItem)) hasChildren = true;

      // A recycled view is reused only for a childless row whose tag equals this item's type. Rows
      // with children are always inflated fresh.
      if (convertView == null || (hasChildren || menuItem.type != convertView.getTag())) {
         // inflate correct layout.
         LayoutInflater inflater = LayoutInflater.from(context);
         convertView = inflater.inflate(menuItem.type.getLayoutId(), null);
         // The type tag lets the next call decide whether this view can be recycled for another
         // item.
         convertView.setTag(menuItem.type);
      }

      TextView textView = (TextView) convertView.findViewById(R.id.item);
      // The text is set from the string resource here and is overwritten below for the tracker
      // item.
      textView.setText(menuItem.stringResourceId);
      
      switch(menuItem.type) {
      case TITLE:
         // For titles we don't need a click listener.
         convertView.setOnClickListener(null);
         // This is a reference comparison. Only this title gets a 10 dp minimum height, converted
         // to pixels for the screen's density.
         if (menuItem == MenuItem.GENERAL_TITLE) {
            convertView.setMinimumHeight((int) UIUtil.convertDPToPixels(context, 10));
         }
         break;
      case ITEM:
         // If we have children, show an arrow and toggle its state depending on whether we are expanded or
         // collapsed.
         ImageView imageView = (ImageView) convertView.findViewById(R.id.arrow);
         if (hasChildren) {
            imageView.setVisibility(View.VISIBLE);
            // Expanded groups rotate the arrow drawable by -180 degrees. Collapsed groups show it
            // at 0.
            RotateBitmap image = new RotateBitmap(imageView.getDrawable(), isExpanded ? -180 : 0);
            imageView.setImageMatrix(image.getRotateMatrix());
         } else {
            // If no children, hide arrow and add associated listener to menu item.
            imageView.setVisibility(View.GONE);
            // The listener is attached only to childless rows. Rows with children never receive
            // one here.
            convertView.setOnClickListener(menuItem.listener);
         }

         // Every ITEM row refreshes its badge from the preference file named by the item.
         updateBadge((TextView)convertView.findViewById(R.id.badge), menuItem.badgePrefKey);

         if (menuItem == MenuItem.POINTSPLUS_TRACKER) {
            String name = null;
            // The member user's first name is preferred. The stored username is used when there is
            // no member user or the first name is empty.
            if (WWApplication.getMemberUser() != null) {
               name = WWApplication.getMemberUser().getFirstName();
            }
            if (StringUtil.isEmpty(name)) {
               name = WWApplication.getUserState().getUsername();
            }
            textView.setText(context.getString(R.string.nav_points_plus_tracker, name));
         }

         // This runs after the listener is set above, so this row stays non-clickable even when it
         // has no children.
         if (menuItem == MenuItem.GENERAL) {
            // Prevent taps on the row itself.
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
         }
         break;
      }

      return convertView;
   }

   @Override
   public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                            ViewGroup parent) {
      final MenuItem menuItem = getChild(groupPosition, childPosition);

      if (menuItem != null) {
         // Child rows have no children check, so a view is reused whenever its tag matches the
         // item's type.
         if (convertView == null || (menuItem.type != convertView.getTag())) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(menuItem.type.getLayoutId(), null);
            convertView.setTag(menuItem.type);
         }

         // Children never have arrows.
         convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
         // Each child row always takes its own item's listener.
         convertView.setOnClickListener(menuItem.listener);

         TextView textView = ((TextView) convertView.findViewById(R.id.item));
         textView.setText(menuItem.stringResourceId);
         Resources resources = context.getResources();
         // Indents the child text by the menu_padding_child dimension and leaves the other sides
         // at zero.
         textView.setPadding(
               resources.getDimensionPixelSize(R.dimen.menu_padding_child),
               0, 0, 0
         );
      }

      return convertView;
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }

   @Override
   public int getGroupType(int groupPosition) {
      // The ordinal serves as the view type. It stays below getGroupTypeCount, because that count
      // is the number of MenuType values.
      return getGroup(groupPosition).type.ordinal();
   }

   @Override
   public int getChildType(int groupPosition, int childPosition) {
      MenuItem item = getChild(groupPosition, childPosition);
      // A missing child reports type 0.
      return (item != null) ? item.type.ordinal() : 0;
   }

   @Override
   public int getGroupTypeCount() {
      return MenuType.values().length;
   }

   @Override
   public int getChildTypeCount() {
      return MenuType.values().length;
   }

   /**
    * Reads the "badge_preference" string from the private preference file named prefsName. A value
    * such as "blue,3" shows a blue badge with the text 3, and any other non-empty value uses the
    * default badge background. Everything after the first comma is rendered as HTML. With no
    * comma, indexOf gives -1, so the whole string is shown.
    */
   private static void updateBadge(TextView badge, String prefsName) {
      SharedPreferences prefs = badge.getContext().getSharedPreferences(
            prefsName,
            Context.MODE_PRIVATE
      );
      String badgePref = prefs.getString("badge_preference", "");

      if (!StringUtil.isEmpty(badgePref)) {
         badge.setVisibility(View.VISIBLE);
         int background = (badgePref.startsWith("blue")) ? R.drawable.bluebadge : R.drawable.badge_back;
         badge.setText(Html.fromHtml(badgePref.substring(badgePref.indexOf(",") + 1)));
         badge.setBackgroundResource(background);
      } else {
         // An empty or missing preference clears the text and background and removes the badge
         // from the layout.
         badge.setText("");
         badge.setBackgroundResource(0);
         badge.setVisibility(View.GONE);
      }
   }

}
