/*
 * Supplies drawer rows from two lists, regular items followed by footer items: a position below
 * items.size() is a regular item, and any higher position indexes the footers. setItems and
 * setFooterItems filter and store the lists, and getView builds a row showing the title coloured
 * by selection. Each row's click listener comes from the wrapper, which must be set before any row
 * is built.
 */
package de.zalrivel.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import de.zalrivel.MyApplication;
import de.zalrivel.R;
import de.zalrivel.menuxml.XmlMenuItem;
import de.zalrivel.util.TwoStateNetworkIcon;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

	private static final String TAG = "DrawableAdapter";
	/**
	 * Holds only items that have both a name and a URL, as setItems enforces.
	 */
	private List<XmlMenuItem> items = new ArrayList<XmlMenuItem>(0);
	
	private List<XmlMenuItem> footerItems = new ArrayList<XmlMenuItem>(0);
	
	private Context context;
	/**
	 * Colour resource ids, resolved to colours each time a row is built.
	 */
	private int _textColor = R.color.secondary_text;
	private int _selectedTextColor = R.color.primary;
	/**
	 * -1 means no row is selected; any other value is a position across both lists.
	 */
	private int selectedPosition = -1;
	private DrawerAdapterWrapper _wrapper;
	
	private final ImageLoader imageLoader;
	
	public DrawerAdapter(Context context) {
		super();
		
		this.context = context;
	
		imageLoader = MyApplication.getImageLoader();
	}
	
	public void setWrapper(DrawerAdapterWrapper wrapper) {
		_wrapper = wrapper;
	}

	/**
	 * Counts both lists; for example, 3 regular and 2 footer items give 5 rows.
	 */
	@Override
	public int getCount() {
		return items.size() + footerItems.size();
	}
	
	
	public void setTextColor(int textColorId) {
		_textColor = textColorId;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
                R.layout.nav_drawer_item,
                parent, false);

		// The click listener reads this position tag back to find the item.
		view.setTag(position);


		XmlMenuItem item = (XmlMenuItem) getGroup(position);

		if (isSHZ()) {

			TwoStateNetworkIcon icon = (TwoStateNetworkIcon) view
					.findViewById(R.id.item_icon);
			icon.init();

		    icon.setActivated(selectedPosition == position);
		    icon.setUrl(item.getProp("icon"), imageLoader);
		    icon.setUrlActive(item.getProp("icon-active"), imageLoader);

		    View divider = view.findViewById(R.id.footer_items_divider);
		    // The divider marks the boundary between the lists, appearing only under the last
		    // regular item.
		    if (position == items.size() - 1) {
		    	divider.setVisibility(View.VISIBLE);
		    } else {
		    	divider.setVisibility(View.GONE);
		    }
		} else {
			View divider = view.findViewById(R.id.footer_items_divider);
			divider.setVisibility(View.VISIBLE);
		}
	    
	    TextView title = (TextView) view.findViewById(R.id.title);
	    title.setText(item.getName());
	    if (selectedPosition == position) {
	    	title.setTextColor(context.getResources().getColor(_selectedTextColor));
	    } else {
	    	title.setTextColor(context.getResources().getColor(_textColor));
	    }
	    view.setActivated(selectedPosition == position);
	    
	    view.setOnClickListener(_wrapper.createClickListener());
		return view;
	}
	
	// Positions past the regular items map into the footer items
	public Object getGroup(int groupPosition) {
		XmlMenuItem item = null;
		if (groupPosition < items.size()) {
			item = items.get(groupPosition);
		} else {
			// With 3 regular items, position 4 gives footer index 1.
			int footerPos = groupPosition - items.size();
			item = footerItems.get(footerPos);
		}
		
		return item;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Footer items are ignored here, so a drawer with only footers reports itself empty.
		return items.isEmpty();
	}

	public void setItems(List<XmlMenuItem> items) {
		// Clearing comes first, so a null list leaves the adapter with no regular items.
		this.items.clear();
		if (items != null) {
			for (XmlMenuItem item : items) {
				if (isValid(item)) {
					this.items.add(item);
				}
			}
		}
		
		this.notifyDataSetChanged();
		this.notifyDataSetInvalidated();
	}

	public void setFooterItems(List<XmlMenuItem> items) {
		this.footerItems.clear();
		if (items != null) {
			for (XmlMenuItem item : items) {
				// Footers need only a URL, so a footer without a name is still kept.
				if (item.getUrl() != null) {
					footerItems.add(item);
				}
					
			}
			// Notifications fire only for a non-null list, although the clear above runs either
			// way.
			this.notifyDataSetChanged();
			this.notifyDataSetInvalidated();
		}
	}

	
	private boolean isValid(XmlMenuItem item) {
		return item.getName() != null && item.getUrl() != null;
	}

	/**
	 * Stores the position and notifies observers, so bound rows are redrawn with the new colours
	 * and activation.
	 */
	public void setItemSelected(int childPosition) {
		selectedPosition = childPosition;
		this.notifyDataSetChanged();
	}
	
	public void clearSelection() {
		selectedPosition = -1;
		this.notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
	
	public static boolean isSHZ() {
		return "dmn-partner".equals("shz");
	}

    /**
     * Only regular items are checkable; footer positions return false.
     */
    public boolean isCheckableItem(int groupPosition) {
        if (groupPosition < items.size()) {
            return true;
        }
        else
        {
            return false;
        }
    }
}
