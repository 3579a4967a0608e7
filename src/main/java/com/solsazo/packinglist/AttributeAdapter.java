/*
 * Binds attributes to list rows, inflating the given layout into a fresh LinearLayout or reusing a
 * recycled one, then filling in the name, a weight line for Luggage and a tinted icon for
 * Location.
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

import java.util.List;

public class AttributeAdapter extends ArrayAdapter<Attribute>
{
    Context context; 
    int layoutResourceId;
    /**
     * Created once per adapter to supply the theme accent color used to tint location icons.
     */
    ApplicationUtility applicationUtility;
    
    public AttributeAdapter(Context context, int attributeLayoutResourceId, List<Attribute> attributes) 
    {
        super(context, attributeLayoutResourceId, attributes);
        this.context = context;
        this.layoutResourceId = attributeLayoutResourceId;
        applicationUtility = new ApplicationUtility(context);
    }  
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {       
        LinearLayout row;
        Attribute attribute = this.getItem(position);
        
        if (convertView == null)
        {              
            row = new LinearLayout(getContext());
            
            // inflate the layout
            LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // attachToRoot true places the inflated views inside row, so row itself is the
            // returned view and the findViewById calls below search it.
            inflater.inflate(layoutResourceId, row, true);
        }
        else
        {
            row = (LinearLayout)convertView;
        }
        
        TextView attributeTextView = (TextView)row.findViewById(R.id.attributeTextView);
        TextView weightTextView = (TextView)row.findViewById(R.id.weightTextView);
        
        attributeTextView.setText(attribute.getName());
        
        if (attribute instanceof Luggage)
        {
            Luggage luggage = (Luggage)attribute;
            // Reads the unit choice from the preferences file named after the app name string,
            // true when unset; pounds, ounces and grams are all passed and getWeightText chooses
            // by that flag.
            boolean weightOption = this.context.getSharedPreferences(context.getString(R.string.appName), Context.MODE_PRIVATE).getBoolean(Preferences.WEIGHT_OPTION, true);
            weightTextView.setText(PackingListApplication.getWeightText(weightOption, luggage.getWeightInPounds(), luggage.getWeightInOunces(), luggage.getWeightInGrams()));
        }
        else
        {
            // Non-luggage rows drop the weight line from the layout instead of leaving blank
            // space.
            weightTextView.setVisibility(View.GONE);
        }
        
        ImageView attributeImageView = (ImageView)row.findViewById(R.id.attributeImageView);
        
        if (attribute instanceof Location)
        {
            Location location = (Location)attribute;
            
            // With no icon the image is cleared, so a recycled row never shows the previous row's
            // icon.
            if (location.getIcon() != null)
            {
                // The icon is stored as a drawable resource name and looked up by that name in
                // this package each time the row is bound.
                attributeImageView.setImageResource(attributeImageView.getResources().getIdentifier(location.getIcon(), "drawable", this.context.getPackageName()));
                attributeImageView.setColorFilter(applicationUtility.getThemeAccentColor());
            }
            else
            {
                attributeImageView.setImageDrawable(null);
            }
        }
        
        return row;
    }
}
