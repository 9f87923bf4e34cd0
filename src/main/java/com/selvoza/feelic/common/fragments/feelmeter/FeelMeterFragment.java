/*
 * Shows a feel meter, either the connected user's or another user's, as a gauge, a line chart or a
 * colored calendar. refreshFragment fetches a GlobalFeelMeterResponse through PostServiceImpl,
 * keeps its meter in data and its calendar entries in calendarResponse, and then initData draws
 * today's figures and restores the last chosen view. The time spinner drives switchStatsDates,
 * which redraws the gauge and the chart for today, week, month or year. The segmented radio group
 * writes the static lastState, and initLastState turns it into visibility. Scores are fractions
 * from 0 to 1, and -1 means no data for that slot.
 */
package com.selvoza.feelic.common.fragments.feelmeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.model.Point;
import com.db.chart.view.LineChartView;
import com.db.chart.view.XController;
import com.db.chart.view.YController;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.bounce.BounceEaseOut;
import com.selvoza.feelic.R;
import com.selvoza.feelic.common.views.GaugeView;
import com.selvoza.feelic.common.views.SegmentedGroup;
import com.selvoza.feelic.core.entities.FeelMeterCalendar;
import com.selvoza.feelic.core.entities.FeelMeterResponse;
import com.selvoza.feelic.core.entities.GlobalFeelMeterResponse;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FeelMeterFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener
{
    /**
     * Set by a constructor or, when still null, from getActivity() in onCreateView; every string,
     * color, drawable and toast lookup goes through it.
     */
    Context context;
    /**
     * Profile whose meter is shown; null or the connected user's own id selects the connected
     * user's meter, and any non-null value also switches onCreateView to the header-less layout.
     */
    User user;
    RadioButton graphRadio;
    RadioButton meterRadio;
    RadioButton calendarRadio;
    RelativeLayout graphLayout;
    RelativeLayout gaugeLayout;
    SegmentedGroup segment;
    RelativeLayout mainLayout;
    ProgressBar progressWheel;
    TextView noFeelMeterShared;
    Spinner timeSpinner;
    /**
     * Period currently drawn, 0 today to 3 year, matching the spinner positions; starts at 0, so
     * the spinner's first selection of position 0 skips the reload and never reads data before it
     * arrives.
     */
    int currentTime;

    //-------------- calendar -----------------
    RelativeLayout calendarLayout;
    /**
     * Container the CaldroidFragment is placed into by initCalendar; its visibility is handled
     * apart from calendarLayout.
     */
    RelativeLayout calendarView;
    /**
     * Recreated on each onCreateView; it only accepts date colors after onCaldroidViewCreated has
     * set isCalendarCreated.
     */
    CaldroidFragment calendarFragment;
    //-----------------------------------------

    //----------------- gauge -----------------
    GaugeView gaugeView;
    TextView gaugeTimeHeader;
    TextView gaugePercValue;
    ImageView gaugeSadIcon;
    ImageView gaugeHappyIcon;
    RelativeLayout gaugeMainLayout;
    //-----------------------------------------

    //---------------- graph ------------------
    TextView mLineTooltip;
    TextView graphTimeHeader;
    TextView graphPercValue;
    RelativeLayout graphView;
    LineChartView lineChartView;
    //-----------------------------------------

    // response
    FeelMeterResponse data;
    /**
     * Replaced by each successful response; initCalendarData fills each item's calendarDateTime,
     * which onSelectDate later matches against.
     */
    List<FeelMeterCalendar> calendarResponse = new ArrayList<FeelMeterCalendar>();
    //-----------------------------------------
    boolean isCalendarCreated;
    /**
     * Static, so the chosen view ("gauge", "graph" or "calendar") is shared by all instances and
     * carries over when the fragment is created again.
     */
    static String lastState = "gauge";

    /**
     * getActivity() returns null before the fragment is attached, so context stays null here and
     * onCreateView fills it.
     */
    public FeelMeterFragment()
    {
        context = getActivity();
    }

    /**
     * Keeps the given context; like the other argument constructors it is not used when the system
     * recreates the fragment, which calls the no-argument one.
     */
    @SuppressLint("ValidFragment")
    public FeelMeterFragment(Context context)
    {
        this.context = context;
    }

    /**
     * A non-null user here makes onCreateView hide the headers and load that user's shared meter
     * instead of the connected user's.
     */
    @SuppressLint("ValidFragment")
    public FeelMeterFragment(User u, Context context)
    {
        this.user = u;
        this.context = context;
        // The system hands the arguments back when it recreates the fragment with no user.
        Bundle args = new Bundle();
        args.putSerializable("user", u);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Fragments made with the no-argument constructor get their context here, and a recreated
        // one its user.
        if (context == null) context = getActivity();
        if (user == null && getArguments() != null) user = (User) getArguments().getSerializable("user");

        View view = inflater.inflate(R.layout.feelmeter_fragment, container, false);

        gaugeView = (GaugeView) view.findViewById(R.id.gauge_view);
        gaugeSadIcon = (ImageView) view.findViewById(R.id.gauge_sad_smiley);
        gaugeHappyIcon = (ImageView) view.findViewById(R.id.gauge_happy_smiley);
        gaugeTimeHeader = (TextView) view.findViewById(R.id.gauge_header_title_day);
        gaugePercValue = (TextView) view.findViewById(R.id.gauge_perc_value);
        gaugeLayout = (RelativeLayout) view.findViewById(R.id.gauge_meter);
        gaugeMainLayout = (RelativeLayout) view.findViewById(R.id.gauge_layout);
        segment = (SegmentedGroup) view.findViewById(R.id.segment);
        meterRadio = (RadioButton) view.findViewById(R.id.seg_meter_btn);
        graphRadio = (RadioButton) view.findViewById(R.id.seg_graph_btn);
        calendarRadio = (RadioButton) view.findViewById(R.id.seg_calendar_btn);
        graphView = (RelativeLayout) view.findViewById(R.id.graph_view);
        lineChartView = (LineChartView) view.findViewById(R.id.linechart);
        graphTimeHeader = (TextView) view.findViewById(R.id.graph_header_title_day);
        graphPercValue = (TextView) view.findViewById(R.id.graph_perc_value);
        graphLayout = (RelativeLayout) view.findViewById(R.id.graph_meter);
        calendarLayout = (RelativeLayout) view.findViewById(R.id.calendar_meter);
        calendarView = (RelativeLayout) view.findViewById(R.id.calendar_view);
        // Registers this fragment for tab changes; onCheckedChanged maps each button id to a
        // lastState value.
        segment.setTintColor(Color.DKGRAY);
        segment.setOnCheckedChangeListener(this);
        mainLayout = (RelativeLayout) view.findViewById(R.id.mainLayout);
        progressWheel = (ProgressBar) view.findViewById(R.id.progress_bar);
        noFeelMeterShared = (TextView) view.findViewById(R.id.no_feel_meter_shared);
        timeSpinner = (Spinner) view.findViewById(R.id.time_spinner);

        // Spinner positions are handed straight to switchStatsDates, which only acts on positions
        // 0 to 3.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                    R.array.feel_meter_time_values, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        timeSpinner.setAdapter(adapter);
        timeSpinner.setOnItemSelectedListener(this);

        // On a profile view the three titles are hidden, so the percentage texts are pinned to the
        // top with a dimension margin, the gauge block is pinned to the bottom with a fixed
        // height, and the calendar gets a fixed height with equal side margins.
        if (user != null)
        {
            LinearLayout gaugeHeader = (LinearLayout) view.findViewById(R.id.gauge_header_title);
            LinearLayout graphHeader = (LinearLayout) view.findViewById(R.id.graph_header_title);
            LinearLayout calendarHeader = (LinearLayout) view.findViewById(R.id.calendar_header_title);
            int topMargin = 0, lM = 0, rM = 0;

            gaugeHeader.setVisibility(View.GONE);
            graphHeader.setVisibility(View.GONE);
            calendarHeader.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params_gauge = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params_gauge.addRule(RelativeLayout.BELOW, R.id.gauge_header_title);
            params_gauge.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            topMargin = (int) context.getResources().getDimension(R.dimen.profile_header_gauge_margin_top);
            params_gauge.setMargins(0, topMargin, 0, 0);

            RelativeLayout.LayoutParams params_graph = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params_graph.addRule(RelativeLayout.BELOW, R.id.graph_header_title);
            params_graph.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            topMargin = (int) context.getResources().getDimension(R.dimen.profile_header_gauge_margin_top);
            params_graph.setMargins(0, topMargin, 0, 0);

            RelativeLayout.LayoutParams params_gauge_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) context.getResources().getDimension(R.dimen.feel_meter_gauge_layout_height));
            params_gauge_layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            int bottomMargin = (int) context.getResources().getDimension(R.dimen.profile_header_gauge_layout_bottom_margin);
            params_gauge_layout.setMargins(0, 0, 0, bottomMargin);

            RelativeLayout.LayoutParams params_calendar_view = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) context.getResources().getDimension(R.dimen.feel_meter_calendar_height));
            // The same start margin is used on both sides so the calendar stays centered.
            lM = rM = (int) context.getResources().getDimension(R.dimen.feel_meter_calendar_margin_start);
            params_calendar_view.setMargins(lM, 0, rM, 0);

            gaugePercValue.setLayoutParams(params_gauge);
            graphPercValue.setLayoutParams(params_graph);
            gaugeMainLayout.setLayoutParams(params_gauge_layout);
            calendarView.setLayoutParams(params_calendar_view);
        }

        // With no tooltip shown, a tap shows one for the tapped entry; with one shown,
        // dismissLineTooltip animates it out and then shows the tooltip for the tapped entry, so a
        // tap on any point moves the tooltip there.
        lineChartView.setOnEntryClickListener(new OnEntryClickListener()
        {
            @Override
            public void onClick(int setIndex, int entryIndex, Rect rect)
            {
                if (mLineTooltip == null)
                    showLineTooltip(setIndex, entryIndex, rect);
                else
                    dismissLineTooltip(setIndex, entryIndex, rect);
            }
        });


        // A tap on the chart away from an entry passes entryIndex -1, so the tooltip is removed
        // and nothing is shown in its place.
        lineChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mLineTooltip != null)
                    dismissLineTooltip(-1,-1,null);
            }
        });

        // The calendar is set up before the request starts so initData can find calendarFragment;
        // if the data comes back first, onCaldroidViewCreated applies the colors instead.
        initCalendar();

        refreshFragment();

        return view;
    }

    /**
     * Unknown lastState values match no branch and leave visibility as it is. The graph is hidden
     * with INVISIBLE, so it still takes part in layout, while the other panels use GONE; the
     * spinner is hidden in the calendar view because the calendar has no periods.
     */
    private void initLastState()
    {
        if (lastState.equals("gauge"))
        {
            graphLayout.setVisibility(View.INVISIBLE);
            gaugeLayout.setVisibility(View.VISIBLE);
            calendarLayout.setVisibility(View.GONE);
            calendarView.setVisibility(View.GONE);
            timeSpinner.setVisibility(View.VISIBLE);
            meterRadio.setChecked(true);
            graphRadio.setChecked(false);
            calendarRadio.setChecked(false);
        }
        else if (lastState.equals("graph"))
        {
            graphLayout.setVisibility(View.VISIBLE);
            gaugeLayout.setVisibility(View.GONE);
            calendarLayout.setVisibility(View.GONE);
            calendarView.setVisibility(View.GONE);
            timeSpinner.setVisibility(View.VISIBLE);
            meterRadio.setChecked(false);
            graphRadio.setChecked(true);
            calendarRadio.setChecked(false);
        }
        else if (lastState.equals("calendar"))
        {
            graphLayout.setVisibility(View.INVISIBLE);
            gaugeLayout.setVisibility(View.GONE);
            calendarLayout.setVisibility(View.VISIBLE);
            calendarView.setVisibility(View.VISIBLE);
            timeSpinner.setVisibility(View.GONE);
            meterRadio.setChecked(false);
            graphRadio.setChecked(false);
            calendarRadio.setChecked(true);
        }
    }

    /**
     * Does nothing while context is null. It hides the content behind the progress wheel and asks
     * for either the viewed user's shared meter or the connected user's own, compared by id
     * without regard to case. On success initData runs before stopSpinnerActivity, so
     * initLastState can show calendarView again, which startSpinnerActivity had hidden.
     */
    synchronized public void refreshFragment()
    {
        if (context != null)
        {
            User cUser = Preferences.getInstance().getConnectedUser();

            startSpinnerActivity();

            if (user != null && !user.userId.equalsIgnoreCase(cUser.userId))
            {
                PostServiceImpl.getUserGlobalFeelMeter(cUser.userId, cUser.password, user.userId, new CallbackService<GlobalFeelMeterResponse>()
                {
                    @Override
                    public void successResponse(GlobalFeelMeterResponse res)
                    {
                        noFeelMeterShared.setVisibility(View.GONE);
                        data = res.meter;
                        calendarResponse = res.calendar;
                        initData();
                        stopSpinnerActivity();
                    }

                    @Override
                    public void failureResponse(int status)
                    {
                        // A 401 on another user's meter means it is not shared with the connected
                        // user; any other status shows the no-connection message. In both cases
                        // the wheel is hidden but mainLayout stays hidden.
                        if (status == 401)
                        {
                            noFeelMeterShared.setText(context.getString(R.string.feelmeter_no_shared));
                            noFeelMeterShared.setVisibility(View.VISIBLE);
                            progressWheel.setVisibility(View.GONE);
                        }
                        else
                        {
                            noFeelMeterShared.setText(context.getString(R.string.warning_no_connection));
                            noFeelMeterShared.setVisibility(View.VISIBLE);
                            progressWheel.setVisibility(View.GONE);
                        }
                    }
                });
            }
            else
            {
                PostServiceImpl.getGlobalFeelMeter(cUser.userId, cUser.password, new CallbackService<GlobalFeelMeterResponse>()
                {
                    @Override
                    public void successResponse(GlobalFeelMeterResponse res)
                    {
                        noFeelMeterShared.setVisibility(View.GONE);
                        data = res.meter;
                        calendarResponse = res.calendar;
                        initData();
                        stopSpinnerActivity();
                    }

                    @Override
                    public void failureResponse(int status)
                    {
                        // The own-meter request treats every failure status as a lost connection.
                        noFeelMeterShared.setText(context.getString(R.string.warning_no_connection));
                        noFeelMeterShared.setVisibility(View.VISIBLE);
                        progressWheel.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Builds a fresh month calendar for the current date and places it into calendar_view through
     * the fragment's own manager. isCalendarCreated is cleared first so initData will not color a
     * calendar whose view does not exist yet.
     */
    private void initCalendar()
    {
        isCalendarCreated = false;
        calendarFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so +1 gives 1 to 12; in March it gives 2 + 1 = 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        // Only the weeks the month needs are drawn, not a fixed six rows.
        args.putBoolean("sixWeeksInCalendar", false);

        final CaldroidListener listener = new CaldroidListener()
        {

            // Finds the first entry whose parsed date equals the tapped date and toasts its
            // check-in count, rounded percentage and mood. For calendarPerc 0.734 and
            // calendarCheckin 5 it shows "5 feelings, 73.0% Happy", since round returns a double.
            // Dates with no entry show nothing.
            @Override
            public void onSelectDate(Date date, View view)
            {
                for (FeelMeterCalendar item : calendarResponse)
                {
                    if (item.calendarDateTime.equals(date))
                    {
                        // Exactly 0.5 stays Neutral; the thresholds match the calendar colors in
                        // initCalendarData.
                        String feelState = "Neutral";

                        if (item.calendarPerc > 0.5) feelState = "Happy";
                        else if (item.calendarPerc < 0.5) feelState = "Sad";

                        Toast.makeText(context, item.calendarCheckin + " feelings, " + round(item.calendarPerc * 100.0, 0) + "% " + feelState, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }

            @Override
            public void onChangeMonth(int month, int year)
            {
            }

            @Override
            public void onLongClickDate(Date date, View view)
            {
            }

            // Runs once the calendar's views exist, which is the first point where the month title
            // and date cells can be styled.
            @Override
            public void onCaldroidViewCreated()
            {
                isCalendarCreated = true;
                TextView textView = calendarFragment.getMonthTitleTextView();
                textView.setTextSize(14);
                textView.setTextColor(Color.BLACK);
                initCalendarData();
            }
        };

        calendarFragment.setCaldroidListener(listener);
        calendarFragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.calendar_view, calendarFragment);
        // commitAllowingStateLoss lets the transaction go through even after the host has saved
        // its state, instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Parses each entry's date string into calendarDateTime, which onSelectDate needs, and colors
     * that date: green above 0.5, orange below, grey at exactly 0.5, each with white text.
     * refreshView then redraws the grid so the new colors appear.
     */
    private void initCalendarData()
    {
        Log.e("FEELMETER", "CALENDAR/" + calendarResponse.size());
        for (FeelMeterCalendar item : calendarResponse)
        {
            item.calendarDateTime = Utils.getCalendarDateFromString(item.calendarDate);
            if (item.calendarPerc > 0.5)
            {
                calendarFragment.setBackgroundDrawableForDate(context.getResources().getDrawable(R.drawable.green_background), item.calendarDateTime);
                calendarFragment.setTextColorForDate(R.color.white, item.calendarDateTime);
            }
            else if (item.calendarPerc < 0.5)
            {
                calendarFragment.setBackgroundDrawableForDate(context.getResources().getDrawable(R.drawable.orange_background), item.calendarDateTime);
                calendarFragment.setTextColorForDate(R.color.white, item.calendarDateTime);
            }
            else
            {
                calendarFragment.setBackgroundDrawableForDate(context.getResources().getDrawable(R.drawable.grey_background), item.calendarDateTime);
                calendarFragment.setTextColorForDate(R.color.white, item.calendarDateTime);
            }
        }

        calendarFragment.refreshView();
    }

    /**
     * Draws today's figures (period 0) in both gauge and chart, colors the calendar only if its
     * view already exists, and restores the last chosen view. currentTime is left as it is.
     */
    synchronized private void initData()
    {
        double d = data.today.sumStats;
        loadGaugeData((float) d, 0);
        loadGraphData(data.today.stats, data.today.sumStats, 0);
        if (calendarFragment != null && isCalendarCreated) initCalendarData();
        initLastState();
        timeSpinner.setSelection(0);
    }

    /**
     * p is a fraction, or -1 for no data. Valid values are shown truncated, so 0.678 becomes "67
     * %". For -1 the text reads "-- %" and the needle is set to 0.5, which then falls into the
     * neutral branch below. A time outside 0 to 3 leaves the header unchanged.
     */
    private void loadGaugeData(float p, int time)
    {
        if (p == -1)
        {
            gaugePercValue.setText("-- %");
            p = 0.5f;
        }
        else
        {
            int v = (int) (p * 100);
            gaugePercValue.setText(v + " %");
        }
        gaugeView.loadData(p);

        if (time == 0) gaugeTimeHeader.setText(context.getString(R.string.this_today));
        else if (time == 1) gaugeTimeHeader.setText(context.getResources().getString(R.string.this_week));
        else if (time == 2) gaugeTimeHeader.setText(context.getResources().getString(R.string.this_month));
        else if (time == 3) gaugeTimeHeader.setText(context.getString(R.string.this_year));

        // Below 0.5 lights the sad icon and above 0.5 the happy one; exactly 0.5, including the
        // no-data case, disables both and uses the neutral color.
        if (p < 0.5)
        {
            gaugeSadIcon.setImageResource(R.drawable.sad_gauge_enabled);
            gaugeHappyIcon.setImageResource(R.drawable.happy_gauge_disabled);
            gaugePercValue.setTextColor(context.getResources().getColor(R.color.sad_color));
        }
        else if (p > 0.5)
        {
            gaugeSadIcon.setImageResource(R.drawable.sad_gauge_disabled);
            gaugeHappyIcon.setImageResource(R.drawable.happy_gauge_enabled);
            gaugePercValue.setTextColor(context.getResources().getColor(R.color.happy_color));
        }
        else
        {
            gaugeSadIcon.setImageResource(R.drawable.sad_gauge_disabled);
            gaugeHappyIcon.setImageResource(R.drawable.happy_gauge_disabled);
            gaugePercValue.setTextColor(context.getResources().getColor(R.color.neutral_color));
        }
    }

    /**
     * Clears any tooltip, animation and old data before building a new line set. mLineTooltip is
     * nulled so the next entry tap shows rather than dismisses. stats must hold at least 4, 7, 4
     * or 12 values for time 0, 1, 2 or 3; -1 in sumStats or stats means no data.
     */
    private void loadGraphData(List<Double> stats, Double sumStats, int time)
    {
        lineChartView.dismissAllTooltips();
        mLineTooltip = null;
        lineChartView.stopAnimate();
        lineChartView.reset();

        // sumStats is unboxed, so this compares its numeric value with -1; it is then set to 0.5
        // so the color below is neutral.
        if (sumStats == -1)
        {
            graphPercValue.setText("-- %");
            sumStats = 0.5;
        }
        else
        {
            // Truncates like the gauge: 0.678 shows "67 %".
            int v = (int) (sumStats.floatValue() * 100);
            graphPercValue.setText(v + " %");
        }

        if (sumStats < 0.5)
            graphPercValue.setTextColor(context.getResources().getColor(R.color.sad_color));
        else if (sumStats > 0.5)
            graphPercValue.setTextColor(context.getResources().getColor(R.color.happy_color));
        else
            graphPercValue.setTextColor(context.getResources().getColor(R.color.neutral_color));

        if (time == 0)
            graphTimeHeader.setText(context.getResources().getString(R.string.this_today));
        else if (time == 1)
            graphTimeHeader.setText(context.getResources().getString(R.string.this_week));
        else if (time == 2)
            graphTimeHeader.setText(context.getResources().getString(R.string.this_month));
        else if (time == 3)
            graphTimeHeader.setText(context.getResources().getString(R.string.this_year));

        LineSet data = new LineSet();
        if (time == 0)
        {
            // Each day is split into four six-hour slots, and each value goes through
            // getFloatValueForGraph.
            data.addPoint(new Point("00h-06h", getFloatValueForGraph(stats.get(0))));
            data.addPoint(new Point("06h-12h", getFloatValueForGraph(stats.get(1))));
            data.addPoint(new Point("12h-18h", getFloatValueForGraph(stats.get(2))));
            data.addPoint(new Point("18h-00h", getFloatValueForGraph(stats.get(3))));
        }
        else if (time == 1)
        {
            data.addPoint(new Point("Mon", getFloatValueForGraph(stats.get(0))));
            data.addPoint(new Point("Tue", getFloatValueForGraph(stats.get(1))));
            data.addPoint(new Point("Wed", getFloatValueForGraph(stats.get(2))));
            data.addPoint(new Point("Thu", getFloatValueForGraph(stats.get(3))));
            data.addPoint(new Point("Fri", getFloatValueForGraph(stats.get(4))));
            data.addPoint(new Point("Sat", getFloatValueForGraph(stats.get(5))));
            data.addPoint(new Point("Sun", getFloatValueForGraph(stats.get(6))));
        }
        else if (time == 2)
        {
            // The month is shown as four weekly points.
            data.addPoint(new Point("First Week", getFloatValueForGraph(stats.get(0))));
            data.addPoint(new Point("Second", getFloatValueForGraph(stats.get(1))));
            data.addPoint(new Point("Third", getFloatValueForGraph(stats.get(2))));
            data.addPoint(new Point("Last Week", getFloatValueForGraph(stats.get(3))));
        }
        else if (time == 3)
        {
            data.addPoint(new Point("Jan", getFloatValueForGraph(stats.get(0))));
            data.addPoint(new Point("Fev", getFloatValueForGraph(stats.get(1))));
            data.addPoint(new Point("Mar", getFloatValueForGraph(stats.get(2))));
            data.addPoint(new Point("Apr", getFloatValueForGraph(stats.get(3))));
            data.addPoint(new Point("May", getFloatValueForGraph(stats.get(4))));
            data.addPoint(new Point("Jun", getFloatValueForGraph(stats.get(5))));
            data.addPoint(new Point("Jul", getFloatValueForGraph(stats.get(6))));
            data.addPoint(new Point("Aug", getFloatValueForGraph(stats.get(7))));
            data.addPoint(new Point("Sep", getFloatValueForGraph(stats.get(8))));
            data.addPoint(new Point("Oct", getFloatValueForGraph(stats.get(9))));
            data.addPoint(new Point("Nov", getFloatValueForGraph(stats.get(10))));
            data.addPoint(new Point("Dec", getFloatValueForGraph(stats.get(11))));
        }
        data.setDots(true).setDotsColor(Color.DKGRAY).setDotsRadius(6).setLineThickness(5).setLineColor(Color.DKGRAY).setDashed(false).setSmooth(true);

        Paint grid = new Paint();
        grid.setColor(Color.LTGRAY);
        grid.setStyle(Paint.Style.STROKE);
        grid.setAntiAlias(true);
        grid.setStrokeWidth(1);

        // The points bounce into place, overlapping each other's animation by 0.6.
        Animation anim = new Animation().setEasing(new BounceEaseOut()).setOverlap(0.6f).setEndAction(null);

        lineChartView.addData(data);
        // Plotted values run from 0 to 2 after getFloatValueForGraph doubles them, so the axis
        // tops out at 2 with a step of 1, and the Y labels and axis are hidden because raw plot
        // values mean nothing to the user.
        lineChartView.setGrid(grid).setVerticalGrid(grid).setHorizontalGrid(grid).setYLabels(YController.LabelPosition.NONE).setYAxis(false)
                .setXLabels(XController.LabelPosition.OUTSIDE).setXAxis(true)
                .setMaxAxisValue(2,1)
                .animate(anim);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Stores the chosen view in the static lastState before applying it, so a later refresh or
        // a recreated fragment opens on the same view.
        switch (checkedId)
        {
            case R.id.seg_meter_btn:
                lastState = "gauge";
                initLastState();
                break;
            case R.id.seg_graph_btn:
                lastState = "graph";
                initLastState();
                break;
            case R.id.seg_calendar_btn:
                lastState = "calendar";
                initLastState();
                break;
        }
    }

    /**
     * Redraws gauge and chart only when the period actually changes, so choosing the current
     * period again does nothing. State values outside 0 to 3 are ignored. For state 2 it reads
     * data.month, shows its sumStats on the gauge and plots its four weekly values.
     */
    private void switchStatsDates(int state)
    {
        double d;

        switch (state)
        {
            case 0:
                if (currentTime != 0)
                {
                    currentTime = 0;
                    d = data.today.sumStats;
                    loadGaugeData((float) d, 0);
                    loadGraphData(data.today.stats, data.today.sumStats, 0);
                }
                break;
            case 1:
                if (currentTime != 1)
                {
                    currentTime = 1;
                    d = data.week.sumStats;
                    loadGaugeData((float) d, 1);
                    loadGraphData(data.week.stats, data.week.sumStats, 1);
                }
                break;
            case 2:
                if (currentTime != 2)
                {
                    currentTime = 2;
                    d = data.month.sumStats;
                    loadGaugeData((float) d, 2);
                    loadGraphData(data.month.stats, data.month.sumStats, 2);
                }
                break;
            case 3:
                if (currentTime != 3)
                {
                    currentTime = 3;
                    d = data.year.sumStats;
                    loadGaugeData((float) d, 3);
                    loadGraphData(data.year.stats, data.year.sumStats, 3);
                }
                break;
        }
    }

    /**
     * Hides both the main content and the calendar container while a request is running.
     */
    private void startSpinnerActivity()
    {
        calendarView.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
    }

    /**
     * Does not show calendarView again; initLastState decides that from lastState.
     */
    private void stopSpinnerActivity()
    {
        mainLayout.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);
    }

    /**
     * Doubles a fraction onto the chart's 0 to 2 scale, so 0.3 plots as 0.6; -1 (no data) plots as
     * 1, the same height as a neutral 0.5.
     */
    private float getFloatValueForGraph(Double value)
    {
        float v = 1f;
        if (value != -1) v = (float) value.doubleValue() * 2f;
        return v;
    }

    /**
     * Reads the raw value for the tapped entry from the current period's list; -1 stays -1 and
     * shows "--". Other values are rounded to two places and then shown as a whole percentage, so
     * 0.6789 becomes 0.68 and then "68.0 %". The 60dp tooltip is centered on the entry: at 2x
     * density it is 120px wide, so a centerX of 200px gives a leftMargin of 140.
     */
    @SuppressLint("NewApi")
    private void showLineTooltip(int setIndex, int entryIndex, final Rect rect)
    {
        Double value = -1d;

        if (currentTime == 0 && data.today.stats.get(entryIndex) != -1)
            value = data.today.stats.get(entryIndex);
        else if (currentTime == 1 && data.week.stats.get(entryIndex) != -1)
            value = data.week.stats.get(entryIndex);
        else if (currentTime == 2 && data.month.stats.get(entryIndex) != -1)
            value = data.month.stats.get(entryIndex);
        else if (currentTime == 3 && data.year.stats.get(entryIndex) != -1)
            value = data.year.stats.get(entryIndex);

        value = round(value, 2);
        mLineTooltip = (TextView) getActivity().getLayoutInflater().inflate(R.layout.feel_meter_graph_circular_tooltip, null);

        if (value != -1)
            mLineTooltip.setText(round(value * 100, 0) + " %");
        else
            mLineTooltip.setText("--");

        // Make sure the tooltip will be centered
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) Tools.fromDpToPx(60), (int) Tools.fromDpToPx(60));
        layoutParams.leftMargin = rect.centerX() - layoutParams.width / 2;
        layoutParams.topMargin = rect.centerY() - layoutParams.height / 2;

        mLineTooltip.setLayoutParams(layoutParams);

        // Execute the entry animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            // Scales from the tooltip's center, from 0 to full size, fading in and turning one
            // full circle over 150 ms.
            mLineTooltip.setPivotX(layoutParams.width / 2);
            mLineTooltip.setPivotY(layoutParams.height / 2);
            mLineTooltip.setAlpha(0);
            mLineTooltip.setScaleX(0);
            mLineTooltip.setScaleY(0);
            mLineTooltip.animate().setDuration(150).alpha(1).scaleX(1).scaleY(1).rotation(360).setInterpolator(new DecelerateInterpolator(1.5f));
        }

        lineChartView.showTooltip(mLineTooltip);
    }

    /**
     * On API 16 and up the tooltip shrinks and fades for 100 ms, and only then is it removed and
     * the next one shown; mLineTooltip stays non-null during that time, so taps made then are
     * routed here again. Older versions dismiss at once. entryIndex -1 means nothing is shown
     * afterwards.
     */
    @SuppressLint("NewApi")
    private void dismissLineTooltip(final int setIndex, final int entryIndex,      final Rect rect)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mLineTooltip.animate().setDuration(100).scaleX(0).scaleY(0).alpha(0).setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lineChartView.removeView(mLineTooltip);
                            mLineTooltip = null;
                            if (entryIndex != -1)
                                showLineTooltip(setIndex, entryIndex, rect);
                        }
                    });
        }
        else
        {
            lineChartView.dismissTooltip(mLineTooltip);
            mLineTooltip = null;
            if (entryIndex != -1)
                showLineTooltip(setIndex, entryIndex, rect);
        }
    }

    /**
     * Scales by 10^places, rounds with Math.round (halves go up) and scales back: round(0.6789, 2)
     * gives 67.89, then 68, then 0.68. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places)
    {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Hides the wheel when the fragment stops; mainLayout keeps whatever visibility it had.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        progressWheel.setVisibility(View.GONE);
    }

    /**
     * The position is used directly as the period index, so the order of the spinner's array must
     * match 0 today, 1 week, 2 month and 3 year.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        switchStatsDates(position);
    }

    /**
     * Losing the selection keeps the period that is currently drawn.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
}
