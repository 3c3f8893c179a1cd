/*
 * Shows a list of reminders that a subclass supplies through getReminders, and lets subclasses
 * that override canEdit delete entries in an edit mode. onCreate installs a ReminderAdapter, sends
 * row taps to the details screen and, only when editing is allowed, turns a long press into edit
 * mode. The editMode flag is shared with the inner adapter: setEditMode redraws the rows and the
 * options menu, bindView shows or hides the delete controls, and isEnabled blocks row taps while
 * editing. Removing a row updates the adapter first, then the ReminderManager list, which is then
 * synced.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.belvarex.mobile.adapter.FillAdapter;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.Reminder;
import com.belvarex.mobile.nlnl.R;

public abstract class ReminderListActivity<T extends Reminder> extends WWListActivity
{
   /**
    * Read by the adapter's bindView and isEnabled, so change it only through setEditMode, which
    * also redraws the rows and the menu.
    */
   private boolean editMode = false;


   @Override protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.reminderlist);

      // The adapter is installed before anything calls getListAdapter, whose cast depends on this
      // being a ReminderAdapter.
      setListAdapter(new ReminderAdapter(this, getReminders()));
      getListView()
         .setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
               startDetailsActivity((Reminder) parent.getItemAtPosition(position));
            }
         });

      if (canEdit())
      {
         getListView()
            .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
               @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
               {
                  // Returning true consumes the long press, so the same touch does not also reach
                  // the item click listener and open details.
                  setEditMode(true);
                  return true;
               }
            });
      }

      int emptyResource = getEmptyView();
      // The default of 0 adds nothing; a positive layout id is inflated into the list's parent and
      // must hold a view with android.R.id.empty, which the list then shows while the adapter has
      // no rows.
      if (emptyResource > 0)
      {
         LayoutInflater.from(this).inflate(emptyResource, (ViewGroup) getListView().getParent());
         getListView().setEmptyView(findViewById(android.R.id.empty));
      }
   }


   @Override protected void onResume()
   {
      super.onResume();
      // The reminders are reloaded every time the screen comes back to the front, so changes made
      // elsewhere show up in the list.
      getListAdapter().replace(getReminders());
   }


   @Override public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.customreminderlist, menu);
      return super.onCreateOptionsMenu(menu);
   }


   @Override public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem edit = menu.findItem(R.id.menu_edit);
      // The edit item is hidden and disabled when editing is off or the list is empty; when the
      // last row is removed, onRemoveItem invalidates the menu so this runs again and hides it.
      edit.setEnabled(canEdit() && !getListAdapter().isEmpty());
      edit.setVisible(canEdit() && !getListAdapter().isEmpty());
      edit.setTitle(isEditMode() ? R.string.labelexiteditmode : R.string.labelentereditmode);

      return super.onPrepareOptionsMenu(menu);
   }


   @Override public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case R.id.menu_edit:
         {
            toggleEditMode();
         }
         break;
      }

      // After toggling, the result still comes from super rather than true.
      return super.onOptionsItemSelected(item);
   }


   @Override public void onBackPressed()
   {
      // In edit mode, back only leaves edit mode; a second press finishes the activity as usual.
      if (editMode)
      {
         toggleEditMode();
      }
      else
      {
         super.onBackPressed();
      }
   }


   @Override public ReminderAdapter getListAdapter()
   {
      return (ReminderAdapter) super.getListAdapter();
   }


   /**
    * Can this reminder list be edited?
    */
   protected boolean canEdit()
   {
      // Returns false by default, so no long-press listener is set and the edit menu item stays
      // hidden unless a subclass returns true.
      return false;
   }


   /**
    * A resource to populate the list view with if there are no items.
    */
   protected int getEmptyView()
   {
      return 0;
   }


   protected boolean isEditMode()
   {
      return editMode;
   }


   protected void onRemoveItem(T item)
   {
      // The row goes from the adapter first, and edit mode is dropped if that emptied the list;
      // then the item is removed from the ReminderManager list and synced.
      ReminderAdapter adapter = getListAdapter();
      adapter.remove(item);
      if (adapter.isEmpty())
      {
         setEditMode(false);
         supportInvalidateOptionsMenu();
      }

      ReminderManager.getReminders().remove(item);
      ReminderManager.syncReminders();
   }


   protected void setEditMode(boolean editMode)
   {
      this.editMode = editMode;
      // notifyDataSetChanged makes bindView run again for the visible rows, so the delete controls
      // follow the new mode; invalidating the menu updates the edit item's title.
      getListAdapter().notifyDataSetChanged();
      supportInvalidateOptionsMenu();
   }


   protected void startDetailsActivity(Reminder reminder)
   {
      startActivity(ReminderDetails.getIntent(this, reminder));
   }


   protected void toggleEditMode()
   {
      setEditMode(!editMode);
   }


   /**
    * Called in onCreate and again on every onResume.
    */
   protected abstract T[] getReminders();


   protected class ReminderAdapter extends FillAdapter<T>
   {
      public ReminderAdapter(Activity activity, T[] rows)
      {
         super(activity, rows);
      }


      @Override protected void bindView(final Context context, int position, final T item, View view)
      {
         // set necessary fields.
         view.findViewById(R.id.chevron).setVisibility(View.VISIBLE);
         setViewText(view, R.id.title, item.getTitle(context));
         setViewText(view, R.id.description, item.getDescription(context));
         setViewText(view, R.id.enabled, item.isEnabled() ? context.getString(R.string.enabled) : context.getString(R.string.disabled));

         // set up the slide out delete switch view.
         final View deleteButton = view.findViewById(R.id.delete_button);
         // Outside edit mode the delete button is always hidden; in edit mode it keeps the
         // visibility of the reused row, and the delete_x toggle below changes it.
         if (!editMode)
         {
            deleteButton.setVisibility(View.GONE);
         }

         deleteButton.setOnClickListener(
            new View.OnClickListener()
            {
               @Override public void onClick(View v)
               {
                  // Only the dialog's delete button removes the item; cancel just closes the
                  // dialog.
                  new AlertDialog.Builder(context).setMessage(R.string.areYouSureDelete).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                  {
                     @Override public void onClick(DialogInterface dialog, int which)
                     {
                        onRemoveItem(item);
                     }
                  }).show();
               }
            }
         );

         // The delete_x toggle is shown only in edit mode.
         setHidden(view, R.id.delete_x, !editMode);
         setClickListener(view, R.id.delete_x, new View.OnClickListener()
         {
            @Override public void onClick(View v)
            {
               // Flips the button: if it was visible it is hidden and deletebtnoff plays,
               // otherwise it is shown and deletebtnon plays.
               boolean deleteVisible = deleteButton.getVisibility() == View.VISIBLE;
               deleteButton.setVisibility(deleteVisible ? View.GONE : View.VISIBLE);
               Animation slide;
               if (deleteVisible)
               {
                  slide = AnimationUtils.loadAnimation(context, R.anim.deletebtnoff);
               }
               else
               {
                  slide = AnimationUtils.loadAnimation(context, R.anim.deletebtnon);
               }
               deleteButton.startAnimation(slide);
            }
         });
      }


      @Override public boolean isEnabled(int position)
      {
         // In edit mode no row is enabled, so tapping a row cannot open the details screen.
         return !editMode && super.isEnabled(position);
      }


      @Override protected int getViewResource()
      {
         return R.layout.reminder;
      }
   }
}
