/*
 * Row holder for the country list: EasyAdapter inflates country_prefix_child and fills the name
 * and prefix views from a CountryCode.
 */
package com.alrerel.android.ui;

import android.view.View;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.model.CountryCode;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

@LayoutId(R.layout.country_prefix_child)
public class CountryViewHolder extends ItemViewHolder<CountryCode> {

    @ViewId(R.id.country_prefix)
    TextView mCountryPrefix;
    @ViewId(R.id.country_name)
    TextView mCountryName;

    public CountryViewHolder(View view) {
        super(view);
    }

    @Override
    public void onSetValues(CountryCode countryCode, PositionInfo positionInfo) {
        mCountryName.setText(countryCode.getCountryName());
        // The prefix gets the same "+" as the value CountryPhonePrefixActivity returns, so "33"
        // shows as "+33".
        mCountryPrefix.setText("+" + countryCode.getCountryCode());
    }
}
