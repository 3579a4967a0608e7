/*
 * Builds one list row per checklist: it reuses or inflates a row layout, fills in the name, the
 * destination with its note, the date range, the packed count and percentage, and the packed
 * weight, then colours the row and picks a luggage icon by progress. The theme flags are read once
 * in the constructor and kept in fields, so a theme change reaches the rows only through a new
 * adapter. getView calls setColorByTheme for every row it binds.
 */
package com.solsazo.packinglist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

import java.util.List;

public class ListAdapter extends ArrayAdapter<Checklist> {

	/**
	 * Kept for the platform colour lookups in setColorByTheme.
	 */
	private Context context;
	/**
	 * Layout id inflated into a new LinearLayout wrapper whenever no recycled row is supplied.
	 */
	private int resource;
	private ApplicationUtility applicationUtility;
	/**
	 * Cached at construction; when true it wins over lightTheme in setColorByTheme.
	 */
	private boolean customTheme;
	private boolean lightTheme;
	
	public ListAdapter(Context context, int resource, List<Checklist> items) {
		super(context, resource, items);
		this.context = context;
		this.resource = resource;
		applicationUtility = new ApplicationUtility(context);
		customTheme = applicationUtility.isCustomTheme();
		lightTheme = applicationUtility.isLightTheme();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout listLayout;

		Checklist checklist = getItem(position);
		// A recycled convertView can be cast back to LinearLayout because getView only ever
		// returns the wrapper it builds here.
		if (convertView == null) {
			listLayout = new LinearLayout(getContext());
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(resource, listLayout, true);
		} else {
			listLayout = (LinearLayout) convertView;
		}

		LinearLayout linearLayout = (LinearLayout) listLayout.findViewById(R.id.listLinearLayout);
		
		TextView name = (TextView) listLayout.findViewById(R.id.listName);
		name.setText(checklist.getName());
		TextView destination = (TextView) listLayout.findViewById(R.id.listDestination);
		TextView date = (TextView) listLayout.findViewById(R.id.listDate);

		String packed = "";

		String packedPercentage = "";

		// With nothing checked both parts stay empty; for 3 of 8 checked it gives "(3/8" then "
		// 37" and the packed label, since integer division truncates 37.5.
		if (checklist.getCheckedCount() == 0) {
			packed = "";
		} else {
			packed = "(" + checklist.getCheckedCount() + "/" + checklist.getTotalCount();
			// A total of zero is replaced by 1 to avoid dividing by zero.
			packedPercentage = " " + String.valueOf((checklist.getCheckedCount() * 100 / (checklist.getTotalCount() == 0 ? 1 : checklist.getTotalCount()))) + applicationUtility.getText(R.string.labelPacked);
			packed += packedPercentage;
		}
		
		// A departure alone gives "d", a return alone gives " - r", and both give "d - r"; each
		// missing date adds nothing.
		String packingDate = (checklist.getDepartureDate() != null ? DateTime.format(DateTime.DateTimeFormatType.ShortDate, checklist.getDepartureDate()) : "") +
				(checklist.getReturnDate() != null ? (" - " + DateTime.format(DateTime.DateTimeFormatType.ShortDate, checklist.getReturnDate())) : "");
		
		// The note is appended in parentheses with no space, so "Rome" with note "work" becomes
		// "Rome(work)"; null parts count as empty.
		String dest = (checklist.getDestination() != null ? checklist.getDestination() : "") + ((checklist.getNote() != null && !checklist.getNote().equalsIgnoreCase("")) ? "(" + checklist.getNote() + ")" : "");
		
		// The preference defaults are true for the weight option and false for showing active
		// items only.
		String packedWeight = checklist.getPackedWeight(applicationUtility.getPreferences().getBoolean(Preferences.WEIGHT_OPTION, true), applicationUtility.getPreferences().getBoolean(Preferences.SHOW_ACTIVE_ONLY, false));
		if (!packedWeight.equalsIgnoreCase("")) {
			// The weight label is prefixed only when there is a weight to show, so an empty weight
			// adds nothing to the date line.
			packedWeight = applicationUtility.getText(R.string.labelWeightWithSpace) + packedWeight;
		}
		
		// GONE rather than blank text removes the destination line entirely when there is nothing
		// to show.
		if (dest != null && !dest.equalsIgnoreCase("")) {
			destination.setText(dest);
			destination.setVisibility(View.VISIBLE);
		} else {
			destination.setVisibility(View.GONE);
		}
		
		// The line break is added only when the date and the packed or weight part are non-empty.
		date.setText(packingDate + ((!packingDate.equalsIgnoreCase("") && !(packed + packedWeight).equalsIgnoreCase("")) ? "\n" : "") + packed + packedWeight);
		
		// Colours are set on every bind, so a recycled row is given the same cached theme colours
		// as a new one.
		setColorByTheme(name, destination, date, linearLayout);

		ImageView imgView = (ImageView) listLayout.findViewById(R.id.listImageView);

		// No items checked shows the new-luggage icon; some checked, as in 3 of 8, shows the open
		// one; a checked count equal to or above the total, as in 8 of 8, shows the roller one.
		if (checklist.getCheckedCount() <= 0) {
			imgView.setImageResource(R.drawable.new_luggage);
		} else {
			if (checklist.getCheckedCount() < checklist.getTotalCount()) {
				imgView.setImageResource(R.drawable.open_luggage);
			} else {
				imgView.setImageResource(R.drawable.roller_luggage);
			}
		}

		return listLayout;

	}
	
	/**
	 * A custom theme takes its background and text colours from preferences, falling back to the
	 * app's colour resources; otherwise the platform light or dark colours are used. All three
	 * text views share one colour.
	 */
	private void setColorByTheme(TextView name, TextView destination, TextView date, LinearLayout linearLayout) {
		int color = 0;
		if(customTheme)  {
			linearLayout.setBackgroundColor(applicationUtility.getColor(Preferences.LIST_BACKGROUND_COLOR, R.color.group_background));
			color = applicationUtility.getColor(Preferences.LIST_TEXT_COLOR, R.color.normal_text);
		} else {
			if (lightTheme) {
				linearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
				color = context.getResources().getColor(android.R.color.secondary_text_light);
			} else {
				linearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
				color = context.getResources().getColor(android.R.color.secondary_text_dark);
			}
		}

		name.setTextColor(color);
		destination.setTextColor(color);
		date.setTextColor(color);
	}
}
