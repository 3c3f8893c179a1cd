/*
 * Shows the shared, persisted shopping list in a list view and lets the user tick, delete, add,
 * clear and email items. onCreate loads the WWShoppingListObject singleton and posts a deferred
 * changeMode, which rebuilds the adapter in the list modes or shows the add form in ADD. The
 * adapter's click listeners toggle an item's checked state and save it on a background thread.
 * Long press deletes an item after confirmation. BACK steps out of the current mode, and the
 * options menu depends on both the mode and whether any items exist.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.ui.EnterKeyListener;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.legacy.WWShoppingListObject;
import com.belvarex.mobile.model.legacy.WWShoppingListObject.CartItem;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WWShoppingList extends WWAdMarvelListActivity {

	/**
	 * Tag used for every Log.e call in this activity.
	 */
	private static String COMPONENT = "WWShoppingList";

	/**
	 * The current mode decides which layout changeMode shows, whether checkboxes are visible, and
	 * whether row taps toggle items.
	 */
	private enum EditMode { VIEW, EDIT, EDIT_DELETE, ADD };

	/**
	 * Set in onCreate only for an exact 320x480 screen in either orientation.
	 */
	boolean HVGA = false;

	/**
	 * Set in onCreate when the shorter screen side is at least 600 pixels.
	 */
	boolean TABLET = false;

	boolean PORTRAIT = true;

	private EditMode mode;

	private RelativeLayout noHitsLayout;

	private RelativeLayout addLayout;

	/**
	 * Taken from the shared list object in changeMode; the adapter wraps this same reference, and
	 * deletions remove from it before save is called.
	 */
	private List<CartItem> items;

	/**
	 * Cleared on every mode change.
	 */
	private final Set<CartItem> deleteSet = new HashSet<CartItem>();

	/**
	 * Built in changeMode only when the list has items; it is passed to both buttons of the clear
	 * confirmation dialog.
	 */
	private DialogInterface.OnClickListener dlgClickListener;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shoppinglist);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example, a 320-wide, 480-tall portrait screen matches here, and the next test
		// catches the same screen in landscape.
		if (metrics.heightPixels == 480 && metrics.widthPixels == 320)
			HVGA = true;
		if (metrics.heightPixels == 320 && metrics.widthPixels == 480)
			HVGA = true;
		// For example, 800x1280 in portrait passes because the width, 800, is the shorter side and
		// is at least 600.
		if ((metrics.heightPixels >= metrics.widthPixels) && (metrics.widthPixels >= 600))
			TABLET = true;
		if ((metrics.widthPixels >= metrics.heightPixels) && (metrics.heightPixels >= 600))
			TABLET = true;

		// A fresh instance has no mode yet, so it starts in VIEW.
		if (mode == null) mode = EditMode.VIEW;

		// The singleton must exist before load fills it.
		if (WWShoppingListObject.getInstance() == null) {
			WWShoppingListObject.init();
		}

		WWShoppingListObject.load(this);

		noHitsLayout = (RelativeLayout)findViewById(R.id.NoHitsLayout);
		addLayout = (RelativeLayout)findViewById(R.id.addLayout);

		// The first changeMode runs 10 ms later from the content panel's queue; any exception it
		// throws is logged, not propagated.
		getContentPanel().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					changeMode(mode);
				}
				catch (Exception ex) {
					Log.e(COMPONENT, "unserialize", ex);
				}
			}}, 10);

		WWShoppingListObject sl = WWShoppingListObject.getInstance();
		int hdr = 0;
		int cnt = 0;
		for (int i = 0; i < sl.getItems().size(); i++) {
			CartItem ci = sl.getItems().get(i);
			// A null header marks an item row and anything else a header row; the adapter instead
			// treats an empty header string as an item too.
			if (ci.getHeader() == null) {
				cnt = cnt + 1;
			}
			else {
				hdr = hdr + 1;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-entering VIEW rebuilds the list from the shared object, discarding any ADD or edit
		// state.
		changeMode(EditMode.VIEW);
	}

	@Override
	protected String getSiteId() {
		// Users who are neither visitors nor registered get the subscriber site id.
		if (!WWApplication.getUserState().isVisitor() && !WWApplication.getUserState().isRegistered())
			return getString(R.string.ShoppingListSubscriber);
		else
			return getString(R.string.ShoppingListVisitor);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// BACK steps out of the current mode instead of always closing the screen
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			// Only BACK is handled; every other key falls through to super.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_BACK :
				// A canceled BACK changes nothing but is still consumed below.
				if (!event.isCanceled()) {
					switch (mode) {
					case VIEW:
						finish();
						break;
					case EDIT:
						changeMode(EditMode.VIEW);
						break;
					case EDIT_DELETE:
						changeMode(EditMode.EDIT);
						break;
					case ADD:
						changeMode(EditMode.VIEW);
						break;
					}
				}
				// BACK key-down events never reach super, so the default close happens only
				// through finish in VIEW.
				return true;

			case KeyEvent.KEYCODE_VOLUME_UP :
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Ends by invalidating the options menu so onPrepareOptionsMenu sees the new mode and item
	 * count.
	 */
	private void changeMode(EditMode newMode) {
		mode = newMode;
		deleteSet.clear();
		if (mode != EditMode.ADD) {
			setTitle(R.string.shoppinglist);
			addLayout.setVisibility(View.INVISIBLE);
			items = WWShoppingListObject.getInstance().getItems();

			if (items.size() > 0) {
				getListView().setVisibility(View.VISIBLE);
				noHitsLayout.setVisibility(View.INVISIBLE);

				// A new adapter is built on every call, and it wraps the shared items list
				// directly.
				ItemsArrayAdapter adapter = new ItemsArrayAdapter(this,
						R.layout.recentactivitieslayout, items);
				getListView().setAdapter(adapter);
				getListView().setFastScrollEnabled(true);
				// Yes clears and saves the list, then re-enters the current mode so the empty
				// layout and menu are shown.
				dlgClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							WWShoppingListObject.getInstance().clear(WWShoppingList.this);
							WWShoppingListObject.getInstance().save(WWShoppingList.this);
							changeMode(mode);
							// yes
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
			}
			else {
				getListView().setVisibility(View.INVISIBLE);
				noHitsLayout.setVisibility(View.VISIBLE);
			}
		}
		else {
			setTitle(R.string.addItem);
			addLayout.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.INVISIBLE);
			noHitsLayout.setVisibility(View.INVISIBLE);

			// Done and the Enter key both route to addItemToShoppingList, and the watcher enables
			// Done only while the field has text.
			final EditText ctl = (EditText)findViewById(R.id.addExtra);
			final Button btnDone = (Button)findViewById(R.id.doneBtn);
			btnDone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {addItemToShoppingList(ctl);}
			});
			ctl.setOnKeyListener(new EnterKeyListener() {
				protected boolean onEnterKey(View v) {
					if (btnDone.isEnabled())
						addItemToShoppingList(ctl);
					// Enter is consumed even when Done is disabled, so an empty field adds
					// nothing.
					return true;
				}
			});
			ctl.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					btnDone.setEnabled(s.length() > 0);
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
		supportInvalidateOptionsMenu();
	}

	/**
	 * Add a manual item to the current shopping list.
	 */
	public void addItemToShoppingList(TextView view) {
		// The text is added under the localized extras heading and saved before the screen returns
		// to VIEW; clearing the field afterwards fires the watcher, which disables Done.
		UIUtil.hideKeyboard(view);
		WWShoppingListObject.getInstance().addExtraItem(getString(R.string.extras), view.getText().toString());
		WWShoppingListObject.getInstance().save(this);
		changeMode(EditMode.VIEW);
		view.setText("");
	}

	/**
	 * Each row is either a header or an item; item rows and their checkboxes carry a tag of {item,
	 * checkbox, text view} that the click and long-click listeners read back.
	 */
	public class ItemsArrayAdapter extends ArrayAdapter<CartItem> {

		Context ctx;

		List<CartItem> list;

		public ItemsArrayAdapter(Context context, int textViewResourceId, List<CartItem> items) {
			super(context, textViewResourceId, items);
			ctx = context;
			this.list = items;
		}

		@Override
		public int getCount() {
			// Reports the size of the wrapped shared list, so removals through items show up after
			// notifyDataSetChanged.
			return list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled between header and item positions, so each branch resets
			// visibility, tags and listeners itself.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.shoppinglistitem, null, false);
			}

			final CartItem cartItem = getItem(position);
			final RelativeLayout header = (RelativeLayout)convertView.findViewById(R.id.headerLayout);
			final RelativeLayout item =  (RelativeLayout)convertView.findViewById(R.id.itemLayout);

			if (!StringUtil.isEmpty(cartItem.getHeader())) {
				item.setVisibility(View.GONE);
				header.setVisibility(View.VISIBLE);
				// Header rows drop any tag and listeners left from an earlier item row, so they
				// cannot toggle or delete.
				convertView.setTag(null);
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
				TextView txtView = (TextView)convertView.findViewById(R.id.headerText);
				txtView.setText(cartItem.getName());
			}
			else {
				item.setVisibility(View.VISIBLE);
				header.setVisibility(View.GONE);
				final TextView txtView = (TextView)convertView.findViewById(R.id.descrtext);
				txtView.setText(cartItem.getName());
				// The strike flag is set or cleared from the checked state, not flipped, because a
				// recycled view may carry the previous item's flags.
				txtView.setPaintFlags(cartItem.isChecked() ? txtView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : txtView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

				CheckBox cb = (CheckBox)convertView.findViewById(R.id.checked);
				cb.setChecked(cartItem.isChecked());
				// Checkboxes show only in VIEW, the only mode in which taps toggle.
				cb.setVisibility(mode == EditMode.VIEW ? View.VISIBLE : View.INVISIBLE);
				// The row and its checkbox get the same tag, so tapping either one toggles the
				// item.
				convertView.setTag(new Object[] {cartItem, cb, txtView});
				attachClickListener(convertView);
				cb.setTag(new Object[] {cartItem, cb, txtView});
				attachClickListener(cb);

				// Create a long click listener for deleting items. Show confirmation and remove the item.
				convertView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(final View view) {
						// Show delete alert dialog and remove the item.
						UIUtil.deleteAlertDialog(WWShoppingList.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								try {
									// The item is read from the view's tag when the user confirms,
									// so it is the row's current item.
									Object[] params = (Object[])view.getTag();
									CartItem toRemove = (CartItem)params[0];

									items.remove(toRemove);
									// Removes the item's recipe header if that recipe has no items
									// left, then persists the list.
									WWShoppingListObject.getInstance().removeHeaderIfEmpty(toRemove.getRecipeId());
									WWShoppingListObject.getInstance().save(view.getContext());
								}
								catch (Exception ex) {
									Log.e(COMPONENT, "delete button onclick", ex);
								}

								// Runs even if the removal threw; when the last item is gone, the
								// empty layout and menu take over.
								ItemsArrayAdapter.this.notifyDataSetChanged();
								if (items.size() == 0) {
									getListView().setVisibility(View.INVISIBLE);
									noHitsLayout.setVisibility(View.VISIBLE);
									supportInvalidateOptionsMenu();
								}
							}
						});

						return true;
					}
				});
			}
			return convertView;
		}

		private void attachClickListener(View v) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps do nothing outside VIEW.
					if (mode == EditMode.VIEW) {
						try {
							Object[] params = (Object[])v.getTag();
							final CartItem item = (CartItem)params[0];
							final CheckBox cb = (CheckBox)params[1];
							final TextView txtView = (TextView)params[2];

							// The checkbox is set from the old value before the model flips, and
							// the XOR toggles strike-through to match.
							cb.setChecked(!item.isChecked());
							item.setChecked(!item.isChecked());
							txtView.setPaintFlags(txtView.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);


							final View fview = v;
							// Saving runs on a new thread, so the UI thread does not wait for it.
							new Thread(new Runnable() {
								public void run() {
									WWShoppingListObject.getInstance().save(fview.getContext());
								};
							}).start();

						}
						catch (Throwable e) {
							Log.e(COMPONENT, "clicked cartitem", e);
						}
					}
				}
			});
		}
	}

	/**
	 * Prepare the options menu for the view mode
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// items stays null until the posted changeMode has run, which counts as no items.
		boolean itemsAvailable = items != null && items.size() > 0;
		// In ADD, or in any mode other than VIEW, both groups are hidden.
		menu.setGroupVisible(R.id.emptyModeGroup, !itemsAvailable && mode == EditMode.VIEW);
		menu.setGroupVisible(R.id.viewModeGroup, itemsAvailable && mode == EditMode.VIEW);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Create the options menu for the view mode
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menushoppinglist, menu);
		return true;
	}

	/**
	 * Handle options menu clicks
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		int itemId = item.getItemId();

		if (itemId == R.id.clear) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WWShoppingList.this);
			builder.setMessage(this.getString(R.string.areYouSureClearShoppingList)).setPositiveButton(
					this.getString(R.string.yes), dlgClickListener).setNegativeButton(
							this.getString(R.string.no), dlgClickListener);
			builder.show();
		}
		else if (itemId == R.id.addItem) {
			// The switch to ADD runs 30 ms later; for French Canada, French Belgium and Flemish
			// Belgium the input field is also emptied.
			getContentPanel().postDelayed(new Runnable() {
				public void run() {changeMode(EditMode.ADD);
				if (LocaleUtil.isFrenchCanada(WWShoppingList.this) || LocaleUtil.isFrenchBelgium(WWShoppingList.this) || LocaleUtil.isFlemishBelgium(WWShoppingList.this)) {
					((EditText)findViewById(R.id.addExtra)).getText().clear();
				}
				}}, 30);
		}
		else if (itemId == R.id.email) {
			emailShoppingList();
		}
		else {
			itemHandled = super.onOptionsItemSelected(item);
		}
		return itemHandled;
	}

	public void emailShoppingList() {
		CartItem cartItem;
		List<CartItem> items;

		try {
			items = WWShoppingListObject.getInstance().getItems();

			if (items.size() > 0) {
				// Builds HTML: header text with today's date, then each header in bold and each
				// item with an X marker and strike-through when checked, then the tail text.
				StringBuffer body = new StringBuffer("<html><body>" + getString(
						R.string.shopplingListEmailHeader));
				try {
					String now;
					SimpleDateFormat df;
					if (LocaleUtil.isFrenchBelgium(this)) {
						// The Belgian French format leaves out the year.
						df = new SimpleDateFormat("d MMM");
					}
					else {
						df = new SimpleDateFormat("MMM d yyyy");
					}
					now = df.format(new Date());
					body.append(" " + now + ":<br/>");
				}
				catch (Exception ex) {}

				body.append("<p>");
				for (int i = 0; i < items.size(); i++) {
					cartItem = items.get(i);
					if (cartItem.getHeader() != null && cartItem.getHeader().length() > 0) {
						// Names are HTML-encoded, and a null name becomes the text "null" via
						// String.valueOf.
						body.append("<b>" + TextUtils.htmlEncode(String.valueOf(cartItem.getName())) + "</b><br/>");
					}
					else {
						if (cartItem.isChecked()) {
							body.append("<b>X</b>&nbsp;&nbsp;");
						}
						else {
							body.append("&nbsp;&nbsp;&nbsp;");
						}
						String name = TextUtils.htmlEncode(String.valueOf(cartItem.getName()));
						body.append(cartItem.isChecked() ? "<strike>" + name + "</strike><br/>" : name + "<br/>");
					}
				}
				body.append("</p><br>" + this.getString(R.string.shoppingListEmailTail));
				body.append("</body></html>");

				// Nothing is sent when the list is empty.
				sendEmail("text/html", getString(R.string.shoppingListSubject), body.toString());
			}
		}
		catch (Exception ex) {
			Log.e(COMPONENT, "emailShoppingList", ex);
		}
	}

	public void sendEmail(String mimeType, String subject, String body) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			// The HTML is converted to styled text for EXTRA_TEXT, while the type stays the given
			// MIME type.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
			intent.setType(mimeType);
			// A chooser lets the user pick the sending app; a failure to start it is logged.
			startActivity(Intent.createChooser(intent, this.getString(R.string.cps_list_select_email_application)));
		}
		catch (Exception ex) {
			Log.e(COMPONENT, "sendEmail", ex);
		}
	}
}
