/*
 * Queues requests to a rental-listing back end as tasks on RemoteServerWatcher. The back end
 * covers login and account recovery, area, subway, map and community searches, agent data, follow
 * conditions, updates, feedback and push binding. Each task builds its request target, calls the
 * matching RemoteServer method and reports the outcome through EventService under a per-request
 * event name, as a success or an error. init must run before any request method, because every
 * task signals through the event service it fetches. A successful login stores its response
 * headers in a shared field that the follow-condition and push-binding tasks send later. Region
 * and business-district lists are cached in one SimpleStorage store, so repeated lookups for the
 * same key skip the network.
 */
package com.zalsavex.renter.remoteinterface;

import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.service.IService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;

import java.util.Map;

/**
 * Each public request method only queues a task and returns at once, so callers never get a result
 * directly; they learn the outcome from the event signalled when the task runs.
 */
public class RemoteServerService implements IService {
    public static final String service = "com.zalsavex.renter.remoteinterface.RemoteServer";
    /**
     * Also used as the name of the SimpleStorage store that the caching lookups open, so the
     * subway, region and district lists all live in one shared store with distinct keys.
     */
    public static final String description = "com.zalsavex.renter.remoteinterface";

    private SimpleStorageService simpleStorageService;
    /**
     * Assigned in init. Every task calls it without a null check, so a task that runs before init
     * has completed fails with a NullPointerException.
     */
    private EventService eventService;
    /**
     * Response headers from the most recent successful login, null until one succeeds. The follow
     * and push-binding tasks read this field when they execute, not when they are queued, so a
     * login that finishes in between changes what an already queued task sends.
     */
    public Map<String, String> headers;

    /**
     * Second argument of each signalled event. Success is paired with the response object, or with
     * null on a cache hit; error is always paired with null.
     */
    public static final String RemoteServer_Event_RemoteServer_Success = "RemoteServer_Event_RemoteServer_Success";
    public static final String RemoteServer_Event_RemoteServer_Error = "RemoteServer_Event_RemoteServer_Error";

    public static final String OPTION_DEFAULT = "option_default";
    public static final String OPTION_GUIDE = "option_guide";

    @Override
    public void init() {
        // Both services are looked up once here and kept for the life of this object; the caching
        // tasks below fetch the storage service again on each run instead of using the stored
        // field.
        simpleStorageService = (SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE");
        eventService = (EventService) ServiceManager.getInstance().getService("com.brotherly.framework.event.EVENT");
    }

    /**
     * 登录
     *
     * @param phoneNum
     * @param password
     */
    public void login(final String phoneNum, final String password) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "https://mobile.rentals.example/?m=client&c=user&a=login";
                // A null response is the only failure this code checks. Any non-null response
                // produces a success event, so listeners must judge from the response content
                // whether the server accepted the credentials.
                RemoteServer.JsonResponse response = remoteServer.login(url, phoneNum, password);
                if (null != response) {
                    // Headers are stored before the bind task is queued below. That task reads the
                    // field when it runs and therefore sends this login's headers, and so do
                    // follow requests made after the success event.
                    headers = response.headers;
                    eventService.signEvent("RemoteServer_Rquest_Login", RemoteServer_Event_RemoteServer_Success, response);
                    // Binding is requested only if a push device id already exists when login
                    // succeeds. If the id arrives later, nothing in this method binds it;
                    // bindDeviceForPush must then be called separately.
                    if (OdsUtil.PushDeviceid != null)
                        bindDeviceForPush(OdsUtil.getAppVersion(), OdsUtil.PushDeviceid);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_Login", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 注册验证码
     *
     * @param phoneNum
     */
    public void registerCode(final String phoneNum) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "http://mobile.rentals.example/?m=client&c=user&a=registerSendPassword";
                // Sends only the phone number. registerUser later submits the phone number
                // together with the identifying code. The two are independent tasks, so nothing
                // here enforces their order; the caller has to sequence them, for example by
                // waiting for the RegisterCode success event.
                RemoteServer.JsonResponse response = remoteServer.registerCode(url, phoneNum);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_RegisterCode", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_RegisterCode", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 注册
     *
     * @param phoneNum
     * @param identifyingCode
     */
    public void registerUser(final String phoneNum, final String identifyingCode) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "https://mobile.rentals.example/?m=client&c=user&a=register";
                // Phone number and identifying code go in one request. The outcome reaches
                // listeners under RemoteServer_Rquest_Register, separate from the RegisterCode
                // event of the earlier step.
                RemoteServer.JsonResponse response = remoteServer.register(url, phoneNum, identifyingCode);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_Register", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_Register", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 忘记验证码
     *
     * @param phoneNum
     */
    public void forgetCode(final String phoneNum) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // Same shape as registerCode. Here the step=sendsms query parameter selects the
                // code-sending stage, and forget below uses the same action with step=resetpass to
                // finish the recovery.
                String url = "http://mobile.rentals.example/?m=client&c=user&a=forgetMobilePass&step=sendsms";
                RemoteServer.JsonResponse response = remoteServer.forgetCode(url, phoneNum);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_ForgetCode", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_ForgetCode", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 找回密码
     *
     * @param phoneNum
     * @param identifyingCode
     * @param newpass
     */
    public void forget(final String phoneNum, final String identifyingCode, final String newpass) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "https://mobile.rentals.example/?m=client&c=user&a=forgetMobilePass&step=resetpass";
                // Completes recovery by sending the phone number, the code and the new password
                // together. Success means only that a response came back; the server's verdict is
                // inside the response handed to listeners.
                RemoteServer.JsonResponse response = remoteServer.forget(url, phoneNum, identifyingCode, newpass);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_Forget", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_Forget", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 区域检索
     *
     * @param bdId
     * @param bbdId
     * @param rentPrice
     * @param roomNum
     * @param hdName
     * @param key
     * @param start
     * @param rows
     * @param order
     * @param latitude
     * @param longitude
     */
    public void areaSearch(final String bdId, final String bbdId, final String[] rentPrice, final String[] roomNum, final String hdName, final String key, final String start, final String rows, final int order, final String latitude, final String longitude) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // Base URL and city id are read when the task runs, not when areaSearch is called.
                // If the current city changes between queuing and execution, the later city is the
                // one searched.
                String baseUrl = RenterUtil.getInstance().getBaseUrl();
                String cityId = RenterUtil.getInstance().getCurrentCityId();
                // rentPrice and roomNum arrays are passed through by reference as given. start and
                // rows stay strings, and the int order goes to RemoteServer unchanged, so their
                // formats are whatever RemoteServer expects.
                RemoteServer.JsonResponse response = remoteServer.areaSearch(baseUrl, cityId, bdId, bbdId, rentPrice, roomNum, hdName, key, start, rows, order, latitude, longitude);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_AreaSearch", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_AreaSearch", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 地铁检索
     *
     * @param bslId
     * @param bssId
     * @param rentPrice
     * @param roomNum
     * @param hdName
     * @param distance
     * @param start
     * @param rows
     * @param order
     * @param latitude
     * @param longitude
     */
    public void subwaySearch(final String bslId, final String bssId, final String[] rentPrice, final String[] roomNum, final String hdName, final String[] distance, final String start, final String rows, final int order, final String latitude, final String longitude) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // Like areaSearch, the base URL and current city are read at execution time.
                String baseUrl = RenterUtil.getInstance().getBaseUrl();
                String cityId = RenterUtil.getInstance().getCurrentCityId();
                // bslId and bssId take the places of areaSearch's bdId and bbdId. The distance
                // array replaces its free-text key; the other filters are forwarded the same way.
                RemoteServer.JsonResponse response = remoteServer.subwaySearch(baseUrl, cityId, bslId, bssId, rentPrice, roomNum, hdName, distance, start, rows, order, latitude, longitude);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_SubwaySearch", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_SubwaySearch", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 地图检索
     *
     * @param cityName
     * @param mapRate
     * @param filterQuery
     * @param coordinateLB
     * @param coordinateRT
     */
    public void mapSearch(final String cityName, final String mapRate, final String filterQuery, final String coordinateLB, final String coordinateRT) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // Unlike the area, subway and community searches, the city comes from the caller
                // as a name rather than from RenterUtil. The request goes to a fixed endpoint
                // instead of the configurable base URL.
                String url = "http://mobile.rentals.example/?m=rent&c=map&a=findLocationByMapRate";
                // coordinateLB and coordinateRT are forwarded as the caller formatted them; this
                // code does no parsing or range check on them.
                RemoteServer.JsonResponse response = remoteServer.mapSearch(url, cityName, mapRate, filterQuery, coordinateLB, coordinateRT);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_MapSearch", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_MapSearch", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 小区检索
     *
     * @param url
     * @param communityCode
     * @param filterQuery
     * @param start
     * @param rows
     * @param order
     */
    public void communitySearch(final String url, final String communityCode, final String filterQuery, final String start, final String rows, final int order) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // The request target is RenterUtil's base URL, read at execution time together
                // with the current city id, as in areaSearch.
                String baseUrl = RenterUtil.getInstance().getBaseUrl();
                String cityId = RenterUtil.getInstance().getCurrentCityId();
                // filterQuery, start, rows and order pass through unchanged; communityCode selects
                // the community within the current city.
                RemoteServer.JsonResponse response = remoteServer.communitySearch(baseUrl, cityId, communityCode, filterQuery, start, rows, order);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_CommunitySearch", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_CommunitySearch", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 搜索词提示
     *
     * @param latitude
     * @param longitude
     * @param key
     */
    public void withOneHL(final double latitude, final double longitude, final String key) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // Only the base URL is read here; no city id is sent. The position travels as
                // doubles all the way to RemoteServer, with the key as given.
                String baseUrl = RenterUtil.getInstance().getBaseUrl();
                RemoteServer.JsonResponse response = remoteServer.withOneHL(baseUrl, latitude, longitude, key);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_WithOneHL", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_WithOneHL", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 关键字检索
     *
     * @param key
     */
    public void searchKey(final String key) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "http://mobile.rentals.example/?m=client&c=index&a=getBbdForQ";
                // Fixed endpoint, independent of both the current city and RenterUtil's base URL,
                // so changing the configured base URL does not redirect this lookup.
                RemoteServer.JsonResponse response = remoteServer.searchKey(url, key);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_SearchKey", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_SearchKey", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 小区成交
     *
     * @param communityCode
     */
    public void residentialTransactions(final String communityCode) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "http://mobile.rentals.example/?m=client2012&c=commuitydetail&a=commuityDealHistoryList";
                // Only the community code is sent; no city id or paging values are attached, so
                // the server decides how much history is returned.
                RemoteServer.JsonResponse response = remoteServer.residentialTransactions(url, communityCode);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_ResidentialTransactions", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_ResidentialTransactions", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 经纪人
     *
     * @param middlemanCode
     */
    public void middleman(final String middlemanCode) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String baseUrl = RenterUtil.getInstance().getBaseUrl();
                // Plain concatenation with no separator is added, so the base URL must already end
                // with a slash for EraAgent/select to form its own path segment. Without it the
                // text joins the last segment of the base.
                String url = baseUrl + "EraAgent/select";
                RemoteServer.JsonResponse response = remoteServer.middleman(url, middlemanCode);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_Middleman", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_Middleman", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 获取经纪人评论
     *
     * @param hid
     */
    public void middlemanComment(final String hid) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // Uses a fixed index regardless of the current city or base URL, unlike middleman
                // above, which derives its target from RenterUtil.
                String url = "http://bj.rentals.example/solr/EraHouseComment/select";
                RemoteServer.JsonResponse response = remoteServer.middlemanComment(url, hid);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_MiddlemanComment", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_MiddlemanComment", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 程序自动升级
     *
     * @param version
     */
    public void updateApp(final int version) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "http://mobile.rentals.example/?m=rent&c=update&a=checkVersion";
                // The int version is forwarded as is. Listeners of RemoteServer_Rquest_AppUpdate
                // decide from the response whether a newer build is offered; a failed check only
                // produces the error event.
                RemoteServer.JsonResponse response = remoteServer.updateApp(url, version);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_AppUpdate", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_AppUpdate", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 反馈意见
     *
     * @param suggestion  意见
     * @param contactInfo 联系信息
     */
    public void feedBack(final String suggestion, final String contactInfo) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // contacttype is fixed at 1 in the query string, so every feedback is tagged with
                // the same contact type whatever contactInfo contains.
                String url = "http://mobile.rentals.example/?m=rent&c=commentFreedBack&a=addCommentFreeBack&contacttype=1";
                RemoteServer.JsonResponse response = remoteServer.feedBack(url, suggestion, contactInfo);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_FeedBack", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_FeedBack", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 添加关注条件
     *
     * @param uid
     * @param followCondition
     * @param solrCondition
     */
    public void addFollow(final String uid, final String followCondition, final String solrCondition) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {
            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "http://mobile.rentals.example/?m=rent&c=rentFollow&a=addFollow";

                // headers is read at execution time. Before any successful login it is null and is
                // passed as null to RemoteServer, whose handling then decides whether the request
                // is rejected.
                RemoteServer.JsonResponse response = remoteServer.addFollow(url, uid, followCondition, solrCondition, headers);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_AddFollow", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_AddFollow", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 删除关注条件
     *
     * @param uid
     * @param followid
     */
    public void delFollow(final String uid, final String followid) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {
            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "http://mobile.rentals.example/?m=rent&c=rentFollow&a=deleteFollow";

                // Same header rule as addFollow: the follow id and uid are sent with whatever
                // session headers the last successful login stored.
                RemoteServer.JsonResponse response = remoteServer.delFollow(url, uid, followid, headers);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_DelFollow", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_DelFollow", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 查询关注条件
     *
     * @param uid
     */
    public void findFollow(final String uid) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {
            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "http://mobile.rentals.example/?m=rent&c=rentFollow&a=findFollow";
                // Lists the follow conditions for uid using the stored login headers; the response
                // is handed to listeners untouched.
                RemoteServer.JsonResponse response = remoteServer.findFollow(url, uid, headers);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_FindFollow", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_FindFollow", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 查询关注结果
     *
     * @param followid
     * @param uid
     * @param start
     * @param rows
     */
    public void findHouseFollow(final String uid, final String followid, final String start, final String rows) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {
            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                String url = "http://mobile.rentals.example/?m=rent&c=rentFollow&a=findHouseByfollowId";
                // Pages through houses matching one follow condition; start and rows are strings
                // passed straight through, and the stored headers accompany the request.
                RemoteServer.JsonResponse response = remoteServer.findHouseFollow(url, uid, followid, start, rows, headers);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_FindHouseFollow", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_FindHouseFollow", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 查询北京地铁
     * bslId, // 地铁id
     * dispNo, // 序号
     * id, // 地铁站点id
     * subwayLineName, // 地铁线路名称
     * subwayStationName // 地铁站点名称
     */
    public void findBeiJingSubway() {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // Unlike the region and district lookups below, there is no cache check here.
                // Every call fetches the full station list and overwrites the stored copy.
                String url = "http://bj.rentals.example/solr/EraSubwayStation/select/?q=*:*&start=0&rows=100000&wt=json&fl=bslId,dispNo,id,subwayLineName,subwayStationName";
                RemoteServer.JsonResponse response = remoteServer.getDefault(url);
                if (null != response) {
                    // Storage is opened only after a successful fetch, so the error branch has no
                    // handle to close.
                    SimpleStorage simpleStorage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(RemoteServerService.description);
                    // The raw response text is stored under BJSubway; whoever reads that key has
                    // to parse it.
                    simpleStorage.put("BJSubway", response.response);
                    // commit comes before close, so the put is written before the handle is
                    // released.
                    simpleStorage.commit();
                    simpleStorage.close();
                    // The success event also carries the response, so a listener can use it
                    // directly without reading storage.
                    eventService.signEvent("RemoteServer_Rquest_BeiJingSubway", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_BeiJingSubway", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 查询北京区域
     * id 商圈id
     * bdName 商圈名称
     * dispNo 商圈排序
     */
    public void findBeiJingQY() {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // Storage is opened before the cache check, and each of the three branches below
                // closes it, whether the fetch succeeded, failed or was skipped.
                SimpleStorage simpleStorage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(RemoteServerService.description);
                String temp = simpleStorage.get("BJQY");
                // Only an absent key triggers a fetch. Any stored value counts as cached and is
                // never refreshed by this method, so the list stays as first fetched until the
                // entry is removed elsewhere.
                if (temp == null) {
                    String url = "http://bj.rentals.example/solr/EraBd/select/?q=*&start=0&rows=100000&wt=json&fl=id,bdName,dispNo";
                    RemoteServer.JsonResponse response = remoteServer.getDefault(url);
                    if (null != response) {
                        simpleStorage.put("BJQY", response.response);
                        simpleStorage.commit();
                        simpleStorage.close();
                        eventService.signEvent("RemoteServer_Rquest_BeiJingQY", RemoteServer_Event_RemoteServer_Success, response);
                    } else {
                        // A failed fetch stores nothing, so the key stays absent and the next call
                        // tries the network again.
                        simpleStorage.close();
                        eventService.signEvent("RemoteServer_Rquest_BeiJingQY", RemoteServer_Event_RemoteServer_Error, null);
                    }
                } else {
                    simpleStorage.close();
                    // A cache hit signals success with a null payload. Listeners must handle null
                    // and take the list from the stored BJQY entry.
                    eventService.signEvent("RemoteServer_Rquest_BeiJingQY", RemoteServer_Event_RemoteServer_Success, null);
                }
            }
        });
    }

    /**
     * 查询北京商圈
     * cityId 城市Id
     * bdId 商圈Id
     * id bbdid 商圈Id
     * bbdName 商圈名称
     * hrCnt 出租房源数量
     * hsCnt 出售房源数量
     */
    public void findBeiJingSQ() {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                SimpleStorage simpleStorage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(RemoteServerService.description);
                String temp = simpleStorage.get("BJSQ");
                // Same cache-then-fetch pattern as findBeiJingQY, under the BJSQ key, with the
                // same close on every branch.
                if (temp == null) {
                    String url = "http://bj.rentals.example/solr/EraBBD/select/?q=*&start=0&rows=100000&wt=json&fl=cityId,bdId,id,bbdName,hrCnt,hsCnt";
                    RemoteServer.JsonResponse response = remoteServer.getDefault(url);
                    if (null != response) {
                        // Stored only after a non-null response, so a failed attempt leaves BJSQ
                        // absent and retries on the next call.
                        simpleStorage.put("BJSQ", response.response);
                        simpleStorage.commit();
                        simpleStorage.close();
                        eventService.signEvent("RemoteServer_Rquest_BeiJingSQ", RemoteServer_Event_RemoteServer_Success, response);
                    } else {
                        simpleStorage.close();
                        eventService.signEvent("RemoteServer_Rquest_BeiJingSQ", RemoteServer_Event_RemoteServer_Error, null);
                    }
                } else {
                    simpleStorage.close();
                    // Cache hit: success with a null payload, as in findBeiJingQY; the data is the
                    // stored BJSQ entry.
                    eventService.signEvent("RemoteServer_Rquest_BeiJingSQ", RemoteServer_Event_RemoteServer_Success, null);
                }
            }
        });
    }

    /**
     * 查询指定城市区域
     * id 商圈id
     * bdName 商圈名称
     * dispNo 商圈排序
     */
    public void findYDQY(final String cityId) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                SimpleStorage simpleStorage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(RemoteServerService.description);
                // The key is the city id followed by QY, so each city gets its own entry: cityId
                // "12" uses key "12QY". A null cityId concatenates to "nullQY".
                String temp = simpleStorage.get(cityId + "QY");
                if (temp == null) {
                    // The same cityId forms both the cache key and the fq filter, so the cached
                    // entry always corresponds to the city that was queried. The id is appended to
                    // the query string without encoding.
                    String url = "http://search.rentals.example/solr/bd/select/?q=*&start=0&rows=100000&wt=json&fq=cityId:" + cityId;
                    RemoteServer.JsonResponse response = remoteServer.getDefault(url);
                    if (null != response) {
                        simpleStorage.put(cityId + "QY", response.response);
                        simpleStorage.commit();
                        simpleStorage.close();
                        eventService.signEvent("RemoteServer_Rquest_YDQY", RemoteServer_Event_RemoteServer_Success, response);
                    } else {
                        simpleStorage.close();
                        eventService.signEvent("RemoteServer_Rquest_YDQY", RemoteServer_Event_RemoteServer_Error, null);
                    }
                } else {
                    simpleStorage.close();
                    // Cache hit for this city: success with a null payload, and the list is in the
                    // stored cityId+QY entry.
                    eventService.signEvent("RemoteServer_Rquest_YDQY", RemoteServer_Event_RemoteServer_Success, null);
                }
            }
        });
    }

    /**
     * 查询指定城市商圈
     * cityId 城市Id
     * disId 区域Id
     * id 商圈Id
     * name 商圈名称
     * hrCnt 出租房源数量
     * hsCnt 出售房源数量
     */
    public void findYDSQ(final String cityId) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                SimpleStorage simpleStorage = ((SimpleStorageService) ServiceManager.getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE")).openStorage(RemoteServerService.description);
                // The SQ suffix keeps district lists apart from the QY region lists of the same
                // city in the one shared store: "12SQ" versus "12QY" for city "12".
                String temp = simpleStorage.get(cityId + "SQ");
                if (temp == null) {
                    // Filtered by the same cityId used in the key; the fl list picks the fields
                    // kept in the stored response.
                    String url = "http://search.rentals.example/solr/bbd/select/?q=*&start=0&rows=100000&wt=json&fl=cityId,disId,id,name,hrCnt,hsCnt&fq=cityId:" + cityId;
                    RemoteServer.JsonResponse response = remoteServer.getDefault(url);
                    if (null != response) {
                        simpleStorage.put(cityId + "SQ", response.response);
                        simpleStorage.commit();
                        simpleStorage.close();
                        eventService.signEvent("RemoteServer_Rquest_YDSQ", RemoteServer_Event_RemoteServer_Success, response);
                    } else {
                        simpleStorage.close();
                        eventService.signEvent("RemoteServer_Rquest_YDSQ", RemoteServer_Event_RemoteServer_Error, null);
                    }
                } else {
                    simpleStorage.close();
                    // Cache hit: success with a null payload; listeners read the cityId+SQ entry
                    // instead.
                    eventService.signEvent("RemoteServer_Rquest_YDSQ", RemoteServer_Event_RemoteServer_Success, null);
                }
            }
        });
    }

    /**
     * 获取房源详情
     *
     * @param hid
     */
    public void getDetails(final String hid) {
        // 提交任务等待调度
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                StringBuffer baseUrl = new StringBuffer();
                // indexOf finds BJ anywhere in hid, not only at the start. "BJ123" and "X-BJ-9"
                // both select the first index, while "SH55" selects the second. A null hid throws
                // here before any request is made.
                if (hid.indexOf("BJ") != -1) {
                    baseUrl.append("http://bj.rentals.example/solr/").append("EraHouseRent/select");
                } else {
                    baseUrl.append("http://search.rentals.example/solr/").append("houseRent/select");
                }
                // The chosen index path and hid go to RemoteServer; both branches report under the
                // same RemoteServer_Rquest_Details event name, so listeners cannot tell from the
                // name which index answered.
                RemoteServer.JsonResponse response = remoteServer.getDetails(baseUrl.toString(), hid);
                if (null != response) {
                    eventService.signEvent("RemoteServer_Rquest_Details", RemoteServer_Event_RemoteServer_Success, response);
                } else {
                    eventService.signEvent("RemoteServer_Rquest_Details", RemoteServer_Event_RemoteServer_Error, null);
                }
            }
        });
    }

    /**
     * 绑定devicecode
     * 
     * @param appver
     * @param devicecode
     */
    public void bindDeviceForPush(final String appver,final String devicecode){
        // Unlike every other request method, this task signals no event and discards the response,
        // so callers get no notice of success or failure.
        RemoteServerWatcher.getInstance().executeTask(new RemoteServerWatcher.RemoteServerTask() {

            @Override
            public void execute(String remoteServerRoot, RemoteServer remoteServer) {
                // appname and terracename are fixed in the query string; only appver, devicecode
                // and the headers vary between calls.
                String url = "http://mobile.rentals.example/?m=client&c=user&a=bindDevice&appname=android_renter&terracename=igetui";
                // headers is read when the task runs. When queued from login it already holds that
                // login's headers; called directly before any login, it sends null.
                remoteServer.bindDeviceForPush(url,appver,devicecode,headers);
            }
        });
    }
}
