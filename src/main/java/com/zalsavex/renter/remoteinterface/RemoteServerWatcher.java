/*
 * Runs remote-server tasks one at a time on a background pool, hands each task the server root URL
 * and reports failures through the event service. A lazily created singleton owns the pool.
 * executeTask fills in the root on first use and calls the task's execute with a new RemoteServer.
 * Any exception becomes an UnknownServer error event carrying the message from getErrorInfo.
 */
package com.zalsavex.renter.remoteinterface;

import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RemoteServerWatcher {
    /**
     * Fixed root handed to every task; requestRemoteServerRoot copies it instead of asking a
     * server.
     */
    public static final String RemoteServerRoot = "http://city.rental.example/solr//";
	

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    protected static RemoteServerWatcher instance = null;

    private String remoteServerRoot = null; // 远程服务器入口

    public static final int UnknownServer = 1;
    public static final int FailedThirds = 3;

    public static abstract class RemoteServerTask {
        public abstract void execute(String root, RemoteServer server);

        /**
         * Signals a generic error event with the code and message as arguments and the
         * getErrorInfo text; subclasses may override to handle errors themselves.
         */
        public void error(int type, String msg) {
            EventService eventService = (EventService) ServiceManager.getInstance().getService(
                    "com.brotherly.framework.event.EVENT");
            eventService.signEvent("RemoteServer_Event_RemoteServer_Error",
                    new Object[]{type, msg}, getErrorInfo(type));
        }
    }

    public RemoteServerWatcher() {
        // At most one worker, started on demand (core size 0) and released after 1000 ms idle, so
        // tasks run in submission order. The queue holds 300 pending tasks; when it is full,
        // DiscardOldestPolicy drops the oldest queued task to admit the new one.
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(300);
        threadPool = new ThreadPoolExecutor(0, 1, 1000, TimeUnit.MILLISECONDS, queue,
                new ThreadPoolExecutor.DiscardOldestPolicy());

    }

    /**
     * 获取远程服务器错误描述信息
     */
    public static String getErrorInfo(int errno) {
        // For example, errno 401 gives the "please log in first" text, while any code not listed,
        // such as 500 or FailedThirds, gets the generic network-error text.
        if (errno == UnknownServer) {
            return "无法连接服务器，请稍后重试。";
        }
        else if (errno == 400) {
            return "网络请求格式错误。";
        }
        else if (errno == 401) {
            return "请先登录。";
        }
        else if (errno == 403) {
            return "修改失败。";
        }
        else if (errno == 404) {
            return "未找到此用户。";
        }
        else if (errno == 409) {
            return "用户名已经被使用。";
        }
        else {
            return "网络错误，请稍后重试。";
        }
    }

    /**
     * True only when the HTTP, simple-storage and log services are all registered.
     */
    public boolean canStart() {
        if (ServiceManager.getInstance().getService("com.brotherly.framework.http.HTTP") != null
                && ServiceManager.getInstance().getService(
                "com.zalsavex.framework.storage.SIMPLE_STORAGE") != null
                && ServiceManager.getInstance().getService("com.brotherly.framework.log.LOG") != null) {
            return true;
        }

        return false;
    }

    /**
     * 执行远程服务器操作
     */
    public void executeTask(final RemoteServerTask task) {
        threadPool.execute(new Runnable() {

            public void run() {
                // Runs on the pool thread, so the root is filled before the task uses it.
                if (remoteServerRoot == null) {
                    requestRemoteServerRoot();
                }

                try {
                    task.execute(remoteServerRoot, new RemoteServer());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    task.error(UnknownServer, e.toString());
                }
            }
        });
    }

    /**
     * Reads option_guide from the remoteinterface storage; returns null if any step throws.
     */
    public String getGuideRoot() {
        String url = null;

        try {
            SimpleStorageService simpleStorageService = (SimpleStorageService) ServiceManager
                    .getInstance().getService("com.zalsavex.framework.storage.SIMPLE_STORAGE");
            SimpleStorage simpleStorage = simpleStorageService.openStorage("com.zalsavex.renter.remoteinterface");
            url = simpleStorage.get("option_guide");

            simpleStorage.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return url;
    }


    public static RemoteServerWatcher getInstance() {
        if (instance == null) {
            instance = new RemoteServerWatcher();
        }
        return instance;
    }

    protected ThreadPoolExecutor getThreadPool() {
        return this.threadPool;
    }

    public boolean requestRemoteServerRoot() {
        // 不向服务器获取地址，直接使用默认地址
        remoteServerRoot = RemoteServerRoot;

        return true;
    }

    /**
     * Queues the root lookup so it is set before later tasks, which the single worker runs after
     * it.
     */
    public void start() {
        threadPool.execute(new Runnable() {

            public void run() {
                requestRemoteServerRoot();
            }
        });

    }

    public void stop() {
    }

    private ThreadPoolExecutor threadPool = null;
}
