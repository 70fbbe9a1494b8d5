/*
 * Holds the app's server settings as static strings read from string resources, plus a few session
 * values that other classes read and change at run time. initProperties must run before any getter
 * is used; until then every string getter returns null and every flag is false. CookieUtil derives
 * its cookie address from getApi_url, and DisplayUtil.getMenuHeight reads the member detail status
 * kept here.
 */
package net.norvotra.android.tool;

import android.content.Context;
import android.content.res.Resources;

import net.norvotra.android.R;

public class NorvotraProperties {

	/**
	 * Read from R.string.basic_user and R.string.basic_password; there is no setter, so they
	 * change only when initProperties runs again.
	 */
	private static String basic_user;
	private static String basic_pass;
	private static String api_url;
	private static String api_version;
	private static String gcm_sender_id;
	private static String api_articleHeadline;
	private static String api_articleDetail;
	private static String api_addmotto;
	private static String api_staticpage;
	private static String api_categories;
	private static String api_login;
	private static String api_addmylist;
	private static String api_applicationVersion;
	private static String api_memberCheck;
	private static String api_signup;
	/**
	 * Set from the R.string.logined resource on every initProperties call, so a value stored by
	 * setLoginStatus is replaced whenever initialization is repeated.
	 */
	private static String loginstatus;
	private static String api_preparepurchase;
	private static String api_purchase;
	private static String api_register_uuid;
	private static String api_register_token;
	private static String api_set_push_notification_flag;
	private static String prepareCard;
	private static String registerCardPayment;
	private static String resignCardPayment;
	private static String deleteCard;
	private static String addCard;
	private static String selectCard;
	/**
	 * The only path not taken from resources: initProperties assigns the fixed text "/getcolor/".
	 */
	private static String getColor;
	
	//ユーザー情報系
	private static String detail_status = null;
	private static String getPaymentHistory;
    private static String getMyList;
    private static String getInformation;
	
	/**
	 * skipStatus and the two tap flags are run-time switches with plain setters and getters;
	 * nothing in this class reads them beyond returning them.
	 */
	private static boolean skipStatus;
	
	private static boolean tapTopMenuButton = false;
	//オリジナル記事リンクタップフラグ
	private static boolean tapOriginalArticle = false;
	/**
	 * 初期処理
	 * @param context
	 */
	public static void initProperties(Context context)
	{
		// Resources.getString throws Resources.NotFoundException for a missing id, which would
		// stop here with the fields assigned so far updated and the rest left as they were.
		Resources res = context.getResources();

		basic_user = res.getString(R.string.basic_user);
		basic_pass = res.getString(R.string.basic_password);
		api_url = res.getString(R.string.api_url);
		api_version = res.getString(R.string.api_version);
		gcm_sender_id = res.getString(R.string.gcm_sender_id);
		loginstatus = res.getString(R.string.logined);
		api_articleHeadline = res.getString(R.string.api_articlelist);
		api_articleDetail = res.getString(R.string.api_pagecontents);
		api_addmotto = res.getString(R.string.api_addmotto);
		api_staticpage = res.getString(R.string.api_staticpageurls);
		api_categories = res.getString(R.string.api_categories);
		api_login = res.getString(R.string.api_login);
		api_addmylist = res.getString(R.string.api_addmylist);
		api_applicationVersion = res.getString(R.string.api_getversion);
		api_memberCheck = res.getString(R.string.api_getmemberinfo);
		api_signup = res.getString(R.string.api_signup);
		api_preparepurchase = res.getString(R.string.api_preparepurchase);
		api_purchase = res.getString(R.string.api_purchase);
		api_register_uuid = res.getString(R.string.api_register_uuid);
		api_register_token = res.getString(R.string.api_register_token);
		api_set_push_notification_flag = res.getString(R.string.api_set_push_notification_flag);
		// Each call resets skipStatus, both tap flags and the member detail status, so values set
		// through the setters are lost if initProperties is called again.
		skipStatus = false;

		tapTopMenuButton = false;
		tapOriginalArticle = false;
		prepareCard = res.getString(R.string.api_prepare_card);
		registerCardPayment = res.getString(R.string.api_register_card_payment);
		resignCardPayment = res.getString(R.string.api_resign_card_payment);
		deleteCard = res.getString(R.string.api_delete_card);
		addCard = res.getString(R.string.api_add_card);
		selectCard = res.getString(R.string.api_select_card);
		
		//ユーザー情報系
		detail_status = null;
		getPaymentHistory = res.getString(R.string.api_get_payment_history);
        getMyList = res.getString(R.string.api_get_mylist);
        getInformation = res.getString(R.string.api_get_information);
        
        getColor = "/getcolor/";
		
	}
	
	/**
	 * Returns the text last stored by setLoginStatus, or the R.string.logined value if nothing was
	 * stored since initProperties.
	 */
	public static String getLoginStatus()
	{
		return loginstatus;
	}
	
	public static void setLoginStatus(String loginStatus)
	{
		loginstatus = loginStatus;
	}
	
	/**
	 * Null until setMemberDetailStatus is called after initProperties; DisplayUtil.getMenuHeight
	 * calls equals on this value, so it must be set before menu sizes are computed.
	 */
	public static String getMemberDetailStatus()
	{
		return detail_status;
	}
	
	public static void setMemberDetailStatus(String detail_status)
	{
		NorvotraProperties.detail_status = detail_status;
	}

	public static void setSkipStatus(boolean skipStatus)
	{
		NorvotraProperties.skipStatus = skipStatus;
	}

	public static void setTapTopMenuButton(boolean tapStatus)
	{
		NorvotraProperties.tapTopMenuButton = tapStatus;
	}

	public static void setTapOriginalArticle(boolean tapStatus)
	{
		NorvotraProperties.tapOriginalArticle = tapStatus;
	}

	public static boolean getSkipStatus()
	{
		return skipStatus;
	}
	
	public static boolean getTapTopMenuButton()
	{
		return tapTopMenuButton;
	}
	
	public static boolean getTapOriginalArticle()
	{
		return tapOriginalArticle;
	}
	public static String getBasic_user() {
		return basic_user;
	}

	public static String getBasic_pass() {
		return basic_pass;
	}

	/**
	 * Base server URL; CookieUtil removes the text "api/" from it to get the address under which
	 * cookies are stored and read.
	 */
	public static String getApi_url() {
		return api_url;
	}

	public static String getApi_version() {
		return api_version;
	}
	
	public static String getGcm_senderId() {
		return gcm_sender_id;
	}
	
	public static String getApi_articleHeadline() {
		return api_articleHeadline;
	}

	public static String getApi_articleDetail() {
		return api_articleDetail;
	}
	
	public static String getApi_addmotto() {
		return api_addmotto;
	}

	public static String getApi_staticpage() {
		return api_staticpage;
	}
	
	public static String getApi_categories() {
		return api_categories;
	}

	public static String getApi_login() {
		return api_login;
	}

	public static String getApi_addmylist() {
		return api_addmylist;
	}

	public static String getApi_applicationVersion() {
		return api_applicationVersion;
	}

	public static String getApi_memberCheck() {
		return api_memberCheck;
	}
	
	public static String getApi_signup() {
		return api_signup;
	}

	public static String getApi_preparepurchase() {
		return api_preparepurchase;
	}
	
	public static String getApi_purchase() {
		return api_purchase;
	}

	public static String getApi_registerUuid() {
		return api_register_uuid;
	}

	public static String getApi_registerToken() {
		return api_register_token;
	}

	public static String getApi_setPushNotificationFlag() {
		return api_set_push_notification_flag;
	}

	/**
	 * The card getters each return a resource string loaded by initProperties, with no default if
	 * initialization has not run.
	 */
	public static String getApi_prepareCard() {
		return prepareCard;
	}

	public static String getApi_registerCardPayment() {
		return registerCardPayment;
	}

	public static String getApi_resignCardPayment() {
		return resignCardPayment;
	}

	public static String getApi_deleteCard() {
		return deleteCard;
	}

	public static String getApi_addCard() {
		return addCard;
	}
	
	public static String getApi_selectCard() {
		return selectCard;
	}
	
	public static String getApi_getPaymentHistory() {
		return getPaymentHistory;
	}
	
	public static String getApi_getMyList() {
		return getMyList;
	}
	public static String getApi_getInformation() {
		return getInformation;
	}
	

	public static String getApi_getColor() {
		return getColor;
	}
}
