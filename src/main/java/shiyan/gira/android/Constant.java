/*
 * Holds the app's constants: server endpoint addresses built from two base hosts, a page size,
 * integer type codes grouped by purpose, storage paths, and broadcast action strings. The base
 * hosts can be overridden through Java system properties, but every endpoint built from them is
 * fixed once this class loads, so changing a property afterwards has no effect. Several groups
 * reuse the same small integers, so a code only has meaning within its own group.
 */
package shiyan.gira.android;

public class Constant{

	//获取api
	
		public static final String HOST1 = System.getProperty("gira.host1", "http://www.travel-guide.example");
		
		/**
		 * Second base host, overridable through the gira.host2 system property; only the five
		 * scenery and hotel endpoints below use it, and every other host-based endpoint uses
		 * HOST1.
		 */
		public static final String HOST2 = System.getProperty("gira.host2", "http://203.0.113.10:10086");
		
		/**
		 * Endpoints are plain string concatenation, so a host property value ending in a slash
		 * would give a double slash before the path.
		 */
		public static final String API_URL_ADS = HOST1 + "/api/adsapi.php"; 
		
		public static final String API_UCENTER_WEB_URL = HOST1 + "/muserapi/index.php";
		
		public static final String API_URL_VERSION_CHECK = HOST1 + "/api/ysy_version.php";
		
		/**
		 * This address and the next are absolute and follow neither host property.
		 */
		public static final String API_URL_STRATEGY_ZT = "http://zt.city-news.example/wap/zhuanti.php";

		public static final String API_URL_DETAIL_STRATEGY_ZT = "http://zt.city-news.example/wap/show.php";			
		
		public static final String API_URL_LIST_STRATEGY = HOST1 + "/appapi/gs_android_zixun1.php";
		
		public static final String API_NEWS_URL = HOST1 + "/appapi/gs_android_zixun.php";
		
		public static final String API_URL_DETAIL_STRATEGY_ZS = HOST1 + "/appapi/gs_android_news.php"; 
		
		/**
		 * Same path as API_URL_DETAIL_STRATEGY, so the two constants always name the same
		 * endpoint.
		 */
		public static final String API_NEWSDETAIL_URL = HOST1 + "/appapi/gs_android_zixuninfo.php";
		
		public static final String API_URL_LIST_STRATEGY_GALLERY = HOST1 + "/appapi/gs_android_photos.php";
		
		public static final String API_MOVIE_DATA = HOST1 + "/api/movie_company_list.php"; 
		
		public static final String API_MOVIE_NEWS = HOST1 + "/api/movie_list.php";
		
		public static final String API_MOVIE_CINEMADETAIL = HOST1 + "/api/cinema_show.php";
		
		public static final String API_MOVIE_NEWS_DETAIL = HOST1 + "/api/movie_show.php";
		
		public static final String API_MOVIE_CMN = HOST1 + "/api/movie_pinlun.php";
		
		public static final String API_USER_POST_CMT = HOST1 + "/api/movie_pinlun_write.php";
		
		public static final String API_USER_POST_OPT = HOST1 + "/api/movie_pinlun_praise.php";
		public static final String API_URL_DETAIL_STRATEGY = HOST1 + "/appapi/gs_android_zixuninfo.php";
		public static final String API_URL_DETAIL_ADS_ZT = HOST1 + "/appapi/inshiyan_info.php";
		
		/**
		 * Unlike the other HOST1 endpoints, this one points to an .html path rather than a .php
		 * script.
		 */
		public static final String API_PHONEBOOK_LIST = HOST1 + "/adapter/phone_book_cate.html";
		
		
		public static final String API_USER_LOGIN = HOST1 + "/api/user_login.php";
		
		public static final String API_USER_REGISTER = HOST1 + "/api/user_reg.php";
		
		public static final String API_USER_VERIFY  = HOST1 + "/muserapi/user_modify.php";
	
		public static final String API_LINE_LIST = HOST1 + "/api/line_list.php";	
		
		public static final String INSHIYAN = HOST1 + "/api/inshiyan_block.php";
		
		public static final String API_LINE_DETAIL = HOST1 + "/api/line_detail.php";
		
		public static final String API_FOOD_BOOKING = HOST1 + "/api/user_ordering.php";
		
		/**
		 * The HOST2 endpoints end in a slash instead of a script name, so a further path segment
		 * can follow directly.
		 */
		public static final String API_URL_ADS_TICKET_LIST = HOST2 + "/api/scenery/local/detail/";
	
		/**
		 * Same path as API_URL_LIST_STRATEGY_GALLERY.
		 */
		public static final String API_URL_STRATEGY_GALLERY = HOST1 + "/appapi/gs_android_photos.php";
		
		public static final String API_URL_GEO_HOTEL = HOST2 + "/api/hotel/city/";
		
		public static final String API_URL_GEO_TICKET = HOST2 +"/api/scenery/city/";
		
		public static final String API_URL_LIST_HOTEL = HOST2 + "/api/hotel/search/";
		
		public static final String API_URL_LIST_TICKET = HOST2 + "/api/scenery/search/";
		
		public static final String API_URL_ADS_TICKET_LINKEDIN = HOST1 + "/api/ticket.php";
		
		/**
		 * Separate from API_USER_LOGIN and API_USER_REGISTER, which use the /api/ directory rather
		 * than /muserapi/.
		 */
		public static final String API_USER_LOGIN2 = HOST1 + "/muserapi/user_login.php";
		
		public static final String API_USER_REGISTER2 = HOST1 + "/muserapi/user_reg.php";
		
		public static final String API_URL_COMMENT = HOST1 + "/appapi/pinglun.php";
				
		public static final String API_PAY_URL = HOST1 + "/pay/index.php";
		
		public static final String API_TASK_URL = HOST1 + "/muserapi/user_task_exchange.php";
		
		public static final String SHARE_URL = HOST1 + "/api/share.php";
		
		/**
		 * The consult and suggest constants share the same list path and the same add path, so
		 * both pairs reach the same scripts.
		 */
		public static final String API_URL_LIST_CONSULT = HOST1 + "/appapi/opinion_list.php";
	
		public static final String API_URL_POST_CONSULT = HOST1 + "/appapi/opinion_add.php";
		
		public static final String API_URL_LIST_SUGGEST = HOST1 + "/appapi/opinion_list.php";
		
		public static final String API_URL_POST_SUGGEST= HOST1 + "/appapi/opinion_add.php";
		
		public static final String API_UPDATE_DB = HOST1 + "/appapi/increment_data.php";
		
		public static final String SHARE_APPID_WX = "YOUR_WX_APP_ID";
		
		/**
		 * Comment type codes: news is a lower-case word, and the rest are two upper-case letters.
		 */
		public static final String COMMENT_TYPE_NEWS = "news";
		
		public static final String COMMENT_TYPE_YULE = "YL";
		
		public static final String COMMENT_TYPE_XL = "XL";
		
		public static final String COMMENT_TYPE_FOOD = "MS";
		
	    public static final String COMMENT_TYPE_TC = "TC";
		
		/**
		 * Number of items per page for paged lists.
		 */
		public static final int PAGESIZE = 20;
	
		/**
		 * The three list actions take the distinct values 1, 2 and 3; zero is not among them.
		 */
		public static final int LIST_ACTION_INIT = 0x01;
		
		public static final int LIST_ACTION_REFRESH = 0x02;
		
		public static final int LIST_ACTION_LOADMORE = 0x03;
	
		/**
		 * Ad types are 0 and 1, unlike most groups here, which start at 1.
		 */
		public static final int AD_TYPE_COMMON = 0x00; 
	
		public static final int AD_TYPE_LANCH = 0x01; 
	
		/**
		 * News catalog codes run from 1 to 5 without gaps.
		 */
		public static final int NEWS_CATALOG_STRATEGY = 0x01; 
	
		public static final int NEWS_CATALOG_PIC = 0x02; 
	
		public static final int NEWS_CATALOG_ACT = 0x03; 
	
		public static final int NEWS_CATALOG_ZT = 0x04; 
   	
		public static final int NEWS_CATALOG_ADS_ZT = 0x05; 
	
	//Fronted	caching 
	
		public static final String OFFLINE_DATA_PATH = "/mnt/sdcard/gira/data/";

	
	//通用html页面
		public static final int COMMON_HTML_TYPE_HOTEL = 0x01; 
	
		/**
		 * HTML page types run from 1 to 5, with hotel at 1.
		 */
		public static final int COMMON_HTML_TYPE_TICKET = 0x02; 
	
		public static final int COMMON_HTML_TYPE_ZT = 0x03; 
	
		public static final int COMMON_HTML_TYPE_ADS_ZT = 0x04; 
	
		public static final int COMMON_HTML_TYPE_PAY = 0x05; 
	
	//收藏类型
		public static final int FAVOR_TYPE_FOOD = 0x01; 

		/**
		 * Favorite types run from 1 to 9 without gaps, so the next free code is 0x0A.
		 */
		public static final int FAVOR_TYPE_YULE = 0x02;
	
		public static final int FAVOR_TYPE_TC = 0x03; 
	
		public static final int FAVOR_TYPE_NEWS = 0x04; 
	
		public static final int FAVOR_TYPE_LINE = 0x05; 
	
		public static final int FAVOR_TYPE_TICKET = 0x06; 
	
		public static final int FAVOR_TYPE_JD = 0x07; 
	
		public static final int FAVOR_TYPE_CAR = 0x08; 
		
		public static final int FAVOR_TYPE_WBTICKET = 0x09; 
	
	//相册api参数
	
		public static final int GALLERY_TYPE_INTRO = 0x00;
	
		/**
		 * Gallery codes start at 0 for the intro type, not at 1.
		 */
		public static final int GALLERY_TYPE_FOOD = 0x01; 
	
		public static final int GALLERY_TYPE_RENTCAR = 0x02; 
	
		public static final int GALLERY_TYPE_TC = 0x03; 
	
		public static final int GALLERY_TYPE_STRATEGY = 0x04; 
	
		public static final int GALLERY_TYPE_YULE = 0x05; 
		
		public static final int GALLERY_TYPE_TICKET = 0x07; 
	
		public static final int GALLERY_TYPE_TICKET_LOCAL = 0x08; 
		
		public static final int GALLERY_TYPE_LINE = 0x9; 
		
		/**
		 * 0x10 is hexadecimal, so this code is 16, not 10: the gallery codes are 0 to 9 and then
		 * 16, with code 6 declared last as GALLERY_TYPE_HOTEL.
		 */
		public static final int GALLERY_TYPE_MOVIE = 0x10; 
	
		public static final int GALLERY_TYPE_HOTEL = 0x6; 	
	
	//搜索api参数
	
		public static final int SEARCH_TYPE_FOOD = 0x01; 
	
		/**
		 * Search codes and the phone list codes below both run from 1 to 6, but the same number
		 * means different things, for example 4 is SEARCH_TYPE_STRATEGY here but
		 * PHONE_LIST_TYPE_LINE there.
		 */
		public static final int SEARCH_TYPE_YULE = 0x02; 
	
		public static final int SEARCH_TYPE_TC = 0x03; 
	
		public static final int SEARCH_TYPE_STRATEGY = 0x04; 
	
		public static final int SEARCH_TYPE_LINE = 0x05; 
	
		public static final int SEARCH_TYPE_CAR = 0x06; 
	
	//常用电话本api参数
	
		public static final int PHONE_LIST_TYPE_FOOD = 0x01; 
	
		public static final int PHONE_LIST_TYPE_YULE= 0x02; 
	
		public static final int PHONE_LIST_TYPE_TC = 0x03; 
	
		public static final int PHONE_LIST_TYPE_LINE = 0x04; 
	
		public static final int PHONE_LIST_TYPE_TICKET = 0x05; 
		
		public static final int PHONE_LIST_TYPE_HOTEL = 0x06; 
	
	//登录成功后页面将跳转至这个地址
	
		public static final int LOGIN_URI_MOVIE_POSTFORM = 0x00;
	
		/**
		 * Login redirect targets are 0 and 1.
		 */
		public static final int LOGIN_URI_MAIN_POSTFORM= 0x01;
	
		/**
		 * Action strings are prefixed with the package name, so they do not collide with other
		 * apps' actions.
		 */
		public static final String SERVICE_ACTION_LOGIN_SUCCESS= "shiyan.gira.android.UserLogin.SUCCESS";
	
		/**
		 * Absolute path on external storage, a different directory from OFFLINE_DATA_PATH.
		 */
		public static final String SERVICE_DOWNLOAD_SAVE_PATH = "/mnt/sdcard/gird/data/";
	
		public static final String SERVICE_ACTION_DOWNLOAD = "shiyan.gira.android.action.Download";
	
	//广播传递信息类型
	
		public static final String SERVICE_ACTION_DOWNLOAD_FILE_TOTAL_SIZE= "shiyan.gira.android.action.Download.file_total_size";
	
		/**
		 * Each download broadcast name extends SERVICE_ACTION_DOWNLOAD with a dotted suffix, so it
		 * is a separate string from the base action.
		 */
		public static final String SERVICE_ACTION_DOWNLOAD_FILE_DOWN_SIZE= "shiyan.gira.android.action.Download.file_down_size";
	
		public static final String SERVICE_ACTION_DOWNLOAD_OFFLINE_DATA = "shiyan.gira.android.action.Download.offline_data";
	
	//服务操作
	
		public static final int SERVICE_ACTION_DOWNLOAD_OPTADD = 0x01;
	
		/**
		 * Download service operations are 1, 2 and 3, in the order add, stop and re-add.
		 */
		public static final int SERVICE_ACTION_DOWNLOAD_OPTSTOP = 0x02;
	
		public static final int SERVICE_ACTION_DOWNLOAD_OPTREADD = 0x03;
	
		public static final String BROCAST_MESSAGE_FAVORITE_DEL = "shiyan.gira.android.action.DEL_FAVORITE";
	
	//分享到微博
		public static final int SHARE_SINA_WB = 0x01;
	
		/**
		 * The share targets form one sequence spread through this block: SHARE_SINA_WB 1,
		 * SHARE_TENCENT_WB 2, SHARE_WX_FRIENDS 3 and SHARE_WX_FRIENDS_ZONE 4.
		 */
		public static final int SHARE_TENCENT_WB = 0x02;
	
		/**
		 * Share type is a separate scale starting at 0: APP_SHARETYPE_TENCENT is 0 while
		 * SHARE_TENCENT_WB is 2, so the two groups cannot be swapped.
		 */
		public static final int APP_SHARETYPE_TENCENT=0x00;
	
		public static final int APP_SHARETYPE_SINA=0x01;

		/**
		 * Share message codes run from 0 to 5: error, cancel and complete for the auth step, then
		 * the same three for the share itself.
		 */
		public static final int SHARE_MSGTYPE_AUTHUIERROR = 0x00;
	
		public static final int SHARE_MSGTYPE_AUTHCANCEL = 0x01;
	
		public static final int SHARE_MSGTYPE_AUTHCOMPLETE = 0x02;
	
		public static final int SHARE_MSGTYPE_SHAREERROR = 0x03;
		
		public static final int SHARE_MSGTYPE_SHARECANCEL = 0x04;
	
		/**
		 * The two share targets below take 3 and 4, the same values as SHARE_MSGTYPE_SHAREERROR
		 * and SHARE_MSGTYPE_SHARECANCEL.
		 */
		public static final int SHARE_MSGTYPE_SHARECOMPLETE = 0x05;
	
	//分享到微信好友
		public static final int SHARE_WX_FRIENDS = 0x03;
	
	//分享到微信朋友圈
		public static final int SHARE_WX_FRIENDS_ZONE = 0x04;
}
