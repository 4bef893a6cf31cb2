/*
 * Backs a single-choice list for picking one option of a ScanItem. The options map is looked up by
 * row position. The chosen row is held in selectedPosition, which radio clicks change; on each
 * bind, getView copies it into the ListView's checked state. The row count is 3 for filter "20".
 * For other filters it is the option count minus hiddenCount, which updateHiddenCount sets to 1
 * for four filter ids when FacebookScanController.currentUrl is not on the mobile Facebook host.
 * Row labels come from the options, or from the switch-setting array when any option value is the
 * string "null". A risk message is added for positions listed in riskOptions.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.model.ScanItem;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook.FacebookScanController;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class PrivateOptionAdapter extends BaseAdapter{
	private static final String TAG = LogTagUtil.getLogTag(PrivateOptionAdapter.class);
	private Context context;
	private LayoutInflater inflater;
	private ListView listView;
	private ScanItem scanResult;
	private int selectedPosition;
	/**
	 * Row count used for filter "20", whatever the size of its options map.
	 */
	private final int fixedCount = 3;
	private int hiddenCount = 0;

	public PrivateOptionAdapter(Context context, ListView listView, ScanItem scanResult, int selectedPosition) {
		this.context = context;
		this.listView = listView;
		this.scanResult = scanResult;
		this.selectedPosition = selectedPosition;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateHiddenCount();
	}
	
	/**
	 * Runs only in the constructor here, so the count follows later changes to currentUrl only if
	 * this is called again; currentUrl must not be null for these four ids.
	 */
	public void updateHiddenCount() {
		if ("20".equals(scanResult.getFilterId()) || "33".equals(scanResult.getFilterId())
				|| "34".equals(scanResult.getFilterId())
				|| "83".equals(scanResult.getFilterId())) {
			if(!FacebookScanController.currentUrl.startsWith("http://m.facebook.com/") && !FacebookScanController.currentUrl.startsWith("https://m.facebook.com/")) {
				hiddenCount = 1;
			} else {
				Log.d(TAG, "CURRENT_URL:" + FacebookScanController.currentUrl);
				hiddenCount = 0;
			}
		} else {
			hiddenCount = 0;
		}
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public int getCount() {
		if ("20".equals(scanResult.getFilterId())) {
			return fixedCount;
		} else {
			// For example, 4 options with hiddenCount 1 give 3 rows (positions 0 to 2), so the
			// last option is never shown.
			return scanResult.getOptions().size() - hiddenCount;
		}
	}

	@Override
	public Object getItem(int position) {
		return scanResult.getOptions().get(position) ;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Keeps the ListView's own checked state in step with selectedPosition for each row as it
		// is bound.
		listView.setItemChecked(position, selectedPosition == position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.alert_dialog_groupview_item, parent, false);
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.bindData((String) scanResult.getOptions().get(position), position);
		return convertView;
	}

	class ViewHolder {
		TextView titleView;
		TextView riskView;
		RadioButton radioButton;

		public ViewHolder(View view) {
			titleView = (TextView) view.findViewById(R.id.tv_title);
			riskView = (TextView) view.findViewById(R.id.tv_risk);
			radioButton = (RadioButton) view.findViewById(R.id.cb_selector);

			// Tapping anywhere on the row acts as a click on its radio button.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radioButton.performClick();
				}
			});
		}

		public void bindData(String title, final int position) {
			//if there is "null" in the option values, show the switch setting labels instead.
			if (scanResult.getOptions().values().contains("null")) {
				String[] titles = context.getResources().getStringArray(R.array.array_switch_setting);
				// Indexed by row position, so the array needs at least as many entries as there
				// are rows.
				titleView.setText(titles[position]);
			} else {
				titleView.setText(title);
			}

			riskView.setText("");
			// Risk positions are stored as strings, so position 1 matches "1".
			if (scanResult.getRiskOptions().contains(String.valueOf(position))) {
				riskView.setText(context.getString(R.string.privacy_group_filter_risk_message));
			}

			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the new choice; notifyDataSetChanged rebinds every row so that only
					// this one stays checked.
					selectedPosition = position;
					notifyDataSetChanged();
				}
			});

			radioButton.setChecked(selectedPosition == position);
		}
	}
}
