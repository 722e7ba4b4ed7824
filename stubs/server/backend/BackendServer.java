package backend;

/*
 * The request/answer contract this stand-in serves, as AppContext and UpdateManager use it,
 * plus the pages of section 11.
 *
 * # API contract: AppContext / UpdateManager  <->  backend stand-in (stubs/server)
 *
 * Written by helper "core" (owner of AppContext and UpdateManager). The backend serves exactly this.
 * HOST1 = `Constant.HOST1`, HOST2 = `Constant.HOST2` (both point at the stand-in in runs and tests).
 *
 * ## 0. General rules
 *
 * - **GET** (reads): AppContext calls `HttpClientHelper.http_get(appContext, url)`. The query string is built by
 *   AppContext: `path?name=value&name=value`, every value **URL-encoded as UTF-8** (`URLEncoder.encode(v,"UTF-8")`:
 *   space is `+`). Empty values are sent as `name=` (present, empty). The server decodes with UTF-8.
 * - **POST** (writes): AppContext calls `HttpClientHelper._post(appContext, url, params, null)`: a
 *   `multipart/form-data` body, each param one text part (UTF-8), no files. Every value is a string.
 * - Answers are UTF-8 JSON (`Content-Type: application/json; charset=utf-8`), HTTP 200.
 *   AppContext treats an empty body, a body that is not the JSON form expected, or a missing required key as
 *   an error and throws (the screens show their error state). So the server must always send the keys marked required.
 * - **Envelope** for every POST that returns a `Result`: `{"code":int,"message":string,"data":<any or null>}`.
 *   AppContext maps it to `AppContext.Result(code, message, result)`; `data` is read only where said below.
 * - Scalars: where a caller reads a `HashMap<String,String>` list, AppContext turns every JSON scalar into its
 *   string form (numbers as written: `12`, `4.5`; `null` → `""`). So numbers or strings are both fine there unless
 *   the type is stated. Types below are what the server should send.
 * - Dates: `yyyy-MM-dd` for dates, `yyyy-MM-dd HH:mm:ss` for times, unless said otherwise.
 * - Login credentials on user posts: `uid` (int as string, `0` when nobody is logged in) and `token` (`""` when
 *   nobody is logged in), taken from the logged-in user (inner DB tb_user2).
 *
 * ## 1. Ads (HOST1)
 *
 * ### GET `/api/adsapi.php`  (Constant.API_URL_ADS) — no parameters
 * Used by `getAllAds()` (caches the answer, in memory and in the app cache dir), `getGridAdsList()`,
 * `getGalleryAdsList()`; `getListAds(type)` reads the cache only (empty list when nothing cached).
 * ```
 * {
 *   "grid":    [ {"image":"http://...png", "title":"...", "url":"http://..."} , ... ],   // required, home carousel
 *   "gallery": [ {"image":"http://...",     "title":"...", "url":"http://..."} , ... ],   // required (may be []), yule banners
 *   "list": {                                                                            // required
 *      "food":[ {"title":"...","url":"http://...","color":"0xRRGGBB"} ], "line":[...], "specialty":[...],
 *      "scenery":[...], "ent":[...], "zuche":[...], "hotel":[...]
 *   }
 * }
 * ```
 * `color` must be exactly `0x` + 6 hex digits (the screens do `Color.parseColor(color.replaceFirst("0x","#"))`).
 * A type missing from `list` gives an empty list.
 *
 * ### GET `/api/ticket.php`  (API_URL_ADS_TICKET_LINKEDIN) — no parameters → `getLinkedInAdsList()`
 * `{"list":[{"id":"3","title":"武当山","price":"140"}, ...]}` (required `list`). `id` is a tb_ticket_list id of the asset DB.
 *
 * ## 2. Geography, hotels, scenery (HOST2)
 *
 * ### GET `/api/hotel/city/` (API_URL_GEO_HOTEL) → `getGeo(1)`;  GET `/api/scenery/city/` (API_URL_GEO_TICKET) → `getGeo(2)`
 * No parameters.
 * ```
 * { "list":[{"id":"1807","name":"十堰"}, ...],   // required: every city (→ Geo.getCommList, City(id,name))
 *   "hot": [{"id":"1807","name":"十堰"}, ...],   // optional (→ Geo.getHotList)
 *   "tags":["A","B",...] }                      // optional strings (→ Geo.getTagList)
 * ```
 * City ids are strings. The scenery list must hold `{"id":"189","name":"十堰"}` (189 = the local asset-DB city);
 * the hotel list must hold `{"id":"1807","name":"十堰"}`.
 *
 * ### GET `/api/hotel/city/<cityId>/` → `getPlaceByCityId(cityId)` (hotel zones of a city)
 * `{"list":[{"title":"不限","value":""},{"title":"茅箭区","value":"maojian"}, ...]}` — first row "不限" with value "".
 * `value` comes back as the `place` parameter of the hotel search.
 *
 * ### GET `/api/hotel/search/` (API_URL_LIST_HOTEL) → `searchHotelList(...)`
 * Parameters (all always sent): `cityid`, `arrdate`, `leavedate` (both `MM/dd/yyyy`), `keywords`, `lprice`, `hprice`
 * (integers as strings or ""), `level` ("" | "5" | "4" | "3" | "0,1,2": hotel star codes, a comma list = any of them),
 * `sort` ("" | "Default" | "Distance" | "StarRankDesc" | "RateAsc" | "RateDesc"), `place` (zone value or ""),
 * `page` (1-based), `pagesize`, `lat`, `lon` (the device's last position, decimal degrees; 0 when unknown).
 * Price filter: `lprice <= price <= hprice` when given. Keywords: substring of subject or address.
 * RateAsc/RateDesc sort by price; StarRankDesc by star desc; Distance by distance asc (computed from lat/lon).
 * ```
 * { "count": 23,                                  // required: total matches (int)
 *   "list": [ {"id":"5","subject":"十堰宾馆","thumb":"http://...","price":"268","address":"...",
 *              "score":"4.5","star":"4","distance":"1200"} , ... ] }   // required
 * ```
 * `star`: int code (0-5). `distance`: int metres from lat/lon, or `-1` when lat/lon are 0.
 *
 * ### GET `/api/scenery/search/` (API_URL_LIST_TICKET) → `searchTicketList(...)`
 * Parameters: `cityid`, `keywords`, `price` ("" or "min,max"), `star` ("" or "1".."5": exact level), `sort`
 * ("" default | "0" price asc | "1" price desc | "2" level desc | "3" name), `page`, `pagesize`.
 * ```
 * { "count": 7,
 *   "list": [ {"id":"88","name":"...","thumb":"http://...","address":"...","lprice":"80","hprice":"100",
 *              "star":"AAAA","tag":"山岳","lon":"110.79","lat":"32.65"} , ... ] }
 * ```
 * `star` here is the display text ("A" repeated level times). `lprice` = discounted price, `hprice` = list price.
 *
 * ### GET `/api/scenery/local/detail/` (API_URL_ADS_TICKET_LIST) → `getLocalTicketListByName(name)`
 * Parameter: `name` (the scenic spot's name from the asset DB). AppContext returns the **raw JSON text** (after
 * checking that it is a JSON object):
 * ```
 * { "sid": 12,                                   // int: the spot's id on the server (0 when unknown)
 *   "detail": { "tlist": [ { "id":"1", "type_name":"成人票",
 *                            "list":[ {"id":"11","name":"门票","price":"140","yhprice":"120"} ] } ] } }
 * ```
 * For an unknown name: `{"sid":0,"detail":{"tlist":[]}}`.
 *
 * ## 3. News and strategy (HOST1, /appapi)
 *
 * ### GET `/appapi/gs_android_zixun.php` (API_NEWS_URL) → `getNewsList(catalog,page,isRefresh,subCatalog)`, `searchNewsList(catalog,page,pageSize,keywords)`, `getFoodActList(page)`
 * Parameters: `catalog` (1 资讯, 2 美图, 3 活动, 4 招商), `sub_catalog` (0 = all; for catalog 4 the 招商 filter
 * position, items of that sub_catalog only), `page` (1-based), `pagesize` (20; getFoodActList sends catalog=3,
 * pagesize=10), `keywords` ("" or a search in titles), `refresh` ("1" or "0", may be ignored).
 * ```
 * { "list": [ {"id":12,"title":"...","url":"http://...jpg","senddate":"2024-05-01",
 *              "charge":"免费", "sub_catalog":0} , ... ],    // required; id int; charge used by catalog 3
 *   "page": [1, 20, 57],                                       // required: [page, pagesize, TOTAL count]
 *   "thumbs": [ {"id":12,"title":"...","url":"http://...jpg","type":0} ] }  // required, NON-EMPTY for catalog 1
 * ```
 * `thumbs` `type`: 0 = news (opens article), 1 = gallery. For other catalogs `thumbs` may be `[]`.
 * Index 2 of `page` is the TOTAL number of matches (both the news tabs and the line list read it so).
 *
 * ### GET `/appapi/gs_android_zixun1.php` (API_URL_LIST_STRATEGY) → `getStrategyList(page,isRefresh)`, `searchStrategyList(page,pageSize,keywords)`
 * Parameters: `page`, `pagesize` (20), `keywords` ("" or search), `refresh` ("1"/"0").
 * ```
 * { "list": [ {"id":3,"type":0,"title":"...","litpic":"http://...jpg","url":"http://...jpg","senddate":"2024-05-01"} ],
 *   "page": [1,20,41],
 *   "thumbs": [ {"id":3,"title":"...","url":"http://...jpg"} ] }      // required and non-empty
 * ```
 * `type`: 2 = gallery (opens the photo list of that id), 4 = topic page, anything else = article.
 *
 * ### GET `/appapi/gs_android_zixuninfo.php` (API_NEWSDETAIL_URL) → `getStrategyDetail(id,type)`
 * Parameters: `id`, `type`. Answer (a JSON object, given whole to article_detail.html):
 * `{"id":12,"title":"...","senddate":"2024-05-01","source":"...","litpic":"http://...","content":"<p>html</p>",
 * "share_tit":"...","share_url":"http://...","share_des":"..."}`. Unknown id: HTTP 200 with `{}` is NOT allowed;
 * send `{"error":"not found"}` — AppContext throws when `title` is missing.
 *
 * ### GET `/appapi/gs_android_photos.php` (API_URL_STRATEGY_GALLERY) → `getStrategyGalleryList(id)`
 * Parameter: `id`. `{"list":[{"title":"...","url":"http://...jpg","content":"..."}]}` (required `list`).
 *
 * ## 4. Comments (HOST1)
 *
 * ### GET `/appapi/pinglun.php` (API_URL_COMMENT) → `getCommentList(itemid)` (returns the raw JSON text of the object)
 * Parameter: `itemid` (e.g. `news12`, `MS3`, `YL5`, `TC2`, `XL7`). Newest first.
 * `{"itemid":"news12","count":2,"list":[{"id":5,"nickname":"游客","score":"5","content":"...","addtime":"2024-05-01 10:00:00"}]}`
 *
 * ### POST `/appapi/pinglun.php` → `postComment(itemid, content)` and `postComment(itemid, nickname, score, content)`
 * Params: `itemid`, `content`, `nickname` ("" for the 2-arg form), `score` ("" for the 2-arg form; else "1".."5"),
 * `uid`, `token`. Stores the comment (shown by the GET afterwards).
 * Success: `{"code":1,"message":"评论成功","data":{"code":1,"message":"获得5积分"}}` — `data` is a nested envelope
 * (reward) that AppContext turns into a nested Result (`getResult()`); `data` may be null.
 * Empty content: `{"code":0,"message":"请填写评论内容","data":null}`.
 *
 * ## 5. Intro "In Shiyan" (HOST1)
 *
 * ### GET `/api/inshiyan_block.php` (INSHIYAN) → `getInSy()` (caches), `getInSyByType(type)` (from cache, fetching once if empty)
 * No parameters. An object keyed by block type, each a flat object of strings:
 * `{"jingqu":{"id":"0","title":"...","image":"http://...","list_url":"http://..."},"mingchi":{...},"techan":{...},"shiqing":{"id":"12","title":"...","image":"...","list_url":"..."}}`
 * `shiqing.id` is a news id. An unknown type gives an empty map.
 *
 * ## 6. Lines (HOST1)
 *
 * ### GET `/api/line_list.php` (API_LINE_LIST) → `getLineList(type, tagKey, page, pageSize, keywords)`
 * Parameters: `type` (3 nearby, 4 domestic, 5 abroad), `tag` ("" or a tb_line_place id), `page`, `pagesize` (10), `keywords`.
 * ```
 * { "page": [1,10,13],                              // required: [page, pagesize, TOTAL]
 *   "list": [ {"id":7,"title":"...","startdate":"2024-05-01","enddate":"2024-12-31","cprice":"680",
 *              "lxs_name":"...","days":3,"score":"4.5","pic_url":"http://..."} ] }   // id int, days int, score string
 * ```
 * ### GET `/api/line_detail.php` (API_LINE_DETAIL) → `getLineDetail(id)`
 * Parameter: `id`. All keys required (the screen calls toString on each):
 * ```
 * { "id":7,"title":"...","dprice":"880","cprice":"680","tel":"0719-...","lxs_name":"...",
 *   "lxs_info":{"name":"...","tel":"...","address":"...","intro":"..."},
 *   "intro":"...","xc_info":[{"day":1,"title":"...","content":"..."}],"tese":"...",
 *   "pic_url":"http://...","address":"...",
 *   "piclist":[{"title":"...","url":"http://...","content":"..."}] }
 * ```
 * Unknown id: `{"error":"not found"}` (AppContext throws when `title` is missing).
 *
 * ## 7. Movies and cinemas (HOST1)
 *
 * ### GET `/api/movie_list.php` (API_MOVIE_NEWS) → `getMovieList(type)`
 * Parameter: `type` (0 now showing, 1 coming). `{"list":[{"id":"1","name":"...","score":"8.2","brief":"...","c1":"3","c2":"12","type":"剧情","d2":"0","d3":"1","pic_url":"http://..."}]}`
 *
 * ### GET `/api/movie_show.php` (API_MOVIE_NEWS_DETAIL) → `getMovieDetail(id)`
 * Parameter: `id`. All keys required:
 * ```
 * { "id":"1","name":"...","type":"剧情","region":"中国","duration":"120","showtime":"2024-05-01",
 *   "pic_url":"http://...","score":"8.2","director":"...","actor":"...","brief":"...","tel":"0719-...","price":"45",
 *   "pic_list":[{"url":"http://..."}],
 *   "nm_list":[{"id":"21","name":"万达影城","count":"6","address":"..."}],          // id = tb_fun_list id of a cinema
 *   "cnm_list":{"21":[{"starttime":"19:30","type":"2D","language":"国语","price":"45"}]} }
 * ```
 * Unknown id: `{"error":"not found"}`.
 *
 * ### GET `/api/movie_pinlun.php` (API_MOVIE_CMN) → `getMovieCmt(mid,page,pageSize)` / `getMovieFan(page,pageSize)`
 * Parameters: `mid` (sent only by getMovieCmt; absent = reviews of all movies), `page`, `pagesize`. Newest first.
 * `{"list":[{"id":"3","mid":"1","mtitle":"<movie name>","nickname":"...","time":"2024-05-01 10:00","good":"0","bad":"0","content":"...","score":"8.0","icon":"<base64 png or ''>"}]}`
 *
 * ### POST `/api/movie_pinlun_write.php` (API_USER_POST_CMT) → `UserPostCmt(mid, score, content)`
 * Params: `mid`, `score` (0-10, e.g. "8.0"), `content`, `uid`, `token`. Requires a logged-in uid/token pair known to
 * the server; the review takes the user's nickname and avatar (icon).
 * `{"code":1,"message":"点评成功","data":null}`; not logged in / bad token: code 0 "请先登录"; empty content: code 0.
 *
 * ### POST `/api/movie_pinlun_praise.php` (API_USER_POST_OPT) → `postCmtc(mid, cmtc)`
 * Params: `mid`, `cmtc` (1 good, 2 bad), `uid`, `token`. `{"code":1,"message":"操作成功","data":null}`.
 *
 * ### GET `/api/movie_company_list.php` (API_MOVIE_DATA) → `getMovieData()` → `updateCinemaInfo(db, map)`
 * No parameters. `{"list":[{"id":21,"overplus":"6","price":"45"}]}` — `id` (int) is the cinema's tb_fun_list id;
 * AppContext updates `overplus` and `price` (the keys present among: overplus, price, tel, address) of that row.
 *
 * ### GET `/api/cinema_show.php` (API_MOVIE_CINEMADETAIL) → `getCinemaDetail(id)`
 * Parameter: `id` (tb_fun_list id). A JSON object merged into the cinema page data:
 * `{"cinema_id":21,"movies":[{"id":"1","name":"...","pic_url":"...","times":[{"starttime":"19:30","type":"2D","language":"国语","price":"45"}]}]}`
 * Unknown id: `{"cinema_id":21,"movies":[]}`.
 *
 * ## 8. Users (HOST1) — AppContext uses the /muserapi forms
 *
 * ### POST `/muserapi/user_login.php` (API_USER_LOGIN2) → `UserLogin(phone, pwd)`
 * Params: `phone`, `password` (plain, as typed).
 * OK: `{"code":1,"message":"登录成功","data":{"uid":3,"nickname":"...","sex":1,"phone":"13800000000","avatar":"<base64 or ''>","token":"<random>","share_code":"<user's own invite code>"}}`
 * Wrong password or unknown phone: `{"code":0,"message":"用户名或密码错误","data":null}` (the screen shows the message).
 * Each login issues a new token; the server remembers valid tokens per uid.
 *
 * ### POST `/muserapi/user_reg.php` (API_USER_REGISTER2) → `UserRegister(user)`
 * Params: `phone`, `nickname`, `password`, `sex` ("0"/"1"), `avatar` (base64 or ""), `invite` (the invite code typed,
 * or ""). Refused with code 0 and a message: empty phone/nickname/password ("请填写完整信息"), phone already registered
 * ("该手机号已注册"). OK: `{"code":1,"message":"注册成功","data":{"uid":4,"share_code":"<new user's own invite code>"}}`.
 *
 * ### POST `/muserapi/user_task_exchange.php` (API_TASK_URL) → `postTask(taskId)`
 * Params: `task` (e.g. "14"), `uid`, `token`. `{"code":1,"message":"任务完成，获得10积分","data":null}`;
 * unknown user/token: code 0.
 *
 * ## 9. Feedback and booking (HOST1)
 *
 * ### GET `/appapi/opinion_list.php` → `getConsultList(page,isRefresh)` (type=consult), `getSuggestList(page,isRefresh)` (type=suggest)
 * Parameters: `type`, `page`, `pagesize` (20). Newest first.
 * `{"list":[{"id":9,"name":"","tel":"...","title":"...","content":"...","inputtime":"2024-05-01 10:00:00"}]}` (id int)
 *
 * ### POST `/appapi/opinion_add.php` → `postConsult(name,tel,title,content)` (type=consult) / `postSuggest(tel,content)` (type=suggest)
 * Params: `type`, `name` ("" for suggest), `tel`, `title` ("" for suggest), `content`.
 * `{"code":1,"message":"提交成功","data":null}`; empty content: code 0 "请填写内容".
 *
 * ### POST `/api/user_ordering.php` (API_FOOD_BOOKING) → `postFoodBooking(fid,num,time,name,phone)`
 * Params: `fid`, `num`, `time` (as the screen gives it, e.g. "2024-05-01 18"), `name`, `phone`, `uid`, `token`.
 * `{"code":1,"message":"预订成功","data":null}`; missing name/phone: code 0 with a message.
 *
 * ## 10. Versions, offline data package, increments
 *
 * ### GET `/api/ysy_version.php` (API_URL_VERSION_CHECK) → `UpdateManager.checkAppUpdate`, `UpdateManager.checkDataUpdate`
 * No parameters. All keys required:
 * ```
 * { "versionCode": 1, "versionName": "1.0", "downloadUrl": "http://<host>/download/app.apk", "updateLog": "...",
 *   "dataVersion": "20240601", "dataUrl": "http://<host>/appapi/offline_data.php" }
 * ```
 * `versionCode` is compared with the installed versionCode (newer → download offer). `dataVersion` is a token of
 * `[A-Za-z0-9_.-]` (it becomes the DB file name `<dataVersion>.db`); `dataUrl` is absolute (on HOST1).
 *
 * ### GET `<dataUrl>` (the offline data package)
 * Answer: the bytes of a SQLite 3 database of the asset DB's schema (the build's `target/assets/hbyoo_data`),
 * `Content-Type: application/octet-stream`, `Content-Length` set, HTTP 200. UpdateManager streams it to
 * `/mnt/sdcard/gira/data/tmp/hbyoo_data` (the file DBManager copies), checks the `SQLite format 3` header, then stores
 * `dataVersion` as the current data version. Any non-200 answer is an error.
 *
 * ### GET `/appapi/increment_data.php` (API_UPDATE_DB) → `updateDb(db)`
 * Parameters: `version` (the current data version, "" for the bundled asset DB), `last` (id of the last increment this
 * DB has applied, 0 at first).
 * ```
 * { "last": 5,                                              // required: id of the newest increment sent (= `last` param if none)
 *   "rows": [ {"id":4, "table":"tb_food_list", "op":"upsert", "values":{"id":9,"name":"...","per_price":"60", ...}},
 *             {"id":5, "table":"tb_food_list", "op":"delete", "values":{"id":3}} ] }   // required (may be []), ascending id
 * ```
 * AppContext applies each row in order in one transaction, with parameters: `upsert` = UPDATE the given columns of the
 * row `where id=?` if it exists, else INSERT the given columns; `delete` = DELETE `where id=?`. For a table without an
 * `id` column (e.g. the photo tables): `upsert` = INSERT, `delete` = DELETE where every given column equals its value.
 * Only tables and columns that exist in the DB are touched (others are skipped). Then it stores `last` for that data
 * version (the asset DB and each downloaded package count separately). Values: JSON strings, numbers or null.
 *
 * ## 11. Pages (HTML, written by the stand-in; not called through AppContext)
 *
 * HOST2 pages that screens load in a WebView, with the action: links their screens catch:
 * - `/api/hotel/detail/<hid>.html?start=&end=` (hid may be zero-padded; dates MM/dd/yyyy, default today/tomorrow):
 *   action:call:<tel>, action:map:<hid>, action:info:<hid>, action:photo:<urlencoded "u1|u2">,
 *   action:selectdate:<start>:<end> (the page's `reselect(start,end)` reloads it with the new dates), per room
 *   action:room:<room>:<hid>:<start>:<end> and action:order:<hid>:<hid>:<room>:1:<start>:<end>:<price per night>.
 * - `/api/hotel/map/<hid>.html`, `/api/hotel/info/<hid>.html`: action:call:<tel>.
 * - `/api/hotel/detail/<hid>/<room>/<x>.html?start=&end=` (room): action:order:<hid>:<room>:1:<start>:<end>:<price> (8 parts).
 * - `/api/hotel/detail/<hid>/order.html?h=&p=<room>&r=<rooms>&start=&end=&price=`: a form (action:selectroom → `resetRoom(a,pos,text)`,
 *   action:selecttime → `resetTime(text,n)`, action:uialert:<msg> when name/phone are empty); POST of that path
 *   (name, phone, r, keep, p, start, end) stores a hotel order (total = room price x rooms x nights) and answers a page with
 *   action:pay:<hid>:<orderid>:<total>.
 * - `/api/hotel/detail/<hid>/message.html?orderid=&price=`: pays the order when the price is its total; the page carries
 *   action:done:message.html?orderid=<id> (CommonHtmlClientActivity then posts task 14).
 * - `/api/scenery/detail/<id>.html`: action:detail-intro:<id>, action:detail-map:<id>, action:detail-xuzhi:<id>,
 *   action:detail-photo:<urlencoded "u1|u2">, per ticket action:detail-order:<sid>:<group id>:<item id> (the ids of
 *   the tlist of /api/scenery/local/detail/, so local spots order the same way).
 * - `/api/scenery/detail/{intro|map|notice}/<id>.html`; `/api/scenery/detail/order/<sid>/<gid>/<iid>.html`: a form
 *   (action:selecttime → `resetTime(date)`, action:alert:1:<msg>); POST (date, num, name, phone) stores a scenery order.
 * - `/api/train/index.html`, `/api/flight/index.html` (?from=&to=&date=): search forms listing the seed's trains / flights.
 * HOST1 pages: `/appapi/gs_android_news.php?id=` (an article with its comments: share links and ad targets),
 * `/api/inshiyan_list.php?type=` (the intro blocks' list_url: action:htmldetail:<id>:<urlencoded title>:<urlencoded image
 * without http://>), `/muserapi/index.php?uid=&token=` (user centre: nickname, phone, points, invite code),
 * `/adapter/phone_book_cate.html?cate=` (API_PHONEBOOK_LIST: the seed's phonebook units of a category, each linking to
 * `phone_book_list.html?id=<unit>`), `/adapter/phone_book_list.html?id=` (titled with the unit's name: action:call:<tel> per number).
 * Other: `/img/<name>.png` and `/uploads/...(png|jpg)` (a solid PNG per name), `/appapi/offline_data.php` (the data package), `/download/app.apk`,
 * GET `/api/user_ordering.php[?fid=]` (the food bookings kept, newest first: {"list":[...]}).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's backend (Constant.HOST1 and HOST2) on one port of 127.0.0.1.
 * Start: java -cp <test classes and deps> backend.BackendServer [port]  (prints its URL); tests: BackendServer.start(0).
 * System properties: gira.seed (seed file, default stubs/server/seed.json), gira.data (offline data package,
 * default target/assets/hbyoo_data), gira.apk (the file served as the app download, default target/resources.ap_),
 * gira.versionCode / gira.versionName (override the seed's app version).
 */
public class BackendServer implements HttpHandler {

	private final Store store;
	private final Api api;
	private final Pages pages;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	public BackendServer(Store store) {
		this.store = store;
		this.api = new Api(store);
		this.pages = new Pages(store, api);
	}

	public Store getStore() {
		return store;
	}

	/** Starts a server with the seed data on 127.0.0.1 (port 0: a free one) in daemon threads; returns its base URL. */
	public static String start(int port) throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", new BackendServer(new Store(Store.seedFile())));
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}
		}));
		// the dispatcher thread takes the daemon state of the thread that starts it
		Thread starter = new Thread() {
			public void run() {
				server.start();
			}
		};
		starter.setDaemon(true);
		starter.start();
		starter.join();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", new BackendServer(new Store(Store.seedFile())));
		ExecutorService pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
	}

	static File file(String property, String def) {
		return new File(System.getProperty(property, def));
	}

	/** The offline data package's version: a checksum of the package file. */
	public static String dataVersion() {
		File f = file("gira.data", "target/assets/hbyoo_data");
		CRC32 crc = new CRC32();
		try {
			crc.update(Req.readAll(new FileInputStream(f)));
		} catch (IOException e) {
			return "hbyoo_0";
		}
		return "hbyoo_" + Long.toHexString(crc.getValue());
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			JsonElement ans = api.answer(r);
			if (ans != null) {
				String text;
				synchronized (store) {
					text = gson.toJson(ans);
				}
				send(ex, 200, "application/json; charset=utf-8", text.replace("{host}", r.base).getBytes("UTF-8"));
				return;
			}
			String page = pages.page(r);
			if (page != null) {
				send(ex, 200, "text/html; charset=utf-8", page.replace("{host}", r.base).getBytes("UTF-8"));
			} else if ((r.path.startsWith("/img/") || r.path.startsWith("/uploads/")) && r.path.matches(".*\\.(png|jpg|jpeg|gif)")) {
				send(ex, 200, "image/png", png(r.path));
			} else if (r.path.equals("/appapi/offline_data.php") || r.path.equals("/download/app.apk")) {
				File f = r.path.startsWith("/download") ? file("gira.apk", "target/resources.ap_") : file("gira.data", "target/assets/hbyoo_data");
				if (f.isFile()) {
					send(ex, 200, "application/octet-stream", Req.readAll(new FileInputStream(f)));
				} else {
					send(ex, 404, "text/plain; charset=utf-8", ("no file " + f.getPath()).getBytes("UTF-8"));
				}
			} else {
				send(ex, 404, "text/plain; charset=utf-8", ("not found: " + r.path).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A small solid PNG whose colour follows the name. */
	static byte[] png(String name) throws IOException {
		int w = 160, h = 120, c = name.hashCode();
		byte[] row = new byte[1 + w * 3];
		for (int x = 0; x < w; x++) {
			row[1 + x * 3] = (byte) (0x40 + ((c >> 16) & 0x7f));
			row[2 + x * 3] = (byte) (0x40 + ((c >> 8) & 0x7f));
			row[3 + x * 3] = (byte) (0x40 + (c & 0x7f));
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater());
		for (int y = 0; y < h; y++) {
			z.write(row);
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", raw.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		d.writeInt(data.length);
		byte[] t = type.getBytes("ISO-8859-1");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
