/*
 * Shows a Baidu map centred on a destination taken from the launching intent and lets the user
 * locate themselves, plan a route or start turn-by-turn navigation. onCreate reads the destination
 * into lat_e/lon_e, centres the map and places the end marker. onLoc starts the location client,
 * and MyLocationListener stores the first fix that has an address in mLocation and adds a start
 * marker. onCarLine, onBusLine, onWalkLine and onRoute all need mLocation first; route results
 * replace the single overlay held in mRouteOverlay, and navigation either starts at once or after
 * the engine reports a successful init through mHandler.
 */
package shiyan.gira.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.LoadingDialog;

/**
 * 类描述:地图搜索
 */
public class MapActivity extends BaseActivity {
	private String start_name, end_name;
	/**
	 * Destination coordinates from the intent; used for the end marker, as the end node of every
	 * route search and as the navigation end point.
	 */
	private double lat_s, lon_s;
	private double lat_e, lon_e;
	private String address;
	/**
	 * Created on the first onLoc call and reused; MyLocationListener dismisses it on every result.
	 */
	private LoadingDialog loading = null;
	/**
	 * Inflated once and reused, so each info window shows the same view with new text.
	 */
	private TextView infoView = null;
	private Marker endMarker = null, startMarker = null;
	// 百度地图
	private LocationClient mLocationClient = null;
	private MyLocationListener mLocationListener = null;
	/**
	 * Stays null until a fix with a non-empty address arrives; setLineByMode and startNavi
	 * dereference it without checking, so they are reached only through callers that test it
	 * first.
	 */
	private BDLocation mLocation = null;
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	/**
	 * 初始化地图缩放级别
	 */
	private static final int INIT_MAP_MIN_LEVEL = 12;
	/**
	 * Also used as the zoom for both the initial view and the current-location view, so both open
	 * at the closest allowed level.
	 */
	private static final int INIT_MAP_MAX_LEVEL = 19;

	// 路线搜索
	private RoutePlanSearch mRouteSearch = null;
	/**
	 * Holds the one route on the map; each setXxxLine removes it before storing the new overlay.
	 */
	private OverlayManager mRouteOverlay = null; // 地图上当前的路线
	private static final int ROUTE_MODE_DRIVER = 1;
	private static final int ROUTE_MODE_BUS = 2;
	private static final int ROUTE_MODE_WALK = 3;
	private int currentRouteMode = ROUTE_MODE_DRIVER; // 路线规划方式

	// Handler
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 显示导航拾取界面
				startNavi();
				break;
			}
		};
	};
	// 引擎初始化监听器
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		@Override
		public void engineInitSuccess() {
			// 引擎初始化成功
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void engineInitStart() {
		}

		@Override
		public void engineInitFail() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu SDK must be initialised before inflating a layout that contains a MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_map);
		// Destination data comes from the intent extras lat, lon, hname and address.
		lat_e = getIntent().getDoubleExtra("lat", lat_s);
		lon_e = getIntent().getDoubleExtra("lon", lon_e);
		end_name = getIntent().getStringExtra("hname");
		address = getIntent().getStringExtra("address");
		mMapView = (MapView) findViewById(R.id.bmapView);
		// 设置显示参数,显示或隐藏缩放控件
		mMapView.showZoomControls(false);
		mMapView.showScaleControl(false);
		mBaiduMap = mMapView.getMap();
		// 隐藏指南针
		mBaiduMap.getUiSettings().setCompassEnabled(false);
		// 缩放范围
		mBaiduMap.setMaxAndMinZoomLevel(INIT_MAP_MAX_LEVEL, INIT_MAP_MIN_LEVEL);
		// Centres on the destination and places its marker in one step.
		setInitLocationMarker(new LatLng(lat_e, lon_e));
	}

	/**
	 * 设置初始化定位标记
	 * 
	 */
	private void setInitLocationMarker(LatLng latlng) {
		// 地图状态信息
		MapStatus mMapStatus = new MapStatus.Builder().target(latlng)
				.zoom(INIT_MAP_MAX_LEVEL).build();
		// 地图更新对象
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// Jumps without animation, whereas setCurrentLocationMarker animates to the user's
		// position.
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		// 显示指南针
		mBaiduMap.getUiSettings().setCompassEnabled(true);
		// Tapping empty map closes any open info window.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng latLng) {
				mBaiduMap.hideInfoWindow();
			}
		});
		// 设置初始化地址标记
		setDestLocationMarker(latlng);
	}

	/**
	 * 设置目的地地址标记
	 * 
	 */
	private void setDestLocationMarker(LatLng latlng) {

		// The marker title is the name followed by the address in brackets, e.g. name "A" and
		// address "B" give "A(B)"; showMarkerInfo displays it when the marker is tapped.
		BitmapDescriptor bitmap_e = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_map_end);
		OverlayOptions option_e = new MarkerOptions().position(latlng)
				.icon(bitmap_e).title(end_name + "(" + address + ")");
		endMarker = (Marker) mBaiduMap.addOverlay(option_e);

		// The map keeps one marker-click listener, so later calls here, in
		// setCurrentLocationMarker and in the route setters replace this one.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				showMarkerInfo(marker.getPosition(), marker.getTitle());
				return false;
			}
		});
	}

	/**
	 * 设置当前位置标记
	 * 
	 */
	private void setCurrentLocationMarker(BDLocation location) {
		// 当前位置
		LatLng point_s = new LatLng(location.getLatitude(),
				location.getLongitude());
		// 地图状态信息
		MapStatus mMapStatus = new MapStatus.Builder().target(point_s)
				.zoom(INIT_MAP_MAX_LEVEL).build();

		BitmapDescriptor bitmap_s = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_map_start);
		OverlayOptions option_s = new MarkerOptions().position(point_s)
				.icon(bitmap_s).title(location.getAddrStr());
		// The start marker is titled with the located address, which the listener has already
		// checked is non-empty.
		startMarker = (Marker) mBaiduMap.addOverlay(option_s);

		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				showMarkerInfo(marker.getPosition(), marker.getTitle());
				return false;
			}
		});
		// 地图更新对象
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// The camera move is built before the marker but applied last, animating to the user's
		// position.
		mBaiduMap.animateMapStatus(mMapStatusUpdate);
	}

	private void showMarkerInfo(LatLng latlng, String info) {

		if (infoView == null) {
			infoView = (TextView) LayoutInflater.from(this).inflate(
					R.layout.map_info, null);
		}
		infoView.setText(info);
		// Tapping the window itself closes it.
		infoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBaiduMap.hideInfoWindow();
			}
		});
		// 信息窗口显示在标记上方
		InfoWindow mInfoWindow = new InfoWindow(infoView, latlng, 0
				- (int) (55 * getResources().getDisplayMetrics().density / 2));
		mBaiduMap.showInfoWindow(mInfoWindow);
	}

	/**
	 * 定位当前位置
	 * 
	 */
	public void onLoc(View view) {
		// 显示定位对话框
		if (loading == null) {
			loading = new LoadingDialog(this);
			loading.setLoadText("正在定位...");
		}

		loading.show();
		// 初始化定位器
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext());
			mLocationListener = new MyLocationListener();
			mLocationClient.registerLocationListener(mLocationListener);
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
			option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
			// Locating repeats every 60 s until the listener gets a usable result and stops the
			// client, or the screen is left (onDestroy).
			option.setScanSpan(60 * 1000); // 设置发起定位请求的间隔时间为60000ms
			option.setIsNeedAddress(true); // 返回的定位结果包含地址信息数据
			option.setTimeOut(30 * 60);
			mLocationClient.setLocOption(option);
		}
		// Results arrive asynchronously in MyLocationListener.
		mLocationClient.start(); // 开始定位

	}

	/**
	 * Receives location results and publishes the first usable one to mLocation.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			loading.dismiss();
			// A fix without an address is treated as a failure, because the address becomes the
			// start marker title and the navigation start name.
			if (location == null || StringUtils.isEmpty(location.getAddrStr())) {
				UIHelper.ToastMessage(MapActivity.this, "定位失败!");
			} else {
				mLocation = location;
				// 设置当前位置坐标
				setCurrentLocationMarker(mLocation);
				// Stops after the first usable fix, so a later onLoc call starts a fresh lookup
				// and adds another start marker.
				mLocationClient.stop(); // 关闭定位
			}
		}

	}

	/**
	 * 设置步行路线
	 * 
	 */
	private void setWalkLine(WalkingRouteLine line) {
		WalkingRouteOverlay overLay = new WalkingRouteOverlay(mBaiduMap);
		if (mRouteOverlay != null) {
			mRouteOverlay.removeFromMap(); // 清除上一条路线
		}
		mRouteOverlay = overLay;
		// The route overlay takes over marker clicks, so its own markers react instead of
		// showMarkerInfo; zoomToSpan then fits the whole route on screen.
		mBaiduMap.setOnMarkerClickListener(overLay);
		overLay.setData(line);
		overLay.addToMap();
		overLay.zoomToSpan();
	}

	/**
	 * 设置公交路线
	 * 
	 */
	private void setBusLine(TransitRouteLine line) {
		// Same replace, add and zoom sequence as setWalkLine, for a transit line.
		TransitRouteOverlay overLay = new TransitRouteOverlay(mBaiduMap);
		if (mRouteOverlay != null) {
			mRouteOverlay.removeFromMap(); // 清除上一条路线
		}
		mRouteOverlay = overLay;
		mBaiduMap.setOnMarkerClickListener(overLay);
		overLay.setData(line);
		overLay.addToMap();
		overLay.zoomToSpan();
	}

	/**
	 * 设置自驾路线
	 * 
	 */
	private void setDriverLine(DrivingRouteLine line) {
		// Same replace, add and zoom sequence as setWalkLine, for a driving line.
		DrivingRouteOverlay overLay = new DrivingRouteOverlay(mBaiduMap);
		if (mRouteOverlay != null) {
			mRouteOverlay.removeFromMap(); // 清除上一条路线
		}
		mRouteOverlay = overLay;
		mBaiduMap.setOnMarkerClickListener(overLay);
		overLay.setData(line);
		overLay.addToMap();
		overLay.zoomToSpan();
	}

	/**
	 * 开始导航
	 */
	public void onRoute(View view) {
		if (mLocation == null) {
			UIHelper.ToastMessage(this, "请先定位当前位置");
			return;
		}
		// If the engine is not ready, init starts and this call returns; startNavi runs later
		// through mHandler on success. The auth callback shows the same toast whatever status it
		// receives.
		if (!BaiduNaviManager.getInstance().checkEngineStatus(this)) {
			// 引擎不存在
			BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(),
					mNaviEngineInitListener, new LBSAuthManagerListener() {
						@Override
						public void onAuthResult(int status, String msg) {
							UIHelper.ToastMessage(MapActivity.this,
									"网络连接不稳定!");
						}
					});
			return;
		}
		startNavi();
	}

	/**
	 * 路线规划
	 * 
	 * @param mode
	 */
	private void setLineByMode(int mode) {
		// Always plans from the current fix to the destination; mLocation must be non-null.
		PlanNode stNode = PlanNode.withLocation(new LatLng(mLocation
				.getLatitude(), mLocation.getLongitude()));
		PlanNode enNode = PlanNode.withLocation(new LatLng(lat_e, lon_e));
		// The search object and its single listener are created once and reused for all three
		// modes; onDestroy destroys it.
		if (mRouteSearch == null) {
			mRouteSearch = RoutePlanSearch.newInstance();
			mRouteSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {

				@Override
				public void onGetWalkingRouteResult(WalkingRouteResult result) {
					// A null result or any error code ends with a toast; only a clean result
					// reaches setWalkLine.
					if (result == null
							|| result.error != SearchResult.ERRORNO.NO_ERROR) {
						UIHelper.ToastMessage(MapActivity.this, "抱歉，未找到结果");
						return;
					}
					if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
						// 起终点或途经点地址有岐义
						return;
					}
					if (result.error == SearchResult.ERRORNO.NO_ERROR) {
						// Only the first returned route line is drawn.
						setWalkLine(result.getRouteLines().get(0));
					}
				}

				@Override
				public void onGetTransitRouteResult(TransitRouteResult result) {
					if (result == null
							|| result.error != SearchResult.ERRORNO.NO_ERROR) {
						UIHelper.ToastMessage(MapActivity.this, "抱歉，未找到结果");
						return;
					}
					if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
						// 起终点或途经点地址有岐义
						return;
					}
					if (result.error == SearchResult.ERRORNO.NO_ERROR) {
						// Only the first transit line is drawn.
						setBusLine(result.getRouteLines().get(0));
					}
				}

				@Override
				public void onGetDrivingRouteResult(DrivingRouteResult result) {
					if (result == null
							|| result.error != SearchResult.ERRORNO.NO_ERROR) {
						UIHelper.ToastMessage(MapActivity.this, "抱歉，未找到结果");
						return;
					}
					if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
						// 起终点或途经点地址有岐义
						return;
					}
					if (result.error == SearchResult.ERRORNO.NO_ERROR) {
						// Only the first driving line is drawn.
						setDriverLine(result.getRouteLines().get(0));
					}
				}
			});
		}

		// Driving asks for the shortest distance and transit for the shortest time; any other mode
		// value starts no search.
		switch (mode) {
		case ROUTE_MODE_DRIVER:
			// 距离最短
			mRouteSearch
					.drivingSearch(new DrivingRoutePlanOption()
							.from(stNode)
							.to(enNode)
							.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST));
			break;
		case ROUTE_MODE_BUS:
			// 时间最短
			mRouteSearch.transitSearch(new TransitRoutePlanOption().from(stNode)
					.to(enNode).policy(TransitRoutePlanOption.TransitPolicy.EBUS_TIME_FIRST));
			break;
		case ROUTE_MODE_WALK:
			mRouteSearch.walkingSearch(new WalkingRoutePlanOption().from(stNode)
					.to(enNode));
			break;
		}
	}

	public void onCarLine(View view) {
		if (mLocation == null) {
			UIHelper.ToastMessage(this, "请先定位当前位置");
			return;
		} else {
			// 开始规划
			setLineByMode(ROUTE_MODE_DRIVER);
		}
	}

	public void onWalkLine(View view) {
		if (mLocation == null) {
			UIHelper.ToastMessage(this, "请先定位当前位置");
			return;
		} else {
			// 开始规划
			setLineByMode(ROUTE_MODE_WALK);
		}
	}

	public void onBusLine(View view) {

		if (mLocation == null) {
			UIHelper.ToastMessage(this, "请先定位当前位置");
			return;
		} else {
			// 开始规划
			setLineByMode(ROUTE_MODE_BUS);
		}
	}

	/**
	 * Same as the driving button.
	 */
	public void onLine(View view) {
		onCarLine(view);
	}

	/**
	 * Gives the external storage root for the navigation engine, or null when storage is not
	 * mounted.
	 */
	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	private void startNavi() {
		// BNaviPoint takes longitude first, then latitude and a display name.
		BNaviPoint startPoint = new BNaviPoint(mLocation.getLongitude(),
				mLocation.getLatitude(), mLocation.getAddrStr(),
				BNaviPoint.CoordinateType.BD09_MC);

		BNaviPoint endPoint = new BNaviPoint(lon_e, lat_e, end_name,
				BNaviPoint.CoordinateType.BD09_MC);

		// When the SDK is ready to navigate, its config bundle is passed unchanged to
		// BNavigatorActivity; the downloader callback does nothing.
		BaiduNaviManager.getInstance().launchNavigator(this, startPoint,
				endPoint, 4, false, 1, new BaiduNaviManager.OnStartNavigationListener() {
					@Override
					public void onJumpToNavigator(Bundle configParams) {
						Intent intent = new Intent(MapActivity.this,
								BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
					}

					@Override
					public void onJumpToDownloader() {

					}
				});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the map view, stops the location client and frees the route search; the last
		// two exist only if locating or planning was used.
		mMapView.onDestroy();
		if (mLocationClient != null) {
			// 没有定位到地址时定位仍在每60秒进行，离开时停止
			mLocationClient.stop();
		}
		if (mRouteSearch != null) {
			mRouteSearch.destroy();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView must follow the activity lifecycle, so resume and pause are forwarded to it.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
}
