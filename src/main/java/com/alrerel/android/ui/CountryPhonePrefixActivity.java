/*
 * Shows a list of countries with dialing prefixes read from a bundled JSON asset and returns the
 * one the user taps. onCreate turns the asset's map into CountryCode items, and setAdapter shows
 * them and installs the click handler. A tap returns the country name and its "+"-prefixed code
 * with RESULT_OK and closes the screen. Home closes the screen with no result.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.alrerel.android.R;
import com.alrerel.android.model.CountryCode;
import com.alrerel.android.utils.CountryToPhone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.ribot.easyadapter.EasyAdapter;

public class CountryPhonePrefixActivity extends AbstractBaseActivity {

    /**
     * Serves as both the adapter's items and the lookup for a clicked position, so indexes line
     * up.
     */
    private List<CountryCode> mCountryCodes = new ArrayList<>();

    @BindView(R.id.list) protected ListView mListView;
    @BindView(R.id.empty_view) protected TextView mEmptyView;

    EasyAdapter<CountryCode> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.country_phone_prefix);

        enableHomeUp();
        mListView.setEmptyView(mEmptyView);

        CountryToPhone countryToPhone = CountryToPhone.loadFromFile(this, "icc/country_code_to_icc.json");
        Map<String,String[]> data = countryToPhone.getCountryData();
        for(String countryCode : data.keySet()) {
            String[] values = data.get(countryCode);
            // Only entries with exactly two values are kept, and other lengths are skipped; the
            // values go to CountryCode in reverse array order.
            if(values != null && values.length == 2) {
                mCountryCodes.add(new CountryCode(values[1], values[0]));
            }
        }
        setAdapter();
    }

    private void setAdapter() {

        // The adapter starts empty and is filled with mCountryCodes on the next line.
        mAdapter = new EasyAdapter(CountryPhonePrefixActivity.this, CountryViewHolder.class, new ArrayList());
        mAdapter.setItems(mCountryCodes);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CountryCode countryCode = mCountryCodes.get(position);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("countryName", countryCode.getCountryName());
                // A code such as "44" comes back as "+44", matching what CountryViewHolder shows.
                returnIntent.putExtra("countryPrefix", "+" + countryCode.getCountryCode());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean enableUpdateApp() {
        return false;
    }
}
