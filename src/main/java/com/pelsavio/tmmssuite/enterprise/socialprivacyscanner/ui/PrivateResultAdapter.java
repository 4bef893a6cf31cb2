/*
 * Lists one row per ScanItem, showing its title and the label of its current option. The last row
 * uses a bottom layout and is tagged "bottom"; the others are tagged "middle". convertView is
 * ignored, so each call inflates a new view. An empty title is replaced by the description, cut
 * after its first period. Switch-style items, those with any option value "null", take their label
 * from the switch-setting array.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.model.ScanItem;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util.FontProvider;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.List;

public class PrivateResultAdapter extends BaseAdapter {
	
	private static final String TAG = LogTagUtil.getLogTag(PrivateResultAdapter.class);
	
	private List<ScanItem> items;
	private Context context;
	private LayoutInflater inflater;
	
	public PrivateResultAdapter(Context context, List<ScanItem> listItems){
		this.items = listItems;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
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
	public View getView(int position, View convertView, ViewGroup group) {
		ScanItem item = items.get(position);		
		boolean isSwitch = item.getOptions().values().contains("null");
		String title = item.getTitle();
		// currentOption holds a decimal index string; for example, "2" selects options.get(2).
		String privacy_level = (String) item.getOptions().get(Integer.parseInt(item.getCurrentOption()));
		
		Log.d(TAG, "getTitle:" + title + ",privacy_level:" + privacy_level + ",getDesc:" + item.getDesc());
		
		View view;
		// Only the final position, size - 1, gets the bottom layout.
		if(items.size() - 1 == position){
			view = inflater.inflate(R.layout.activity_facebook_scanner_normal_item_bottom, null);
			view.setTag("bottom");
		}else{
			view = inflater.inflate(R.layout.activity_facebook_scanner_normal_item, null);
			view.setTag("middle");
		}
		TextView desc = (TextView) view.findViewById(R.id.tv_detail_subitem_desc);
		TextView privacyLevelView = (TextView) view.findViewById(R.id.tv_privacy_level);
		
		desc.setTypeface(FontProvider.getRegularTypeface(context));
		desc.setVisibility(View.VISIBLE);
		
		//An empty title is taken as its string not being found.
		if (title.length() == 0) {
			Log.w(TAG, "replace title to desc due to string not found.");
			title = item.getDesc();
			// A period at index 0, or no period, keeps the whole description and ellipsizes it
			// instead. For example, "Who can see this. More text" becomes "Who can see this."
			if (title.indexOf(".") > 0) {
				title = title.substring(0, title.indexOf(".") + 1);
			} else {
				desc.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
		desc.setText(title);

		privacyLevelView.setTypeface(FontProvider.getRegularTypeface(context));
		if (isSwitch) {
			// Switch items are labelled by indexing the switch-setting array with the current
			// option number.
			privacyLevelView.setText(context.getResources().getStringArray(R.array.array_switch_setting)[Integer
			    .parseInt(item.getCurrentOption())]);
		} else {
			privacyLevelView.setText(privacy_level);
		}
		return view;
	}

}
