/*
 * Lets a provider pick the time intervals they are available on one day and copy that choice to
 * any set of weekdays. onCreate reads the day index and title from the intent. It then builds two
 * grids of checkboxes: one per weekday, with the chosen day pre-checked, and one per interval,
 * pre-checked from the provider's stored availability for that day. Save sends both grids through
 * the shared WebService as JSON arrays of 0/1 and snapshots the same states into int arrays. When
 * a "providerScheduleSaved" WebEvent arrives, the snapshot is written into the provider's
 * availabilityTime for each checked weekday and the screen closes; events are only observed
 * between onResume and onPause.
 */
package com.lorvelin.android.myoncalldoc.activities.provider;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.Toast;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

import org.json.JSONArray;

public class EditScheduleActivity extends BaseToolbarActivity implements IObserver {

    private GridLayout mScheduleGrid;
    private GridLayout mDaysGrid;
    private Button mSaveButton;
    private WebService mWebService = WebService.getInstance();
    /**
     * Snapshot of the interval checkboxes taken at save time, in grid child order; null until the
     * first save.
     */
    private int[] mSavedDaySchedule;
    /**
     * Snapshot of the weekday checkboxes, one entry per weekday; 1 means the interval snapshot is
     * applied to that day on success.
     */
    private int[] mSavedWeekDays;
    private ProviderVO mProvider;
    private String[] mDaysInterval;
    /**
     * Index of the day being edited, used both to pre-check one weekday box and to pick the
     * provider's stored intervals; it is 0 when the intent carries no "dayNumber".
     */
    private int mSelectedDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra("dayName"));

        // The returned user is discarded; the provider is then read from the static
        // UserVO.provider.
        UserVO.getMe(this);
        mProvider = UserVO.provider;

        mSelectedDay = getIntent().getIntExtra("dayNumber", 0);
        mDaysInterval = DateUtils.getDayIntervals();

        getViewsFromLayout();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_provider_edit_schedule;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = true;
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause(){
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume(){
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("providerScheduleSaved")) {
                Toast t = Toast.makeText(
                        this,
                        R.string.standard_schedule_change,
                        Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                t.show();
                // Copies the saved snapshot into the in-memory provider before leaving, so code
                // reading UserVO.provider sees the new schedule without reloading.
                saveAvailabilityToUserInfo();
                this.onBackPressed();
            } else if (webEvent.code.equals("providerScheduleNotSaved")) {
                ToastUtils.show(this, getResources().getText(R.string.information_is_not_saved));
            }
        }
    }

    private void getViewsFromLayout() {
        mScheduleGrid = (GridLayout) findViewById(R.id.scheduleGrid);
        mDaysGrid = (GridLayout) findViewById(R.id.daysGrid);
        mSaveButton = (Button) findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSchedule();
            }
        });

        fillDaysData();
        fillDayIntervalsData();
    }

    private void saveSchedule() {
        String savedSchedule = getSchedule();
        String savedDays = getDays();
        // The request and the local snapshot both read the checkboxes at this moment, so the
        // arrays applied on success match what was sent.
        mWebService.saveProviderSchedule(this, savedSchedule, savedDays, UserVO.getMe(this).getToken(this));

        saveScheduleLocal();
    }

    private void saveScheduleLocal() {
        int len = mScheduleGrid.getChildCount();
        mSavedDaySchedule = new int[len];
        for (int i = 0; i < len; i++) {
            CheckBox daySchedule = (CheckBox) mScheduleGrid.getChildAt(i);
            mSavedDaySchedule[i] = daySchedule.isChecked() ? 1 : 0;
        }

        len = mDaysGrid.getChildCount();
        mSavedWeekDays = new int[len];
        for (int i = 0; i < len; i++) {
            CheckBox weekDay = (CheckBox) mDaysGrid.getChildAt(i);
            mSavedWeekDays[i] = weekDay.isChecked() ? 1 : 0;
        }
    }

    private void saveAvailabilityToUserInfo() {
        // An empty interval grid (see fillDayIntervalsData) yields an empty snapshot, and nothing
        // is written then.
        if (mSavedDaySchedule == null || mSavedDaySchedule.length == 0) {
            return;
        }
        if (mSavedWeekDays == null) {
            return;
        }

        int len = mSavedWeekDays.length;
        for (int i = 0; i < len; i++) {
            if (mSavedWeekDays[i] == 1) {
                // Every checked weekday index receives the same array instance; e.g. snapshot
                // [1,0,1] with weekdays [0,1,0,1,0,0,0] sets entries 1 and 3 to that one array.
                mProvider.availabilityTime.set(i, mSavedDaySchedule);
            }
        }
    }

    private void fillDaysData() {
        String[] days = DateUtils.daysInWeek;
        LayoutInflater inflater = LayoutInflater.from(this);
        int len = days.length;
        for (int i = 0; i < len; i++) {
            View v = inflater.inflate(R.layout.green_checkbox, mDaysGrid, false);
            CheckBox dayCheckbox = (CheckBox) v.findViewById(R.id.checkbox);
            // Only the weekday being edited starts checked; the user may check more to copy the
            // schedule to them.
            dayCheckbox.setChecked(i == mSelectedDay);
            dayCheckbox.setText(days[i]);
            dayCheckbox.setPadding((int) getResources().getDimension(R.dimen.checkbox_padding), 0, 0, 0);

            mDaysGrid.addView(dayCheckbox);
        }
    }

    private void fillDayIntervalsData() {
        // With no availability loaded, or a stored array whose length differs from the interval
        // labels, the schedule grid stays empty, so a save sends "[]" for the schedule.
        if (!mProvider.withAvailability) {
            return;
        }

        int[] selectedIntervals = mProvider.availabilityTime.get(mSelectedDay);
        if (selectedIntervals.length != mDaysInterval.length) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        int len = selectedIntervals.length;
        for (int i = 0; i < len; i++) {
            CheckBox dayCheckbox = (CheckBox) inflater.inflate(R.layout.green_checkbox, mDaysGrid, false)
                    .findViewById(R.id.checkbox);
            // A stored value of 1 marks an available interval; any other value leaves the box
            // unchecked.
            dayCheckbox.setChecked(selectedIntervals[i] == 1);
            dayCheckbox.setText(mDaysInterval[i]);
            dayCheckbox.setPadding((int) getResources().getDimension(R.dimen.checkbox_padding), 0, 0, 0);

            mScheduleGrid.addView(dayCheckbox);
        }
    }

    private String getSchedule() {
        int len = mScheduleGrid.getChildCount();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < len; i++) {
            CheckBox daySchedule = (CheckBox) mScheduleGrid.getChildAt(i);
            // Child order matches interval order, so e.g. checked, unchecked, checked serialises
            // as "[1,0,1]".
            jsonArray.put(daySchedule.isChecked() ? 1 : 0);
        }
        return jsonArray.toString();
    }

    private String getDays() {
        int len = mDaysGrid.getChildCount();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < len; i++) {
            CheckBox weekDay = (CheckBox) mDaysGrid.getChildAt(i);
            // One entry per weekday in DateUtils.daysInWeek order, e.g. only the third day checked
            // in a seven-day week gives "[0,0,1,0,0,0,0]".
            jsonArray.put(weekDay.isChecked() ? 1 : 0);
        }
        return jsonArray.toString();
    }
}
