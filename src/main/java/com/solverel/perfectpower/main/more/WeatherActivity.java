/*
 * Shows the current weather for the device's position. onResume calls initdata, which formats
 * today's date and registers locationListener when the network or GPS provider is enabled; if
 * neither is, it opens the location settings once. Each location fix stores latitude and longitude
 * and calls httpgetweath, which sends a GET to the weather service and parses the city, condition
 * and temperatures into fields. The callback then posts messages to handler, which closes the
 * progress HUD and fills the views, using getweather for the icon and background and gettemp for
 * the Fahrenheit text. onPause removes the listener so updates stop while the screen is hidden.
 */
package com.solverel.perfectpower.main.more;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseActivity;
import com.solverel.perfectpower.model.MainTempModel;
import com.solverel.perfectpower.model.WeatherModel;
import com.solverel.perfectpower.util.GsonUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备的天气
 */

@SuppressLint("HandlerLeak")
public class WeatherActivity extends BaseActivity {

    /**
     * Obtained again in initdata on every onResume. onPause uses it, which relies on onResume
     * having run first.
     */
    private LocationManager locationManager;
    private String locationProvider;
    /**
     * Set only by onLocationChanged, just before httpgetweath reads them, so the 0.0 defaults are
     * never sent in a request.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    // The location settings open once, so returning from them without a provider does not reopen them.
    boolean isSettingsShown = false;

    @ViewInject(R.id.part_titlebar_center_text)
    private TextView mTitleTv;
    @ViewInject(R.id.part_titlebar_left_imagebtn)
    private ImageButton mBackBtn;
    @ViewInject(R.id.weather_title_RL)
    private RelativeLayout mTitleRL;
    @ViewInject(R.id.weather_city_LL)
    private LinearLayout mCityLL;
    @ViewInject(R.id.weather_city_tv)
    private TextView mCityTv;//城市名
    @ViewInject(R.id.weather_day_tv)
    private TextView mDayTv;//日期
    @ViewInject(R.id.weather_temp_tv)
    private TextView mTempTv;//当前温度
    @ViewInject(R.id.weather_real_weather_iv)
    private ImageView mWeatherIv;//当前天气状况
    @ViewInject(R.id.weather_real_weather_tv)
    private TextView mWeatherTv;//当前天气状况
    @ViewInject(R.id.weather_LL)
    private LinearLayout mWeatherLL;

    /**
     * Filled by initdata and shown by onResume, so the date text is refreshed each time the screen
     * resumes.
     */
    private String dateString;
    /**
     * These fields are written by the HTTP callback and read by handler message 16. weatherid is
     * the text id from the first "weather" entry and drives getweather.
     */
    private String cityname;
    private String weatherid;
    private String weathermain;
    private String tempcurrent;
    private String tempmin;
    private String tempmax;
    /**
     * Drawable id chosen by the most recent getweather call. It keeps its value between calls, so
     * an id with no icon reports the previous icon, or 0 if nothing has matched yet.
     */
    private int drawint = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        // Injection must come before initview and setclick, because both dereference the annotated
        // view fields.
        ViewUtils.inject(this);
        initview();
        setclick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initdata has to run before setText, because it is what computes dateString.
        initdata();
        mDayTv.setText(dateString);//当前日期
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers again through initdata.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void initview() {
        mTitleRL.setBackgroundResource(R.color.black_title_translate);
        mTitleTv.setText(R.string.more_weather);
        mBackBtn.setBackgroundResource(R.drawable.all_back);
        mBackBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void initdata() {
        Date currentTime = new Date();
        // The English locale keeps weekday and month names in English whatever the device language
        // is.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd", Locale.ENGLISH);
        dateString = formatter.format(currentTime);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are returned. When both network and GPS are on, network is
        // preferred.
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            // With no enabled provider, the user is sent to the location settings once and no
            // updates are requested. The weather only loads after they return and onResume runs again.
            Toast.makeText(this, getString(R.string.web_no_location), Toast.LENGTH_SHORT).show();
            Intent i = new Intent();
            i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (!isSettingsShown) {
                isSettingsShown = true;
                startActivity(i);
            }
            return;
        }
        // Updates arrive at most every 3000 ms and only after moving at least 1 metre. Each
        // delivered fix triggers a new weather request through the listener.
        locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
    }

    /**
     * Converts a Kelvin value given as text into Fahrenheit text with one decimal. Example: "300"
     * gives (300 - 273.15) * 1.8 + 32 = 80.33, formatted as "80.3". Below 100 the pattern pads to
     * two integer digits, so 5.0 becomes "05.0". From 100 up it pads to three digits, so 100.4
     * stays "100.4". Double.valueOf throws NumberFormatException for text that is not a number.
     */
    private String gettemp(String temp) {//转为华氏度，temp为K氏度
        double fahrenheit = (Double.valueOf(temp) - 273.15) * 1.8 + 32;
        String mytemp = null;
        if (fahrenheit < 100) {
            DecimalFormat decimalFormat = new DecimalFormat("00.0");
            mytemp = decimalFormat.format(fahrenheit);
        }else if (fahrenheit >= 100){
            DecimalFormat decimalFormat = new DecimalFormat("000.0");
            mytemp = decimalFormat.format(fahrenheit);
        }
        return mytemp;
    }

    /**
     * Maps a condition id string to an icon, stores it in drawint and returns it. As a side effect
     * it also sets the matching background on mWeatherLL. Ids are matched as exact strings, and a
     * null id makes the switch throw NullPointerException. Ids in the 900s and any unlisted id
     * change nothing.
     */
    private int getweather(String id) {
        /**
         * 判断当前天气状况
         * */
        switch (id) {
            // Ids 200 to 232 in this group all use the thunderstorm icon and the thunder
            // background.
            case "200":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "201":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "202":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "210":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "211":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "212":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "221":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "230":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "231":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            case "232":
                drawint = R.drawable.weather_thunderstorm;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_thunder);
                break;
            // Ids 300 to 321 use the light rain icon with the rain background.
            case "300":
                drawint = R.drawable.weather_light_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "301":
                drawint = R.drawable.weather_light_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "302":
                drawint = R.drawable.weather_light_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "311":
                drawint = R.drawable.weather_light_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "312":
                drawint = R.drawable.weather_light_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "313":
                drawint = R.drawable.weather_light_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "314":
                drawint = R.drawable.weather_light_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "321":
                drawint = R.drawable.weather_light_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            // Ids 500 to 531 share the rain background with the 300 group but use the moderate
            // rain icon.
            case "500":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "501":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "502":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "503":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "504":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "511":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "520":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "521":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "522":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            case "531":
                drawint = R.drawable.weather_moderate_rain;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_rain);
                break;
            // Ids 600 to 622 use the snow icon and the snow background.
            case "600":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "601":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "602":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "611":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "612":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "615":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "616":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "620":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "621":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            case "622":
                drawint = R.drawable.weather_snow;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_snow);
                break;
            // Ids 701 to 781 use the overcast icon and the overcast background.
            case "701":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "711":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "721":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "731":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "741":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "751":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "761":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "762":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "771":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            case "781":
                drawint = R.drawable.weather_overcast;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_overcast);
                break;
            // Only 800 gets the sunny pair. The ids 801 to 804 below share the cloudy pair.
            case "800":
                drawint = R.drawable.weather_sunny;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_sun);
                break;
            case "801":
                drawint = R.drawable.weather_cloudy;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_cloudy);
                break;
            case "802":
                drawint = R.drawable.weather_cloudy;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_cloudy);
                break;
            case "803":
                drawint = R.drawable.weather_cloudy;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_cloudy);
                break;
            case "804":
                drawint = R.drawable.weather_cloudy;
                mWeatherLL.setBackgroundResource(R.drawable.weather_bg_cloudy);
                break;
            // These ids leave drawint and the background untouched, so whatever the previous call
            // set stays in place.
            case "900":
                break;
            case "901":
                break;
            case "902":
                break;
            case "903":
                break;
            case "904":
                break;
            case "905":
                break;
            case "906":
                break;
            case "951":
                break;
            case "952":
                break;
            case "953":
                break;
            case "954":
                break;
            case "955":
                break;
            case "956":
                break;
            case "957":
                break;
            case "958":
                break;
            case "959":
                break;
            case "960":
                break;
            case "961":
                break;
            case "962":
                break;

        }
        // Returns the field rather than a local, which is why an unmatched id can still return a
        // non-zero icon.
        return drawint;
    }

    /**
     * 位置监听
     */
    LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        // 如果位置发生变化，重新获取天气
        public void onLocationChanged(Location location) {
            // Each fix overwrites the coordinates and starts a new request. Moving around
            // therefore sends repeated requests at the rate set in requestLocationUpdates.
            latitude = location.getLatitude();// 获取纬度
            longitude = location.getLongitude();// 获取经度
            httpgetweath();
        }
    };

    @Override
    public void setclick() {
        // The activity itself is the click listener, and onClick dispatches by view id.
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button closes the screen, and onPause then removes the location listener.
            case R.id.part_titlebar_left_imagebtn:
                finish();
                break;
        }
    }

    /**
     * The handler is created on the main thread while the activity is constructed, so
     * handleMessage runs on the main looper and may touch views. Message 1 dismisses the progress
     * HUD, 2 shows the network error text in the HUD, and 16 copies the parsed fields into the
     * views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SVProgressHUD.dismiss(mContext);//关闭
                    break;
                case 2:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_error));
                    break;
                case 16:
                    // A null or empty city name shows the unknown text instead.
                    mCityTv.setText(TextUtils.isEmpty(cityname) ? getString(R.string.weather_unknow) : cityname);
                    mCityLL.setVisibility(View.VISIBLE);
                    // The icon is applied only when getweather returns non-zero. The background
                    // was already set inside getweather.
                    if (getweather(weatherid) != 0) {
                        mWeatherIv.setBackgroundResource(drawint);//判断当前天气状况
                    }
                    mWeatherTv.setText(TextUtils.isEmpty(weathermain) ? getString(R.string.weather_unknow) : weathermain);
                    mWeatherTv.setVisibility(View.VISIBLE);
                    // Example: a tempcurrent of "300" is shown as "80.3°F".
                    mTempTv.setText(TextUtils.isEmpty(tempcurrent) ? getString(R.string.weather_unknow) : gettemp(tempcurrent) + "°F");
                    break;
            }

        }

        ;
    };

    private void httpgetweath() {
        // Each call shows the HUD. Message 1 or 2 from the callback then closes it or turns it
        // into an error.
        SVProgressHUD.show(mContext);
        RequestParams param = new RequestParams();
        param.addQueryStringParameter("APPID", "YOUR_OPENWEATHERMAP_APPID");
        // Coordinates are sent as Double.toString text, so 31.5 becomes "31.5".
        param.addQueryStringParameter("lat", latitude + "");
        param.addQueryStringParameter("lon", longitude + "");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                "http://api.openweathermap.org/data/2.5/weather",
                param,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        try {
                            // getString, getJSONArray and getJSONObject throw JSONException when a
                            // key is missing, and that lands in the catch below.
                            JSONObject jsobject = new JSONObject(result.result);
                            cityname = jsobject.getString("name");
                            LogUtils.i("---weather--"+result.result);
                            // The loop runs at most once: only the first entry of the "weather"
                            // array is read. An empty or missing array throws JSONException. In
                            // that case the error is shown as for a failed request.
                            for (int i = 0; i < 1; i++) {
                                WeatherModel weatherModel = GsonUtils.json2Bean(
                                        jsobject.getJSONArray("weather").get(i).toString(),
                                        WeatherModel.class);
                                weatherid = weatherModel.getId();
                                weathermain = weatherModel.getMain();
                                break;
                            }
                            // "main" holds the current, minimum and maximum temperatures as text,
                            // which gettemp converts later.
                            MainTempModel tempModel = GsonUtils.json2Bean(jsobject.getJSONObject("main").toString(), MainTempModel.class);
                            tempmin = tempModel.getTemp_min();
                            tempmax = tempModel.getTemp_max();
                            tempcurrent = tempModel.getTemp();

                            // These are sent in this order so the HUD closes before the views are
                            // filled. The handler processes messages first in, first out.
                            handler.sendEmptyMessage(1);//加载第一部分
                            handler.sendEmptyMessage(16);//加载第二部分
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Network and HTTP failures show the same error message as a parse
                        // failure.
                        handler.sendEmptyMessage(2);
                    }
                });
    }
}
