/*
 * Lets the user pick a nearby place on an AMap map and return it to the caller. The map's location
 * source runs a one-shot fix whose first result centres the camera and starts a category POI
 * search within 1000 m of that point. Later camera moves of more than 30 m and typed keywords
 * start fresh searches, and scrolling to the list footer fetches further pages of the current
 * search. Matching replies arrive in onPoiSearched, which appends them to the shared
 * LocationAdapter, clearing it first when needclear is set. Tapping a row selects it and centres
 * the map on it, and the submit menu item returns the selected PoiItem.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.util.StringUtil;
import com.oblato.zozo.adapter.LocationAdapter;

import java.util.List;

public class SearchQureyLocationActivity extends BaseActivity implements LocationSource,
        AMapLocationListener, PoiSearch.OnPoiSearchListener, AMap.OnCameraChangeListener, AbsListView.OnScrollListener {

    /**
     * Result extra key under which the submit action puts the chosen PoiItem.
     */
    public static final String CHOOSE_LOCATION = "location";
    /**
     * Boolean intent extra read in onCreate; when true, setUpMap turns off the zoom controls and
     * the scroll and zoom gestures.
     */
    public static final String EXTRA_CANNOTMOVABLE = "cannotmovable";

    private MapView mapView;
    private ListView listView;
    private AMap aMap;
    private UiSettings mUiSettings;
    /**
     * Set on the first successful fix so that only that fix moves the camera; later fixes leave
     * the user's view alone.
     */
    private boolean bsetZoom = false;

    private AMapLocationClient mlocationClient;
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClientOption mLocationOption;
    private List<PoiItem> poiItems;// poi数据
    private PoiSearch.Query query;// 搜索条件
    private PoiSearch poiSearch;
    private PoiResult poiResult;
    private int currentPage = 0;// 当前页面，从0开始计数
    /**
     * Centre of the nearby search and reference point for the 30 m camera-move test; it stays null
     * until the first fix, which is what lets onLocationChanged start the first search only once.
     */
    private LatLonPoint centerP = null;
    /**
     * Index of the last visible list row, kept by onScroll; it equals the adapter count when the
     * footer is on screen.
     */
    private int lastItem = 0;
    private LocationAdapter listAdapter;
    /**
     * True while a search request is outstanding; nextSearch refuses to page while it is set, and
     * onPoiSearched clears it.
     */
    private boolean isSearching = false;
    /**
     * Set by a keyword search so that the next onCameraChangeFinish is skipped once instead of
     * starting a nearby search.
     */
    private boolean isTextSearching = false;
    /**
     * Tells onPoiSearched to empty the adapter before appending; keyword and camera-move searches
     * set it, while paging leaves it alone so pages are appended.
     */
    private boolean needclear = false;
    private boolean cannotmovable = false;
    private EditText etLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qurey_search_location);
        getSupportActionBar().setTitle("位置");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cannotmovable = getIntent().getBooleanExtra(EXTRA_CANNOTMOVABLE, false);
        mapView = (MapView) findViewById(R.id.map);
        listView = (ListView) findViewById(R.id.poilist);

        // Inflated without a parent; its list position equals the adapter count, which the click
        // and scroll handlers use to tell it apart from data rows.
        View footer = getLayoutInflater()
                .inflate(R.layout.location_listview_foot, null, false);

        // Added before setAdapter, which older Android versions require for footer views.
        listView.addFooterView(footer);

        // Runs before init so the MapView is created before getMap is used.
        mapView.onCreate(savedInstanceState);// 此方法必须重写

        init();

        listAdapter = new LocationAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the adapter count belong to the footer, and tapping the row
                // that is already selected is ignored.
                if (position < listAdapter.getCount() && listAdapter.selidx != position) {
                    listAdapter.selidx = position;
                    listAdapter.notifyDataSetChanged();

                    // The row's PoiItem is read from the row view's tag rather than looked up by
                    // position.
                    PoiItem poiItem = (PoiItem) view.getTag(R.id.poiitem_id);
                    LatLonPoint latlng = poiItem.getLatLonPoint();
                    // centerP is moved to the tapped point before the camera, so
                    // onCameraChangeFinish measures a distance below 30 m and keeps the current
                    // list instead of searching again.
                    centerP = latlng;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latlng.getLatitude(), latlng.getLongitude()), 18);
                    aMap.moveCamera(cu);
                }
            }
        });
        // onScroll tracks the last visible row, and onScrollStateChanged uses it to load the next
        // page.
        listView.setOnScrollListener(this);

        etLocation = (EditText)findViewById(R.id.etLocation);
        etLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e("[ZOZO]", "s.toString():" + s.toString());
                String keywordContent = s.toString();
                // Text that fails StringUtil.isValid starts no search and leaves the current list
                // as it is.
                if(StringUtil.isValid(keywordContent)) {
                    // The keyword results replace the current list instead of being appended to
                    // it.
                    needclear = true;
                    doSearchQuery(s.toString());//POI 查询，势必需要相交可视区域中心点位置的中心位置
                }
            }
        });
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
            mUiSettings = aMap.getUiSettings();
            setUpMap();
        }
    }

    /**
     * 设置一些精灵属性
     */
    private void setUpMap() {
        // 自定义精灵点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // 自定义定位蓝点图标
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.map_location_center));
        // 自定义精度范围的圆形边框颜色
        myLocationStyle.strokeColor(Color.BLUE);
        // 自定义精度范围的圆形边框宽度
        myLocationStyle.strokeWidth(2);
        // 设置圆形的填充颜色
        myLocationStyle.radiusFillColor(this.getResources().getColor(R.color.map_radius_fillcolor));
        // 将自定义的 myLocationStyle 对象添加到地图上
        aMap.setMyLocationStyle(myLocationStyle);
        //设置AMapLocationClient类对象
        aMap.setLocationSource(this);
        //设置默认定位按钮是否显示，非必需设置。
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        //设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false
        aMap.setMyLocationEnabled(true);
        //设置定位的类型为定位模式，有定位、跟随或地图根据面向方向旋转几种
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        // 设置地图移动监听
        aMap.setOnCameraChangeListener(this);

        // 通过参数cannotmovable控制移动控制按钮。
        if(cannotmovable) {
            // Only user input is blocked; the camera still moves programmatically for the first
            // fix, for tapped rows and for new results.
            mUiSettings.setZoomControlsEnabled(false);
            mUiSettings.setScrollGesturesEnabled(false);
            mUiSettings.setZoomGesturesEnabled(false);
        } else {
            mUiSettings.setZoomControlsEnabled(true);
            mUiSettings.setScrollGesturesEnabled(true);
            mUiSettings.setZoomGesturesEnabled(true);
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops and destroys the location client on pause; with mListener null, any fix delivered
        // afterwards is ignored.
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Usually null by now because onPause has already called deactivate.
        if(null != mlocationClient){
            mlocationClient.onDestroy();
        }
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_ok, menu);
        return true;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
        } else if(id == R.id.submit) {
            // 选中的位置
            PoiItem poi = listAdapter.getSelPoiItem();
            // With nothing selected, submit falls through to the default handling and the screen
            // stays open.
            if(poi != null) {
              Intent intent = new Intent();
              LatLonPoint latlng = poi.getLatLonPoint();
              Log.e("[ZOZO]", "定位界面获取到的坐标"
                      + "latLonPoint.getLatitude():" + latlng.getLatitude()
                      + ";latLonPoint.getLongitude()" + latlng.getLongitude());
                // The whole parcelable PoiItem travels back to the caller, not just its
                // coordinates.
                intent.putExtra(CHOOSE_LOCATION, poi);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else {
          return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are ignored once deactivate has cleared mListener.
        if (mListener != null && amapLocation != null) {
            // An error code of 0 is the success case; any other code is only logged.
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                Log.d("[ZOZO]", "地图定位成功");
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点

                //第一次定位自动跳转
                if(!bsetZoom) {
                    bsetZoom = true;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()), 18);
                    aMap.moveCamera(cu);
                }

                // Only the first fix seeds centerP and starts the nearby search; after that,
                // searches follow camera moves and typing.
                if (centerP == null) {
                    centerP = new LatLonPoint(amapLocation.getLatitude(),
                            amapLocation.getLongitude());
                    doSearchQuery();// POI 查询，势必需要相交可视区域中心点位置的中心位置
                    Log.d("[ZOZO]", String.format("地图定位成功 --> 查询 %f,%f", centerP.getLatitude(), centerP.getLongitude()));
                }
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo();
                Log.e("[ZOZO]",errText);
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // Keeps the map's listener so that onLocationChanged can draw the location dot through it.
        mListener = listener;
        // deactivate nulls the client, so any later activate builds and starts a new one.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置为只定位一次
            mLocationOption.setOnceLocation(true);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // With setOnceLocation(true), each start delivers a single fix.
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        // Marks a request as outstanding so nextSearch cannot page while this first page is
        // loading.
        isSearching = true;

        // 清除地图点击事件监听
        aMap.setOnMapClickListener(null);

        // Every new search restarts paging at page 0 with a fresh Query object, and onPoiSearched
        // compares replies against it to drop those for older queries.
        currentPage = 0;
        query = new PoiSearch.Query("", "餐饮服务|商务住宅|生活服务", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(20);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页


        // Nothing is sent until a centre is known.
        if (centerP != null) {

            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.setBound(new PoiSearch.SearchBound(centerP, 1000,
                    true));// 设置搜索区域为以centerP点为圆心，1000米范围
            Log.d("[ZOZO]", "START SEARCH query:"+ query.toString());
            poiSearch.searchPOIAsyn();// 异步搜索
        }
    }

    /**
     * 输入框字符串查询
     */
    protected void doSearchQuery(String keyword) {
        // Lets onCameraChangeFinish skip the camera move that centring on the first keyword result
        // will cause.
        isTextSearching = true;
        isSearching = true;

        // 清除地图点击事件监听
        aMap.setOnMapClickListener(null);

        currentPage = 0;
        query = new PoiSearch.Query(keyword, "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(20);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页


        // The keyword search sets no bound, so centerP only gates whether it runs; before the
        // first fix, typing searches nothing.
        if (centerP != null) {

            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            Log.e("[ZOZO]", "START SEARCH  query:" + query.toString() + "keyword:" + keyword);
            poiSearch.searchPOIAsyn();// 异步搜索
        }
    }

    /**
     * 下一页
     * */
    public void nextSearch() {
        // Only one request runs at a time: scrolling to the bottom again while a page is loading
        // does nothing.
        if(isSearching) {
            return;
        }
        if (query != null && poiSearch != null && poiResult != null) {

            // Pages count from 0, so with getPageCount() 3 the pages are 0 to 2; from currentPage
            // 1 this asks for page 2, and at 2 it stops.
            if (poiResult.getPageCount() - 1 > currentPage) {
                currentPage++;
                query.setPageNum(currentPage);// 设置查后一页
                // Reuses the same PoiSearch and Query with only the page number changed; needclear
                // is normally false by then, so the page is appended.
                isSearching = true;
                poiSearch.searchPOIAsyn();
            }
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Cleared for every reply, errors included, so that paging can resume.
        isSearching = false;

        // An rCode of 0 is the success path here; any other code shows the network error toast.
        if (rCode == 0) {
            Log.e("[ZOZO]", "onPoiSearched rCode: " + rCode + "result=" + result.getQuery().toString());
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Replies for a query that has since been replaced are dropped without touching
                // the list.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    poiItems = poiResult.getPois();// 取得当前页的poiitem数据，页数从数字0开始
                    Log.e("[ZOZO]", "onPoiSearched count: " + poiItems.size() + "poiItems=" + poiItems.toString());
                    if (poiItems != null && poiItems.size() > 0) {
                        // The old list is cleared only once a non-empty replacement arrives; an
                        // empty reply keeps it and shows the no-result toast.
                        if(needclear) {
                            listAdapter.clearPoiData();
                            needclear = false;
                        }
                        listAdapter.appendPoiData(poiItems);
                        listAdapter.notifyDataSetChanged();
                        // Equal counts mean the adapter held nothing before this append, which is
                        // the case for a first page after a clear. For 20 results put into an
                        // emptied list both counts are 20, while a second page gives 40 against 20
                        // and leaves the view alone.
                        if (listAdapter.getCount() == poiItems.size()) {
                            Log.e("[ZOZO]", "重新移动");
                            // Scrolls the list to the top and centres the map on the first result
                            // at zoom 18.
                            listView.setSelection(0);
                            PoiItem poiItem = poiItems.get(0);
                            LatLonPoint latlng = poiItem.getLatLonPoint();
                            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(latlng.getLatitude(), latlng.getLongitude()), 18);
                            aMap.moveCamera(cu);
                        }
                    }
                    else {
                        showButtomToast(R.string.location_no_result);
                    }
                }
            } else {
                showButtomToast(R.string.location_no_result);
            }
        } else {
            showButtomToast(R.string.location_error_network);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        LatLng tt = cameraPosition.target;
        Log.d("[ZOZO]", String.format("地图移动 --> 查询 %f,%f", tt.latitude, tt.longitude));
        // Before the first fix there is no centre to compare with, so camera moves start nothing.
        if (centerP != null) {
            LatLng newCenter = cameraPosition.target;
            LatLng last = new LatLng(centerP.getLatitude(), centerP.getLongitude());
            // Straight-line distance in metres between the old centre and where the camera
            // settled.
            float dis = AMapUtils.calculateLineDistance(last, newCenter);
            // The settle that follows a keyword search only clears the flag, so the keyword
            // results are not replaced by a nearby search.
            if(isTextSearching) {
                isTextSearching = false;
            } else if(dis > 30) {
                centerP = new LatLonPoint(newCenter.latitude, newCenter.longitude);
                needclear = true;
                doSearchQuery();// POI 查询，势必需要相交可视区域中心点位置的中心位置
                Log.d("[ZOZO]", String.format("地图移动 --> 查询 %f,%f,%f", newCenter.latitude, newCenter.longitude,dis));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.i("[ZOZO]","scrollState=" + scrollState);
        // lastItem equals the adapter count only when the footer row is visible, and the next page
        // is requested once scrolling stops there.
        if (lastItem == listAdapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
            Log.d("[ZOZO]","拉到最底部");
            nextSearch();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 20 data rows plus the footer, a first visible row of 12 and 9 visible rows give 12
        // + 9 - 1 = 20, which is the footer's index and equals the adapter count of 20.
        lastItem = firstVisibleItem + visibleItemCount - 1;//获取到最后一个Item的序号
    }
}
