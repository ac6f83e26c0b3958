/*
 * Central list of string constants for server calls: RemoteServer_Rquest_* names tag each kind of
 * request, and URL_* values give the HTTP endpoints. Most endpoints append query parameters to
 * URL_User_Base, so changing that base moves them all; the search-index URLs are full strings and
 * don't follow it.
 */
package com.zalsavex.renter.remoteinterface;

public final class RemoteServerConstant {


	//登录
	public static final String RemoteServer_Rquest_Login = "RemoteServer_Rquest_Login";
    /**
     * Ends with "?" so each endpoint appends its m, c and a query parameters directly;
     * URL_UserLogin, for example, is this base followed by m=client&c=user&a=login.
     */
    public static final String URL_User_Base = "http://mobile.rental.example/?";
	public static final String URL_UserLogin = URL_User_Base + "m=client&c=user&a=login";

	//注册
	public static final String RemoteServer_Rquest_Register = "RemoteServer_Rquest_Register";
	public static final String RemoteServer_Rquest_RegisterCode = "RemoteServer_Rquest_RegisterCode";
	public static final String URL_UserRegister = URL_User_Base + "m=client&c=user&a=register";
	/**
	 * Both register endpoints share m=client&c=user and differ only in the a parameter.
	 */
	public static final String URL_UserRegisterCode = URL_User_Base + "m=client&c=user&a=registerSendPassword";

	//忘记密码
	public static final String RemoteServer_Rquest_Forget = "RemoteServer_Rquest_Forget";
	public static final String RemoteServer_Rquest_ForgetCode = "RemoteServer_Rquest_ForgetCode";
	/**
	 * The forgot-password flow uses one action with a step parameter: step=sendsms sends the code,
	 * and step=resetpass sets the new password.
	 */
	public static final String URL_Userforget = URL_User_Base + "m=client&c=user&a=forgetMobilePass&step=resetpass";
	public static final String URL_UserforgetCode = URL_User_Base + "m=client&c=user&a=forgetMobilePass&step=sendsms";

    //反馈意见
    public static final String RemoteServer_Rquest_FeedBack = "RemoteServer_Rquest_FeedBack";
    /**
     * contacttype is fixed inside the URL, so it always goes out as 1.
     */
    public static final String URL_FeedBack = URL_User_Base + "m=rent&c=commentFreedBack&a=addCommentFreeBack&contacttype=1";

    //版本更新
    public static final String RemoteServer_Rquest_AppUpdate = "RemoteServer_Rquest_AppUpdate";
    public static final String URL_AppUpdate = URL_User_Base+"m=rent&c=update&a=checkVersion";

	//绑定设备接口
	public static final String URL_BindDevice = URL_User_Base + "m=client&c=user&a=bindDevice&appname=android_renter&terracename=igetui";

    //关注删除查询
    public static final String RemoteServer_Rquest_AddFollow = "RemoteServer_Rquest_AddFollow";
    public static final String URL_AddFollow = URL_User_Base + "m=rent&c=rentFollow&a=addFollow";

    public static final String RemoteServer_Rquest_DelFollow = "RemoteServer_Rquest_DelFollow";
    public static final String URL_DelFollow = URL_User_Base + "m=rent&c=rentFollow&a=deleteFollow";

    public static final String RemoteServer_Rquest_FindFollow = "RemoteServer_Rquest_FindFollow";
    public static final String URL_FindFollow = URL_User_Base + "m=rent&c=rentFollow&a=findFollow";

    public static final String RemoteServer_Rquest_FindHouseFollow = "RemoteServer_Rquest_FindHouseFollow";
    public static final String URL_FindHouseFollow = URL_User_Base + "m=rent&c=rentFollow&a=findHouseByfollowId";

    //字段搜索
    public static final String RemoteServer_Rquest_SearchKey = "RemoteServer_Rquest_SearchKey";
    public static final String URL_Search_key = URL_User_Base+"m=client&c=index&a=getBbdForQ";

    public static final String RemoteServer_Rquest_BeiJingSQ = "RemoteServer_Rquest_BeiJingSQ";
    /**
     * A full Solr select query rather than a URL_User_Base path: q=* with start 0 and rows 100000
     * asks for the whole index as JSON, limited to the fields listed in fl.
     */
    public static final String URL_BJSQ = "http://city.rental.example/solr/EraBBD/select/?q=*&start=0&rows=100000&wt=json&fl=cityId,bdId,id,bbdName,hrCnt,hsCnt";
    public static final String RemoteServer_Rquest_BeiJingSubway = "RemoteServer_Rquest_BeiJingSubway";
    public static final String URL_BJSubway = "http://city.rental.example/solr/EraSubwayStation/select/?q=*:*&start=0&rows=100000&wt=json&fl=bslId,dispNo,id,subwayLineName,subwayStationName";
    public static final String RemoteServer_Rquest_BeiJingQY = "RemoteServer_Rquest_BeiJingQY";
    public static final String URL_BJQY = "http://city.rental.example/solr/EraBd/select/?q=*&start=0&rows=100000&wt=json&fl=id,bdName,dispNo";

    public static final String RemoteServer_Rquest_YDSQ = "RemoteServer_Rquest_YDSQ";
    /**
     * Same query shape against the other search host; URL_YDQY has no fl, so every stored field is
     * returned.
     */
    public static final String URL_YDSQ = "http://search.rental.example/solr/bbd/select/?q=*&start=0&rows=100000&wt=json&fl=cityId,disId,id,name,hrCnt,hsCnt";
    public static final String RemoteServer_Rquest_YDQY = "RemoteServer_Rquest_YDQY";
    public static final String URL_YDQY = "http://search.rental.example/solr/bd/select/?q=*&start=0&rows=100000&wt=json";
    /**
     * These three tags, like RemoteServer_Rquest_Details and RemoteServer_Rquest_WithOneHL, have
     * no URL constant here.
     */
    public static final String RemoteServer_Rquest_AreaSearch = "RemoteServer_Rquest_AreaSearch";
    public static final String RemoteServer_Rquest_SubwaySearch = "RemoteServer_Rquest_SubwaySearch";
    public static final String RemoteServer_Rquest_CommunitySearch = "RemoteServer_Rquest_CommunitySearch";

    //地图搜索
    public static final String RemoteServer_Rquest_MapSearch = "RemoteServer_Rquest_MapSearch";
    public static final String URL_MapSearch = URL_User_Base+"m=rent&c=map&a=findLocationByMapRate";

    //详情交易历史
    public static final String RemoteServer_Rquest_Details = "RemoteServer_Rquest_Details";
    public static final String RemoteServer_Rquest_ResidentialTransactions = "RemoteServer_Rquest_ResidentialTransactions";
    /**
     * Uses module m=client2012 rather than client or rent.
     */
    public static final String URL_Residential_transactions = URL_User_Base+"m=client2012&c=commuitydetail&a=commuityDealHistoryList";

	//推送通知
	public static final String RemoteServer_Receive_Notification = "RemoteServer_Receive_Notification";

	//中介
	public static final String RemoteServer_Rquest_Middleman = "RemoteServer_Rquest_Middleman";
	/**
	 * Relative path with no host; joined to URL_BeiJing_Base it takes the same form as
	 * URL_MiddlemanComment.
	 */
	public static final String URL_Middleman = "EraAgent/select";

	//中介服务评价
	public static final String RemoteServer_Rquest_MiddlemanComment = "RemoteServer_Rquest_MiddlemanComment";
	public static final String URL_MiddlemanComment = "http://city.rental.example/solr/EraHouseComment/select";

    public static final String RemoteServer_Rquest_WithOneHL = "RemoteServer_Rquest_WithOneHL";



	//北京接口
	public static final String URL_BeiJing_Base = "http://city.rental.example/solr/";
	/**
	 * URL_BeiJing_Base and this base are the two search-index hosts that the full search URLs
	 * above point at.
	 */
	public static final String URL_Other_Base = "http://search.rental.example/solr/";

	


}
