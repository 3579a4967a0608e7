/*
 * Inflates the ad layout into this linear layout and, when that layout has a full-version button,
 * wires it to open a store page through an ACTION_VIEW intent. The Amazon store page is used when
 * ApplicationUtility.isAmazon() is true, otherwise the Google Play developer page.
 */
package com.solsazo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class CustomAdView extends LinearLayout {
    private ApplicationUtility applicationUtility;

    /**
     * Only this constructor sets applicationUtility; the inflation and the button wiring happen in
     * the two-argument constructor it calls.
     */
    public CustomAdView(final Context context) {
        this(context, null);
        applicationUtility = new ApplicationUtility(context);
    }

    public CustomAdView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.adview, this);
        ImageButton buttonGetFullVersion = (ImageButton) findViewById(R.id.buttonGetFullVersion);

        // The null check lets the view work with layouts that have no such button.
        if (buttonGetFullVersion != null) {
            buttonGetFullVersion.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(ApplicationUtility.isAmazon() ? "http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&field-brandtextbin=SampleStudio&node=2350149011"
                            : "https://play.google.com/store/apps/developer?id=SampleStudio"));
                    context.startActivity(i);
                }
            });
        }
    }
}
