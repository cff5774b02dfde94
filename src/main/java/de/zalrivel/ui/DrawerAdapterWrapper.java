/*
 * Owns a DrawerAdapter and shows its rows in a container, either as the adapter of a ListView or
 * by building the rows itself, two per line. setItems, setSelection and clearSelection update the
 * adapter and then rebuild the rows. setFooterItems and setTextColor only update the adapter, so
 * in the manual layout their effect shows on the next rebuild. Row clicks come back through
 * ItemClickListener to the fragment and the activity.
 */
package de.zalrivel.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.zalrivel.R;
import de.zalrivel.menuxml.XmlMenuItem;

import java.util.List;

public class DrawerAdapterWrapper {
	
	private Context _context;
	private NavigationDrawerFragment _parentFragment;
	private ViewGroup _container;
	private DrawerAdapter _adapter;

	public DrawerAdapterWrapper(NavigationDrawerFragment parent, ViewGroup container) {
		_container = container;
		_parentFragment = parent;
		// This context must be a NavDrawerActivity, since ItemClickListener casts it to one.
		_context = parent.getActivity();
		
		_adapter = new DrawerAdapter(_context);
		_adapter.setWrapper(this);
		
		if ("dmn-partner".equals("shz") && container instanceof ListView) {
			((ListView)container).setAdapter(_adapter);
		}
	}

	public void setItems(List<XmlMenuItem> items) {
		_adapter.setItems(items);
		
		inflateAll();
	}

	public void setSelection(int selection) {
		_adapter.setItemSelected(selection);
		
		inflateAll();
	}
	
	public void setFooterItems(List<XmlMenuItem> items) {
		_adapter.setFooterItems(items);
	}

	public void clearSelection() {
		_adapter.clearSelection();
		
		inflateAll();
	}

	public void setTextColor(int textColorId) {
		_adapter.setTextColor(textColorId);
	}

	
	
	// Without a list view, items are laid out two per row in the container
	public void inflateAll() {
		
		if ("dmn-partner".equals("shz")) {
			_adapter.notifyDataSetChanged();
		} else {
			_container.removeAllViews();
			// Every call discards all rows and inflates them again; with 5 adapter rows the loop
			// builds lines for positions 0–1, 2–3 and 4.
			for (int i=0; i < _adapter.getCount(); i=i+2) {
				_container.addView(inflateOne(i));
			}
		}
	}

	public View inflateOne(int position) {
		View view = View.inflate(_context, R.layout.nav_drawer_container, null);
		
		ViewGroup cont1 = (ViewGroup) view.findViewById(R.id.drawer_container1);
		ViewGroup cont2 = (ViewGroup) view.findViewById(R.id.drawer_container2);
		
		View v1 = _adapter.getView(position, null, null);
		cont1.addView(v1);
		
		// An odd count leaves the second half of the last line empty.
		if (position + 1< _adapter.getCount()) {
			View v2 = _adapter.getView(position + 1, null, null);
			cont2.addView(v2);
		} 
		
		return view;
	}
	
	
	class ItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// DrawerAdapter.getView set this tag to the row position.
			int position = (Integer)v.getTag();
			
			_parentFragment.setSelected(DrawerAdapterWrapper.this, position);
			
			Object item =  _adapter.getGroup(position);
			((NavDrawerActivity)_context).onNavigationDrawerItemSelected(item);
			
			_parentFragment.closeDrawer();
		}
		
	}

	public ItemClickListener createClickListener() {
		return new ItemClickListener();
	}
}
