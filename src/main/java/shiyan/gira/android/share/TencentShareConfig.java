/*
 * Collects the app ids, redirect URL, text parameter key and permission scopes as public
 * constants. SCOPE and WEIBO_TEXT hold the same values that QQShare declares privately.
 */
package shiyan.gira.android.share;

public class TencentShareConfig {

	public static final String APP_ID = "YOUR_QQ_APP_ID";
	public static final String WXAPP_ID = "YOUR_WX_APP_ID";
	public static final String SIANAPP_ID = "YOUR_SINA_APP_ID";
	public static final String REDIRECT_URL = "http://www.cityguide.example";
	public static final String WEIBO_TEXT = "content";
	public static final String SCOPE = "all";
	public static final String SINA_SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog,invitation_write";
}
