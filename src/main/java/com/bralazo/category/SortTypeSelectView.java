/*
 * Shows a dimmed overlay with a single-choice list of five sort options and reports the chosen
 * option's numeric id. The constructor inflates the layout and builds the list. Tapping a row
 * moves the check mark to that row, hides the whole overlay and then calls the registered listener
 * with the id. The adapter and the click handler share one list instance, so the selection flags
 * the handler sets are what the adapter draws.
 */
package com.bralazo.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class SortTypeSelectView extends LinearLayout{
	
	private ListView listView;
	private SortTypeAdapter adapter;
	/**
	 * Receives the id given to the option in populateSortTypes, one of 1 to 5.
	 */
	public interface OnSortTypeListener {
		void onSelected(int type);
	}
	
	private int selectedType;
	
	private OnSortTypeListener listener;
	
	public SortTypeSelectView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.category_sort_type_select_view_layout, this);
		//设置背景颜色
		setBackgroundColor(0xcc000000);		
		//默认选中最热门
		selectedType = 1;
		
		findViews();
	}
	
	private void findViews() {
		listView = (ListView)findViewById(R.id.list_view);
		
		populateSortTypes();
	}
		
	/**
	 * Hides before notifying, so a listener that makes the overlay visible again is not undone
	 * afterwards. With no listener set, a tap only hides the overlay.
	 */
	private void dismissWithType(int type) {		
		setVisibility(View.GONE);
		
		if (listener != null) {
			listener.onSelected(type);
		}
	}
	
	//现在默认只是单选，需要多选则改动SortType相关逻辑以及adapter
	private class SortType {
		public int id;
		public String name;
		public boolean selected;
		
		public SortType(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}
	
	/**
	 * The ids 1 to 5 are what onSelected receives, and the first entry starts checked to match the
	 * default choice set in init.
	 */
	private void populateSortTypes() {
		final SortType typeHot = new SortType(1, "最热门");
		typeHot.selected = true;
		SortType typeNew = new SortType(2, "最新");
		SortType typeSpeed = new SortType(3, "最快");
		SortType typePrice = new SortType(4, "最贵");
		SortType typeEasy = new SortType(5, "最易中");
		
		final List<SortType> sortTypes = new ArrayList<SortType>();
		sortTypes.add(typeHot);
		sortTypes.add(typeNew);
		sortTypes.add(typeSpeed);
		sortTypes.add(typePrice);
		sortTypes.add(typeEasy);
		
		adapter = new SortTypeAdapter(getContext());
		adapter.setItems(sortTypes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SortType selectedItem = sortTypes.get(position);
				// clean former one
				for (SortType type : sortTypes) {
					type.selected = false;
				}
				selectedItem.selected = true;
				adapter.notifyDataSetChanged();
				dismissWithType(selectedItem.id);
			}			
		});
	}
	
	private class SortTypeAdapter extends BaseAdapter {
		private Context context;
		List<SortType> items;
		public SortTypeAdapter(Context context) {
			this.context = context;
		}
		public void setItems(List<SortType> items) {
			this.items = items;
		}
		@Override
		public int getCount() {
			// items is null until setItems runs, so an adapter without data reports no rows
			// instead of failing.
			return items == null ? 0 : items.size();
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
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.category_sort_type_list_item_view, parent, false);
			}
			TextView textView = (TextView)convertView.findViewById(R.id.text);
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			SortType type = (SortType)getItem(position);
			textView.setText(type.name);
			// Both branches set visibility because a recycled row may still show the icon from the
			// row it displayed before.
			if (type.selected) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			return convertView;
		}		
	}
	
	/**
	 * Only one listener is kept: a later call replaces it, and null stops notifications.
	 */
	public void setOnSortTypeCallback(OnSortTypeListener listener) {
		this.listener = listener;
	}
}
