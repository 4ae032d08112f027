/*
 * Shows one device measurement over a chosen day, week, month or year: a history line chart or,
 * for the energy type, a single Wh total. The chart type arrives as an intent extra and is mapped
 * to the dataType code sent to the server. getTime moves CurrentDate, updates the period label and
 * calls httpgetdata. That request's callback refills the shared point and axis lists and the y
 * range, then posts messages to the handler. The handler either shows the total or calls
 * generateData, which turns those lists and the y range into axes, a viewport and the chart.
 */
package com.solverel.perfectpower.main.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseActivity;
import com.solverel.perfectpower.util.LogUtils;
import com.solverel.perfectpower.util.ToolUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史曲线页面
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class ChartActivity extends BaseActivity {

	@ViewInject(R.id.part_titlebar_center_text)
	private TextView mTitleTv;

	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageButton mBackBtn;

	@ViewInject(R.id.chart_top_radioA)
	private RadioButton mRadioA;

	@ViewInject(R.id.chart_top_radioB)
	private RadioButton mRadioB;

	@ViewInject(R.id.chart_top_radioC)
	private RadioButton mRadioC;

	@ViewInject(R.id.chart_top_radioD)
	private RadioButton mRadioD;

	@ViewInject(R.id.chart_top_radioE)
	private RadioButton mRadioE;

	@ViewInject(R.id.chart_center_text)
	private TextView mCenterTv;

	@ViewInject(R.id.chart_left_arrow_RL)
	private RelativeLayout mLeftRL;

	@ViewInject(R.id.chart_right_arrow_RL)
	private RelativeLayout mRightRL;

	@ViewInject(R.id.chart_linechart)
	private LineChartView mLineChartV;

	@ViewInject(R.id.chart_power_null)
	private RelativeLayout mNullRL;

	@ViewInject(R.id.chart_power_LL)
	private LinearLayout mPowerLL;

	@ViewInject(R.id.chart_power_tv)
	private TextView mPowerTv;

	/** (1:日 2:周 3:月 4:年) */
	private String TimeType = "1";

	/** 要显示的数据类型(1：发电 2：电池电压 3：内部温度 4：电量 5：是否连接太阳能板 6：是否连接风力发电机 7：是否交流充电) */
	private String MyDataType;

	/** 当前时间 */
	private Date CurrentDate;

	/** 当前时间(上传给服务器的数据) */
	private String Current;

	// Rebuilt on every render by generateData; it holds the single line plus both axes given to
	// the chart view.
	private LineChartData data;

	// X axis labels; generateX appends to this list, so the success callback must clear it before
	// each render or labels from earlier periods would pile up.
	private List<AxisValue> axisValues = new ArrayList<AxisValue>();
	// Y axis labels appended by generateY; cleared together with the other lists in the success
	// callback.
	private List<AxisValue> axisYValues = new ArrayList<AxisValue>();
	// Chart points filled by the success callback, with x converted from the server time string
	// according to TimeType.
	private List<PointValue> values = new ArrayList<PointValue>();

	// Integer part of the first y value when dataType is "4"; an empty string here makes the
	// handler show the no-data view instead of the total.
	private String ThePowerUser;
	
	// Both bounds start at the sentinels set in httpgetdata and are widened by every parsed y;
	// generateY and resetViewport round them outward to multiples of 10.
	private float maxy;// Y轴中的最大值
	private float miny;// Y轴中的最小值

	// Message codes: 1 hides the loading box, 2 shows the network error, 3 renders the result
	// already stored in the fields by the success callback.
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				SVProgressHUD.dismiss(mContext);
				break;

			case 2:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_error));
				break;

			case 3:
				// Type "4" never draws a chart; it shows either the no-data view or the power
				// total text.
				if (MyDataType.equals("4")) {
					if (TextUtils.isEmpty(ThePowerUser)) {
						mNullRL.setVisibility(View.VISIBLE);
						mPowerLL.setVisibility(View.GONE);
						mLineChartV.setVisibility(View.GONE);
					} else {
						mPowerTv.setText(ThePowerUser + " Wh");
						mNullRL.setVisibility(View.GONE);
						mPowerLL.setVisibility(View.VISIBLE);
						mLineChartV.setVisibility(View.GONE);
					}
				} else {
					// dataLength is the size of the server list from the last successful request,
					// so an empty list shows the no-data view rather than an empty chart.
					if (dataLength > 0) {
						mNullRL.setVisibility(View.GONE);
						mPowerLL.setVisibility(View.GONE);
						mLineChartV.setVisibility(View.VISIBLE);
						generateData();
					} else {
						mNullRL.setVisibility(View.VISIBLE);
						mPowerLL.setVisibility(View.GONE);
						mLineChartV.setVisibility(View.GONE);
					}
				}
				break;

			default:
				break;
			}
		};
	};

	/** 服务器返回的数据条数 */
	private int dataLength = 0;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_chart);
		// Injection must run before initview, because initview and setclick use the annotated view
		// fields.
		ViewUtils.inject(this);
		initview();
		setclick();
	}

	@Override
	public void initview() {
		mTitleTv.setText(getIntent().getStringExtra("solverelChartType"));
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		mBackBtn.setVisibility(View.VISIBLE);
		// Day is preselected to match the initial TimeType of "1".
		mRadioB.setChecked(true);
		// 禁止缩放
		mLineChartV.setZoomEnabled(false);
		// 禁止滚动
		mLineChartV.setScrollEnabled(false);
		// Starts the first request, so the screen loads data as soon as it is created.
		initdata();
	}

	@Override
	public void setclick() {
		mBackBtn.setOnClickListener(this);
		mLeftRL.setOnClickListener(this);
		mRightRL.setOnClickListener(this);
		mRadioB.setOnClickListener(this);
		mRadioC.setOnClickListener(this);
		mRadioD.setOnClickListener(this);
		mRadioE.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Period buttons keep CurrentDate and only change TimeType, so switching period stays
		// around the same date; the arrows step one period back or forward.
		switch (v.getId()) {
		case R.id.chart_top_radioB:
			// 按天
			TimeType = "1";
			getTime(0);
			break;

		case R.id.chart_top_radioC:
			// 按周
			TimeType = "2";
			getTime(0);
			break;

		case R.id.chart_top_radioD:
			// 按月
			TimeType = "3";
			getTime(0);
			break;

		case R.id.chart_top_radioE:
			// 按年
			TimeType = "4";
			getTime(0);
			break;

		case R.id.chart_left_arrow_RL:
			getTime(-1);
			break;

		case R.id.chart_right_arrow_RL:
			getTime(1);
			break;

		case R.id.part_titlebar_left_imagebtn:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 获取日期
	 * 
	 * @param add
	 *            当前时间的推移，正负多少位
	 */
	private void getTime(int add) {
		// The label is taken from the old CurrentDate shifted by add, and then CurrentDate itself
		// is moved by the same amount, so the label and the stored date stay in step; add 0 only
		// reformats for the current period.
		if ("1".equals(TimeType)) {
			mCenterTv.setText(ToolUtils.getCurrentDay(CurrentDate, add));
			CurrentDate = ToolUtils.getCurrentDayDate(CurrentDate, add);
		} else if ("2".equals(TimeType)) {
			mCenterTv.setText(ToolUtils.getCurrentWeek(CurrentDate, add));
			CurrentDate = ToolUtils.getCurrentWeekDate(CurrentDate, add);
		} else if ("3".equals(TimeType)) {
			mCenterTv.setText(ToolUtils.getCurrentMonth(CurrentDate, add));
			CurrentDate = ToolUtils.getCurrentMonthDate(CurrentDate, add);
		} else if ("4".equals(TimeType)) {
			mCenterTv.setText(ToolUtils.getCurrentYear(CurrentDate, add));
			CurrentDate = ToolUtils.getCurrentYearDate(CurrentDate, add);
		}
		// 获取当前时间
		Current = ToolUtils.getCurrent(CurrentDate);
		// 访问http
		httpgetdata();
	}

	@Override
	public void initdata() {
		// 界面传过来的数据类型
		String chartType = getIntent().getStringExtra("solverelChartType");
		// The extra is compared with localized string resources, so the mapping follows the same
		// translations used to build the extra.
		if (chartType.equals(getString(R.string.history_output_wattage))) {
			// 发电
			MyDataType = "1";
		} else if (chartType.equals(getString(R.string.history_battery_voltage))) {
			// 电池电压
			MyDataType = "2";
		} else if (chartType.equals(getString(R.string.history_internal_temperature))) {
			// 内部温度
			MyDataType = "3";
		} else if (chartType.equals(getString(R.string.history_used))) {
			// 电量
			MyDataType = "4";
		} else if (chartType.equals(getString(R.string.history_solar_panel))) {
			// 是否连接太阳能板
			MyDataType = "5";
		} else if (chartType.equals(getString(R.string.history_wind_generator))) {
			// 是否连接风力发电机
			MyDataType = "6";
		} else if (chartType.equals(getString(R.string.history_ac_charge))) {
			// 是否交流充电
			MyDataType = "7";
		}
		// 获取当前时间
		CurrentDate = ToolUtils.getCurrentDate();
		// 获取日期
		getTime(0);
	}

	/**
	 * 生成图像数据
	 */
	private void generateData() {
		// 设置数据视图图
		resetViewport();
		// 设置横坐标数据
		generateX();
		// 设置纵坐标数据
		generateY();
		// 创建数据折线
		Line line = new Line(values);
		// One line with no fill and no point labels; the axes are attached to the chart data
		// below.
		line.setStrokeWidth(1);
		line.setColor(getResources().getColor(R.color.white_normal));
		line.setHasLines(true);
		line.setHasLabels(false);
		line.setFilled(false);
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);
		// 创建数据对象
		data = new LineChartData(lines);
		// 配置X数据数轴轴参数
		data.setAxisXBottom(new Axis(axisValues).setMaxLabelChars(1).setTextSize(9).setName("Time"));
		// 装载Y数据数轴轴参数
		if ("1".equals(MyDataType)) {
			// 发电
			data.setAxisYLeft(new Axis(axisYValues).setMaxLabelChars(4).setTextSize(9).setName("Unit:W"));
		} else if ("2".equals(MyDataType)) {
			// 电压
			data.setAxisYLeft(new Axis(axisYValues).setMaxLabelChars(4).setTextSize(9).setName("Unit:V"));
		} else if ("3".equals(MyDataType)) {
			// 内部温度
			data.setAxisYLeft(new Axis(axisYValues).setMaxLabelChars(4).setTextSize(9).setName("Unit:\u00b0F"));
		} else if ("5".equals(MyDataType)) {
			// 是否连接太阳能板
			data.setAxisYLeft(new Axis(axisYValues).setMaxLabelChars(4).setTextSize(9).setName(" "));
		} else if ("6".equals(MyDataType)) {
			// 是否连接风力发电机
			data.setAxisYLeft(new Axis(axisYValues).setMaxLabelChars(4).setTextSize(9).setName(" "));
		} else if ("7".equals(MyDataType)) {
			// 是否交流充电
			data.setAxisYLeft(new Axis(axisYValues).setMaxLabelChars(4).setTextSize(9).setName(" "));
		}
		// 添加图表进图像控件
		mLineChartV.setLineChartData(data);
	}

	/**
	 * 设置横坐标数据
	 */
	private void generateX() {
		// Day view labels only hours 0, 4, 8, 12, 16 and 20, and x is measured in hours (see
		// timetodayx).
		if ("1".equals(TimeType)) {
			// 按天
			for (int i = 0; i < 24; ++i) {
				if (i == 0) {
					axisValues.add(new AxisValue(i).setLabel("12 AM"));
				} else if (i == 4) {
					axisValues.add(new AxisValue(i).setLabel("04 AM"));
				} else if (i == 8) {
					axisValues.add(new AxisValue(i).setLabel("08 AM"));
				} else if (i == 12) {
					axisValues.add(new AxisValue(i).setLabel("12 PM"));
				} else if (i == 16) {
					axisValues.add(new AxisValue(i).setLabel("04 PM"));
				} else if (i == 20) {
					axisValues.add(new AxisValue(i).setLabel("08 PM"));
				}
			}
		} else if ("2".equals(TimeType)) {
			// 按周
			for (int i = 0; i <= 7; ++i) {
				// Eight ticks with offset i - 6 from CurrentDate: i = 6 is CurrentDate itself and
				// i = 0 is six days before it, matching the x values from timetoweekx.
				axisValues.add(new AxisValue(i).setLabel(ToolUtils.getDateAfter(CurrentDate, (i - 6))));
			}
		} else if ("3".equals(TimeType)) {
			// 按月
			for (int i = 0; i < ToolUtils.getMaxMonthDay(CurrentDate); ++i) {
				if (i % 4 == 0) {
					// The offset i - days + 1 from the month's last date makes i = 0 the first day
					// of the month; only every fourth day gets a label.
					axisValues.add(new AxisValue(i).setLabel(ToolUtils.getDateAfter(ToolUtils.getMaxMonthDate(CurrentDate), i - ToolUtils.getMaxMonthDay(CurrentDate) + 1)));
				}
			}
		} else if ("4".equals(TimeType)) {
			// 按年
			for (int i = 0; i <= ToolUtils.getMaxYearDay(CurrentDate); ++i) {
				// A label is added only at positions where the helper returns non-empty text for
				// that day index.
				if (!TextUtils.isEmpty(ToolUtils.getIsFirstDayOfMonth(CurrentDate, i))) {
					axisValues.add(new AxisValue(i).setLabel(ToolUtils.getIsFirstDayOfMonth(CurrentDate, i)));
				}
			}
		}
	}

	/**
	 * 设置纵坐标数据
	 */
	private void generateY() {
		// On/off types use a fixed 0/1 axis; every other type gets labels every 10 units covering
		// the rounded y range.
		if ("5".equals(MyDataType) || "6".equals(MyDataType) || "7".equals(MyDataType)) {
			axisYValues.add(new AxisValue(0).setLabel("OFF"));
			axisYValues.add(new AxisValue(1).setLabel("ON"));
		} else {
			int begin = 0;
			int end = 0;
			// Example: miny 23.4 becomes begin 20 and maxy 47.8 becomes end 50, giving labels 20,
			// 30, 40, 50; miny -3.5 becomes (-3 / 10 - 1) * 10 = -10.
			if (miny >= 0) {
				begin = ((int) miny / 10) * 10;
			} else {
				begin = (((int) miny) / 10 - 1) * 10;
			}
			if (maxy >= 0) {
				end = (((int) (maxy / 10)) + 1) * 10;
			} else {
				end = (((int) maxy) / 10) * 10;
			}
			// Labels only on multiples of 10; begin and end are already multiples of 10, so both
			// ends are labelled.
			for (int i = begin; i <= end; ++i) {
				if (i % 10 == 0) {
					axisYValues.add(new AxisValue(i).setLabel(String.valueOf(i)));
				}
			}
		}
	}

	/**
	 * 设置数据视图图
	 */
	private void resetViewport() {
		// 禁止自动计算
		mLineChartV.setViewportCalculationEnabled(false);
		// 复制最大视图区域
		Viewport v = new Viewport(mLineChartV.getMaximumViewport());
		// Automatic calculation is off, so this viewport alone fixes the visible range; on/off
		// types span exactly 0 to 1.
		if ("5".equals(MyDataType) || "6".equals(MyDataType) || "7".equals(MyDataType)) {
			v.bottom = 0;
			v.top = 1;
		} else {
			// Uses the same rounding as generateY, so the viewport edges line up with the first
			// and last y labels.
			v.bottom = (miny >= 0) ? ((int) miny / 10) * 10 : (((int) miny) / 10 - 1) * 10;
			v.top = (maxy >= 0) ? (((int) (maxy / 10)) + 1) * 10 : ((int) maxy / 10) * 10;
		}
		// Right edges follow the x units of each period: hours for day, days for week and month.
		v.left = 0;
		if ("1".equals(TimeType)) {
			v.right = 24;
		} else if ("2".equals(TimeType)) {
			v.right = 7;
		} else if ("3".equals(TimeType)) {
			v.right = ToolUtils.getMaxMonthDay(CurrentDate);
		} else if ("4".equals(TimeType)) {
			// In year view points are placed at their list index, not at a date-derived x.
			v.right = ToolUtils.getMaxYearDay(CurrentDate) - 1;
		}
		mLineChartV.setVisibility(View.VISIBLE);
		mPowerLL.setVisibility(View.GONE);
		// 设置当前和最大视图
		mLineChartV.setMaximumViewport(v);
		mLineChartV.setCurrentViewport(v);
	}

	/**
	 * 服务器返回的数据转为按天图像
	 * 
	 * @param timestr
	 *            时间，如：2016-07-29 18:00:00
	 * @return 图像对应X值
	 */
	private float timetodayx(String timestr) {
		// Reads hour and minutes at fixed character positions of the time string; for time part
		// 18:30 the result is 18 + 30 / 60 = 18.5.
		int hour = Integer.valueOf(timestr.substring(11, 13));
		float min = Float.valueOf(timestr.substring(14, 16)) / 60;
		float m = hour + min;
		return m;
	}

	/**
	 * 服务器返回的数据转为按周图像
	 * 
	 * @param timestr
	 *            时间，如：2016-07-29 18:00:00
	 * @return 图像对应X值
	 */
	private float timetoweekx(String timestr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");
		Date date = null;
		try {
			date = sdf.parse(timestr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// 获取返回的时间为第几天
		int dateY = calendar.get(Calendar.DAY_OF_YEAR);
		// Days in the returned date's year, used when the returned day lies in the previous year.
		int yearDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
		// 获取当前显示的日期是第几天
		calendar.setTime(CurrentDate);
		// Example: CurrentDate on day 100 and a point on day 98 at 12:00 gives 6 - 100 + 98 = 4,
		// plus 12 / 24, so x = 4.5; across a year end, day 2 against day 364 of a 365-day year
		// gives 6 - 2 + 364 - 365 = 3.
		int currenDay = calendar.get(Calendar.DAY_OF_YEAR);
		// 返回的日期和当前日期的差值（跨年时返回的日期在上一年）
		int day = 6 - currenDay + dateY - (dateY > currenDay ? yearDays : 0);
		// 时
		float hour = Float.valueOf(timestr.substring(11, 13));
		// Only the hour adds the fractional part; minutes are ignored in the week view.
		float mi = hour / 24;
		// 天数+时间小数部分=返回的时间对应x值
		float m = day + mi;
		return m;
	}

	/**
	 * 服务器返回的数据转为按月图像
	 * 
	 * @param timestr
	 *            时间，如：2016-07-29 18:00:00
	 * @return 图像对应X值
	 */
	private float timetomonthx(String timestr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");
		Date date = null;
		try {
			date = sdf.parse(timestr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// 获取返回的时间为第几天
		int dateY = calendar.get(Calendar.DAY_OF_YEAR);
		// 获取当前月最后一天是第几天
		calendar.setTime(ToolUtils.getMaxMonthDate(CurrentDate));
		// Day of year of the month's last date; example: a 30-day month ending on day 120 maps day
		// 91 to 30 - 120 + 91 - 1 = 0 and day 120 to 29.
		int currenDay = calendar.get(Calendar.DAY_OF_YEAR);
		// 这个月的总天数
		int sumDay = ToolUtils.getMaxMonthDay(CurrentDate);
		// 返回的日期减去月末日期，再加上这个月的总天数，得到X对应的数值
		int day = sumDay - currenDay + dateY - 1;
		// 时
		float hour = Float.valueOf(timestr.substring(11, 13));
		// As in the week view, the hour becomes the fraction of a day and minutes are dropped.
		float mi = hour / 24;
		// 天数+时间小数部分=返回的时间对应x值
		float m = day + mi;
		return m;
	}

	/**
	 * 访问http，获取当前时间以前的一段时间数据
	 */
	private void httpgetdata() {
		// Sentinel bounds; if no point updates them (empty list, or type "4" which stops at the
		// first entry) they are replaced by 10 to 50 after parsing.
		maxy = -500;
		miny = 999999;
		
		// 显示加载框
		SVProgressHUD.show(mContext);
		RequestParams param = new RequestParams();
		param.addBodyParameter("userId", userid);// 用户id
		param.addBodyParameter("createDate", Current);// 当前时间
		param.addBodyParameter("type", TimeType);// (1:日 2:周 3:月 4:年)
		param.addBodyParameter("dataType", MyDataType);// (1：发电 2：电池电压 3：内部温度 4：电量 5：是否连接太阳能板 6：是否连接风力发电机 7：是否交流充电)
		LogUtils.i("参数---userId:" + userid + ",createDate:" + Current + ",type:" + TimeType + ",dataType:" + MyDataType);
		// The body carries user id, the formatted CurrentDate, the period code and the data type
		// code.
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/usergetDeviceDataByDeviceId", param, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				LogUtils.i("数据---" + result.result);
				JSONObject js;
				try {
					js = new JSONObject(result.result);
					String data = js.getString("result");
					// Only a result of "0" is parsed; any other value, a JSON error or a request
					// failure shows the network error.
					if ("0".equals(data)) {
						JSONArray array = js.getJSONArray("list");
						ThePowerUser = "";
						// Clearing is required because generateX, generateY and this loop only
						// append.
						if (values != null || axisValues != null || axisYValues != null) {
							values.clear();
							axisValues.clear();
							axisYValues.clear();
						}
						for (int i = 0; i < array.length(); i++) {
							String thex = array.getJSONObject(i).getString("x");
							float they = Float.valueOf(array.getJSONObject(i).getString("y"));
							// For type "4" only the first entry matters; its y is cut at the
							// decimal point and the loop ends before any point is added.
							if ("4".equals(MyDataType) && i == 0) {
								String powerY = array.getJSONObject(i).getString("y");
								int dot = powerY.indexOf(".");
								// 去掉小数部分
								ThePowerUser = dot >= 0 ? powerY.substring(0, dot) : powerY;
								break;
							}
							// x is derived per TimeType; if TimeType matched no branch, no point
							// would be added although the range still widens.
							if ("1".equals(TimeType)) {
								values.add(new PointValue(timetodayx(thex), Float.valueOf(array.getJSONObject(i).getString("y"))));
							} else if ("2".equals(TimeType)) {
								values.add(new PointValue(timetoweekx(thex), Float.valueOf(array.getJSONObject(i).getString("y"))));
							} else if ("3".equals(TimeType)) {
								values.add(new PointValue(timetomonthx(thex), Float.valueOf(array.getJSONObject(i).getString("y"))));
							} else if ("4".equals(TimeType)) {
								values.add(new PointValue(i, Float.valueOf(array.getJSONObject(i).getString("y"))));
							}
							if (maxy < they) {
								maxy = they;
							}
							if (miny > they) {
								miny = they;
							}
						}
						// Keeps a usable 10 to 50 range when no y value was read.
						if(maxy == -500 && miny == 999999){
							maxy = 50;
							miny = 10;
						}
						// Set before message 3 is posted, because the handler decides between
						// chart and no-data view from this count.
						dataLength = array.length();
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}

			// Any transport failure goes to the same error message as a bad server result.
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				handler.sendEmptyMessage(2);
			}
		});
	}
}
