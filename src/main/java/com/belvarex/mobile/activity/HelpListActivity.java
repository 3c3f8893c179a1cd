/*
 * Builds a help screen as one ListView with two titled sections: general help topics, and guides
 * that depend on the user's role. Each section is a list of string resource ids. HeaderListAdapter
 * flattens its sections into one position space, where each section takes a header row followed by
 * its items. Every position lookup walks the sections in insertion order. HelpOptionsAdapter shows
 * each id's string and stores the id as the row's tag, which the click listener reads to pass on
 * to the detail screen.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HelpListActivity extends WWActivity {

	public static final String TAG = HelpListActivity.class.getCanonicalName();
	/**
	 * Each item is a string resource id. getView shows its text and picks a background selector
	 * from the row's place in its section: only, top, bottom or middle.
	 */
	public class HelpOptionsAdapter extends ArrayAdapter<Integer> {
		public HelpOptionsAdapter(Context context, int textViewResourceId, Integer[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView; // re-use an existing view, if one is supplied
			// get a new one
			if (view == null)
				view = LayoutInflater.from(getContext()).inflate(R.layout.browse_list, parent, false);
			// set background drawable according to position
			if (getCount() == 1)
				view.setBackgroundResource(R.drawable.only_list_selector);
			else if (position == 0)
				view.setBackgroundResource(R.drawable.top_list_selector);
			else if (position == getCount() - 1)
				view.setBackgroundResource(R.drawable.bottom_list_selector);
			else view.setBackgroundResource(R.drawable.middle_list_selector);
			// configure text view
			TextView textView = (TextView) view.findViewById(R.id.listtext);
			textView.setTextColor(Color.WHITE);
			Integer text = getItem(position);
			// set helpDetailId as tag, it will be used for putting bundle extras
			view.setTag(text);
			// getString here belongs to the enclosing activity, so the item is resolved as a
			// string resource id.
			textView.setText(getString(text));
			return view;
		}
	}

	public class HeaderListAdapter extends BaseAdapter {

		/**
		 * Insertion-ordered so sections keep the order of addSection calls. This must match the
		 * order of titles in headers, because getView indexes headers by section number.
		 */
		public final Map<String, ArrayAdapter<Integer>> sections = new LinkedHashMap<String, ArrayAdapter<Integer>>();
		public final ArrayAdapter<String> headers;

		public HeaderListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.help_list_header);
		}

		/**
		 * Section names should be distinct: a repeated name keeps one map entry but adds a second
		 * title to headers, shifting later header lookups.
		 */
		public void addSection(String section, ArrayAdapter<Integer> adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			for (final Iterator<String> it = sections.keySet().iterator(); it.hasNext();) {
				final String section = it.next();
				final Adapter adapter = sections.get(section);
				// Each section spans its item count plus one header row. Example: Help with 3
				// items and Guides with 2; position 5 is past the first span of 4, so 5-4=1 falls
				// in Guides and returns Guides item 0.
				final int size = adapter.getCount() + 1;
				if (position == 0) return section;
				if (position < size) return adapter.getItem(position - 1);
				position -= size;
			}
			// Reached only for a position past the last row, giving null.
			return item;
		}

		@Override
		public int getCount() {
			// total together all sections, plus one for each section header
			int total = 0;
			for (final Adapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// assume that headers count as one, then total all sections
			int total = 1;
			for (final Adapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is reserved for headers, and each section's types are shifted past those of
			// earlier sections. With two plain ArrayAdapters of one type each, headers are 0, Help
			// items 1 and Guides items 2, out of getViewTypeCount 3.
			int type = 1;
			for (final Iterator<String> it = sections.keySet().iterator(); it.hasNext();) {
				final String section = it.next();
				final Adapter adapter = sections.get(section);
				final int size = adapter.getCount() + 1;
				if (position == 0) return 0;
				if (position < size) return type + adapter.getItemViewType(position - 1);
				position -= size;
				type += adapter.getViewTypeCount();
			}
			// -1 for a position past the last row.
			return -1;
		}

		/**
		 * Header rows report type 0, so they are disabled and the ListView does not treat them as
		 * clickable.
		 */
		public boolean isEnabled(int position) {
			return getItemViewType(position) != 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int sectionnum = 0;
			for (final Iterator<String> it = sections.keySet().iterator(); it.hasNext();) {
				final String section = it.next();
				final Adapter adapter = sections.get(section);
				final int size = adapter.getCount() + 1;
				// sectionnum indexes headers, so the header row is built by that ArrayAdapter with
				// its help_list_header layout.
				if (position == 0) return headers.getView(sectionnum, convertView, parent);
				if (position < size) return adapter.getView(position - 1, convertView, parent);
				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Copies the resource ids out of a TypedArray, using -1 for any entry that is not a resource,
	 * so the TypedArray can be recycled right after.
	 */
	private Integer[] toIntegerObjectArray(TypedArray helpContentPrimitive) {
		Integer[] helpContent = new Integer[helpContentPrimitive.length()];
		for (int i = 0; i < helpContentPrimitive.length(); i++) {
			helpContent[i] = helpContentPrimitive.getResourceId(i, -1);
		}
		return helpContent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_list);
		ListView list = (ListView) findViewById(R.id.help_list_list);
		HeaderListAdapter helpListAdapter = new HeaderListAdapter(this);
		final TypedArray helpContentPrimitive = getResources().obtainTypedArray(R.array.helpListHelp);
		Integer[] helpContent = toIntegerObjectArray(helpContentPrimitive);
		// Recycle only after copying; the Integer array stays usable without the TypedArray.
		helpContentPrimitive.recycle();
		ArrayAdapter<Integer> helpAdapter = new HelpOptionsAdapter(this, R.layout.browse_list, helpContent);
		String userRole = WWApplication.getUserState().getUserRole();
		// The user role picks the guide list: the etools role gets its own array, and any other
		// role, including null, gets the default one.
		final TypedArray guideContentPrimitive = "etools".equals(userRole)
				? getResources().obtainTypedArray(R.array.helpListGuideEToolsUser)
				: getResources().obtainTypedArray(R.array.helpListGuideUser);
		final Integer[] guidesContent = toIntegerObjectArray(guideContentPrimitive);
		guideContentPrimitive.recycle();
		ArrayAdapter<Integer> guidesAdapter = new HelpOptionsAdapter(this, R.layout.browse_list, guidesContent);

		helpListAdapter.addSection(getString(R.string.helpListHelpLabel), helpAdapter);
		helpListAdapter.addSection(getString(R.string.helpListGuidesLabel), guidesAdapter);
		list.setAdapter(helpListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int dataItemIndex, long id) {
				Intent helpIntent;
				// Position 0 is the Help header, so 1 is the first Help item, which opens the app
				// help screen instead of a detail page.
				if (dataItemIndex == 1) { // load android app help
					helpIntent = new Intent(HelpListActivity.this,WWAndyAppHelp.class);
				} else {
					helpIntent = new Intent(HelpListActivity.this,HelpDetailActivity.class);
					// The tag is the string resource id set in HelpOptionsAdapter.getView.
					helpIntent.putExtra("help_detail_extra", (Integer) view.getTag());
				}
				startActivity(helpIntent);
			}
		});
	}

}
