/*
 * Shows a list of settings and statistics entries and performs the action tied to each row. The
 * list is the stats string array plus two fixed labels. Each row's position becomes the code
 * passed to openStatsDetails, except for the two fixed labels, which map to their own constants.
 * openStatsDetails either opens a dialog that writes preferences through PrefHelper, starts
 * another screen, or hands the code to AdvancedStatsDetailsActivity. A caller can also pass a code
 * in the what extra to run one action straight away; in that case a successful place pick finishes
 * this screen.
 */
package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.model.Place;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class AdvancedStatsActivity extends AbstractBaseActivity {

	/**
	 * Request code that ties the location picker's result back to onActivityResult.
	 */
	private static final int PLACE_PICKER_REQUEST = 1901;
	/**
	 * Set when the screen is launched with a what extra, so it closes after a place pick instead
	 * of returning to the list.
	 */
	private boolean shouldFinishOnResult;
	LinearLayoutManager mLayoutManager;
	MenuAdapter mAdapter;
	public static final String SOCKET_CONNECTION_COUNTS = "Socket connection counts";
	/**
	 * Codes for the two extra rows. openStatsDetails has no branch for them, so they reach the
	 * details screen.
	 */
	public static final int IDX_SOCKET_CONNECTION_COUNTS = 19201;
	private static final String NETWORK_USED = "Network Used";
	public static final int IDX_NETWORK_USED = 19202;
	@BindView(R.id.recycler)
    RecyclerView mRecyclerView;

	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_stats);
        enableHomeUp();
		setRecylerView();
        // -1 means no request. Any other value runs that action on top of the list; for example,
        // what=8 opens the delay dialog.
        int what = getIntent().getIntExtra("what", -1);
		if (what != -1) {
			shouldFinishOnResult = true;
			openStatsDetails(what);
		}
	}

	private void setRecylerView() {
	    mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
	    mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getResources()));
		mAdapter = new MenuAdapter(getMenuItems());
		mRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * The two extra labels are appended after the array entries, so their positions follow the
	 * array's last index. The Arrays.asList result is copied because that list is fixed-size and
	 * cannot grow.
	 */
	private List<String> getMenuItems() {
		List<String> stats = Arrays.asList(getResources().getStringArray(R.array.stats));
		List<String> updatedStats = new ArrayList<>(stats);
		updatedStats.add(SOCKET_CONNECTION_COUNTS);
		updatedStats.add(NETWORK_USED);
		return updatedStats;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Every item counts as handled, including items other than home.
		return true;
	}

    /**
     * Dispatches a row code. 9 opens history restore, 1040 the do-not-disturb dialog, 8 the
     * browser delay dialog, 13 the welcome screen and 14 the location picker. 15 sets three opened
     * flags to false, 16 resets and 17 logs out after a confirmation. Any other code opens
     * AdvancedStatsDetailsActivity with that code.
     */
    private void openStatsDetails(int what) {
    	Timber.d("openStatsDetails: " + what);
    	if (what == 9) {
			openHistoryRestoreActivity();
		} else if (what == 1040) { // DND
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.layout_dnd, mRecyclerView, false);
			final Button from = (Button) view.findViewById(R.id.from_button);
			final Button to = (Button) view.findViewById(R.id.to_button);
			final Switch switchButton = (Switch) view.findViewById(R.id.switchButton);
			switchButton.setChecked(AlrerelApp.getPrefs().getBoolean("dnd_enabled", false));
			// A local class lets the anonymous listeners change the chosen times, since captured
			// locals must be effectively final. Defaults come from prefs and fall back to 18:00
			// start and 9:00 end.
			final class SelectedTimes {
				int fromHour = AlrerelApp.getPrefs().getInt("dnd_start_hour", 18);
				int fromMin = AlrerelApp.getPrefs().getInt("dnd_start_min", 0);
				int toHour = AlrerelApp.getPrefs().getInt("dnd_end_hour", 9);
				int toMin = AlrerelApp.getPrefs().getInt("dnd_end_min", 0);
			}
			final SelectedTimes times = new SelectedTimes();
			// Minutes are not zero-padded, so 18 hours and 0 minutes reads 18:0.
			from.setText(times.fromHour + ":" + times.fromMin);
			to.setText(times.toHour + ":" + times.toMin);
			from.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The false argument selects the 12-hour picker mode. A picked time updates
					// both the button text and the shared times.
					TimePickerDialog dialog = new TimePickerDialog(AdvancedStatsActivity.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							from.setText(hourOfDay + ":" + minute);
							times.fromHour = hourOfDay;
							times.fromMin = minute;
						}
					}, times.fromHour, times.fromMin, false);
					dialog.show();
				}
			});
			to.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TimePickerDialog dialog = new TimePickerDialog(AdvancedStatsActivity.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							to.setText(hourOfDay + ":" + minute);
							times.toHour = hourOfDay;
							times.toMin = minute;
						}
					}, times.toHour, times.toMin, false);
					dialog.show();
				}
			});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Times are saved only when the switch is on. Turning it off stores just the
					// disabled flag and keeps the old times.
					if (switchButton.isChecked()) {
						PrefHelper.setDNDEnabled(true);
						PrefHelper.setDNDTimes(times.fromHour, times.fromMin, times.toHour, times.toMin);
					} else {
						PrefHelper.setDNDEnabled(false);
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setView(view);
			builder.create().show();
		} else if (what == 8) {// time seeker
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose delay");
			View view = getLayoutInflater().inflate(R.layout.browser_time_seeker, null);
			builder.setView(view);
			final TextView display = (TextView) view.findViewById(R.id.display);
			SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
			int currentTimer = PrefHelper.getBrowserTimer();
			seekBar.setProgress(currentTimer);
			display.setText(currentTimer + " seconds");
			// The tag holds the current value as an Integer so the Ok handler can read it back.
			// Dismissing the dialog without Ok saves nothing.
			display.setTag(currentTimer);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					display.setText(progress + " seconds");
					display.setTag(progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PrefHelper.setBrowserTimer((Integer) display.getTag());
					dialog.dismiss();
				}
			});
			builder.show();
		} else if (what == 13) {
			Intent welcomeIntent;
			// Users with a company ID go to the dashboard welcome screen; others go to the tab
			// screen.
			if (!TextUtils.isEmpty(PrefHelper.getCompanyId())) {
				welcomeIntent = new Intent(this, WelcomeDashboardUserActivity.class);
			} else {
				welcomeIntent = new Intent(this, TabActivity.class);
			}
			startActivity(welcomeIntent);
		} else if (what == 14) {
			Intent intent = new Intent(this, LocationAttachmentActivity.class);
			// Seeds the picker with the saved location, as strings, when one exists. The pick
			// comes back in onActivityResult.
			LatLng location = PrefHelper.getLocationForYelp(true);
			if (location != null) {
				intent.putExtra("lat", "" + location.latitude);
				intent.putExtra("lng", "" + location.longitude);
			}
			intent.putExtra("textsearch", true);
			startActivityForResult(intent, PLACE_PICKER_REQUEST);
		} else if (what == 15) {
			PrefHelper.setFlag("file_opened", false);
			PrefHelper.setFlag("more_opened", false);
			PrefHelper.setFlag("bot_opened", false);
		} else if (what == 16) {
			Ui.confirm(this, R.string.reset_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only a positive answer acts, and the progress dialog is shown before the
					// reset starts.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Ui.progress(AdvancedStatsActivity.this, "Please Wait...");
						AlrerelApp.resetApp();
					}
				}
			});
		} else if (what == 17) {
			Ui.confirm(this, R.string.logout_confirmation, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Ui.progress(AdvancedStatsActivity.this, "Please Wait...");
						AlrerelApp.logout();
					}
				}
			});
		} else {
			Intent intent = new Intent(this, AdvancedStatsDetailsActivity.class);
			intent.putExtra("what", what);
			startActivity(intent);
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is stored. A cancelled picker leaves the saved location unchanged
        // and the screen open.
        if (requestCode == PLACE_PICKER_REQUEST) {
	        if (resultCode == RESULT_OK) {
		        Place place = (Place) data.getSerializableExtra("place");
		        PrefHelper.storeLocationForYelp(place.getGeometry().location.lat, place.getGeometry().location.lng);
				if (shouldFinishOnResult) {
					finish();
				}
	        }
        }
    }

    private void openHistoryRestoreActivity() {
	    Intent intent = new Intent(this, HistoryRestoreActivity.class);
	    startActivity(intent);
    }

    /**
     * Draws a separator below each visible row, across the padded width. For example, a row ending
     * at 120 px with no bottom margin and a 2 px drawable gets its divider from 120 to 122.
     */
    public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Resources resources) {
        	mDivider = resources.getDrawable(R.drawable.separator_horizontal);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * Binds each label, with its position, to a row; the list passed in is used as is.
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuItemViewHolder> {
        private List<String> mMenuItems = Lists.newArrayList();

        public MenuAdapter(List<String> menuItems) {
        	mMenuItems = menuItems;
        }

        @Override
        public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(AdvancedStatsActivity.this)
                    .inflate(R.layout.stats_menu_item, parent, false);
            return new MenuItemViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(MenuItemViewHolder holder, int position) {
            holder.render(mMenuItems.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mMenuItems.size();
        }
    }

	/**
	 * A row holds the code it runs on click, so render must set that code before a click.
	 */
	public class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView mItem;
        int what;

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            mItem = (TextView) itemView;
            mItem.setOnClickListener(this);
        }

        public void render(String item, int position) {
            mItem.setText(item);
            // The position is the default code; for example, row 9 opens history restore. The two
            // extra labels override it with their constants, whatever their position.
            what = position;
            switch (item) {
	            case SOCKET_CONNECTION_COUNTS:
		            what = IDX_SOCKET_CONNECTION_COUNTS;
		            break;
	            case NETWORK_USED:
		            what = IDX_NETWORK_USED;
		            break;

            }
        }

        @Override
        public void onClick(View view) {
	        openStatsDetails(what);
        }
    }
}
