/*
 * Runs one GET or POST as a background task and hands the response body, as raw bytes, to a
 * ResponseCallback. The caller sets the URL and type with setRequest, may enable the disk cache,
 * sets the callback and then calls execute. doInBackground checks the cache, then connectivity. It
 * then builds the request with a proxy, timeouts and identifying headers, reads the body with gzip
 * support, caches a successful body and calls back. Subclasses supply the device and app values
 * for the u_a header, which is gathered once per process.
 */
package com.selravex.android.widget.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.selravex.android.net.CacheType;
import com.selravex.android.net.ConnectedReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public abstract class HttpHandler extends BackgroundTask<Object, Integer, Object> {

    public static final int REQUEST_HTTP_GET = 0;

    public static final int REQUEST_HTTP_POST = 1;

    /** Request type 0: GET 1: POST **/
    private int requestType;

    Context context;

    private ConnectivityManager connectivityManager;

    /**
     * onCancelled sets this, and only the end of doInBackground reads it, so a cancelled request
     * still does its network work and only skips the final callback.
     */
    private boolean cancelled = false;

    private ConnectedReceiver networkHelper;

    /**
     * The formatters are shared across handlers; appendCacheTime locks each one while formatting,
     * because SimpleDateFormat keeps mutable state.
     */
    private static SimpleDateFormat dayFormat = new SimpleDateFormat(
            "yyyyMMdd");

    private static SimpleDateFormat hourFormat = new SimpleDateFormat(
            "yyyyMMddHH");

    /**
     * Compared with CacheType.ONE_HOUR and CacheType.ONE_DAY in appendCacheTime; any other value
     * leaves the cache key as the bare URL.
     */
    private int cacheTimeMode;

    private boolean cacheEnabled;

    private ResponseCallback responseCallback;

    private String url;

    /**
     * Nothing here sets this to false, so every request advertises gzip and deflate, yet only a
     * gzip Content-Encoding is decoded when the body is read.
     */
    private boolean acceptGzip = true;

    private DiskCache diskCache;

    /**
     * First field of the u_a header; nothing here assigns it another value.
     */
    private String appVersion = "-1";

    /**
     * Built once per process, under the class lock, from the first subclass that asks, so later
     * handlers reuse that subclass's device values.
     */
    private static StringBuffer deviceInfo = null;

    public abstract String getDeviceId();

    public abstract String getLanguage();

    public abstract String getOsName();

    public abstract String getAppName();

    public abstract String getChannel();

    public abstract String getNetworkOperator();

    public abstract String getCity();

    /**
     * The context is kept for finding the cache directory and for the WebView that
     * UserAgentHandler builds.
     */
    public HttpHandler(String threadName, Context context) {
        super(threadName);
        this.context = context;
        networkHelper = ConnectedReceiver.getInstance(context);
        connectivityManager = networkHelper.getConnectivityManager();
    }

    @Override
    protected final void onCancelled() {
        cancelled = true;
        super.onCancelled();
    }

    @Override
    public final Object doInBackground(Object... params) {

        // doInBackground fails at once without a URL, so setRequest has to run before execute.
        if (url == null) {
            throw new NullPointerException(
                    "Must call HttpHandler.setRequest(String url, HttpRequestType requestType). url="
                            + url + "; HttpRequestType=" + requestType);
        }
        // The cache key carries an hour or day stamp, so a cached body is served only within the
        // same clock hour or day. Under ONE_HOUR, requests at 10:05 and 10:55 share a key and
        // 11:00 gets a new one. The request itself still goes to the plain url.
        String netUrl = appendCacheTime(url);
        // 读取缓存，缓存中可以读到数据的话直接回调显示并且返回。
        if (cacheEnabled && diskCache != null) {
            byte[] folderCache = (byte[]) diskCache.get(netUrl);
            // A hit returns without touching the network; with no callback set, a hit is ignored
            // and the request proceeds.
            if (responseCallback != null && folderCache != null) {
                responseCallback.onResponse(folderCache);
                return null;
            }
        }

        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // With no active network the callback gets null, the same value a failed read gives, so
        // callers cannot tell these cases apart.
        if (ni == null && responseCallback != null) {
            responseCallback.onResponse(null);
            return null;
        }
        HttpClient mHttpClient = new DefaultHttpClient();
        HttpRequestBase mHttpRequestBase = null;

        switch (requestType) {
            case REQUEST_HTTP_GET:
                mHttpRequestBase = new HttpGet(url);
                break;
            case REQUEST_HTTP_POST:
                mHttpRequestBase = new HttpPost(url);
                break;

            default:
                break;
        }

        try {
            // On mobile networks the system default proxy is applied, on port 80 when no port is
            // set; for other network types the proxy parameter is left alone.
            int networkType = ni.getType();
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                String proxyHost = Proxy.getDefaultHost();
                int proxyPort = Proxy.getDefaultPort() == -1 ? 80 : Proxy
                        .getDefaultPort();
                if (proxyHost != null) {
                    HttpHost proxy = new HttpHost(proxyHost,
                            proxyPort, "http");
                    mHttpClient.getParams().setParameter(
                            ConnRoutePNames.DEFAULT_PROXY, proxy);
                } else {
                    mHttpClient.getParams().removeParameter(
                            ConnRoutePNames.DEFAULT_PROXY);
                }
            }
        } catch (Exception e) {
            // If anything goes wrong with messing with the proxy, ignore them
            // and continue
        }

        BasicHttpParams mHttpParams = new BasicHttpParams();
        // The connect and read timeouts are both 20 seconds.
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(mHttpParams, 20 * 1000);

        mHttpRequestBase.setParams(mHttpParams);

        if (acceptGzip) {
            mHttpRequestBase.setHeader("Accept-Encoding", "gzip, deflate");
        }
        // userAgent is filled asynchronously through userAgentHandler, so the earliest requests
        // can see it still null here.
        mHttpRequestBase.setHeader("User-Agent", getUserAgent());
        mHttpRequestBase.addHeader("u_a", getUaHeader());
        // A null or empty city is sent as an empty header value.
        mHttpRequestBase.addHeader("city", TextUtils.isEmpty(getCity()) ? ""
                : getCity());

        switch (requestType) {
            case REQUEST_HTTP_GET:
                break;

            case REQUEST_HTTP_POST:
                UrlEncodedFormEntity entity = toFormEntity(null);
                if (entity != null) {
                    mHttpRequestBase.setHeader("Content-Type",
                            "application/x-www-form-urlencoded;charset=UTF-8");
                    ((HttpPost) mHttpRequestBase).setEntity(entity);
                }
                break;

            default:
                break;
        }

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] requestResult = null;
        // statusCode stays 500 unless a response arrives and is reset to 500 if reading the body
        // fails, so only a fully read 200 response reaches the cache.
        int statusCode = 500;
        try {
            // 开始网络环境的请求
            HttpResponse response = mHttpClient.execute(mHttpRequestBase);
            statusCode = response.getStatusLine().getStatusCode();
            int contentLength = 0;
            String contentEncoding = null;
            try {
                contentLength = (int) response.getEntity().getContentLength();
                contentEncoding = response.getEntity().getContentEncoding()
                        .getValue();
            } catch (Exception hasNoHeader) {
                // A missing Content-Encoding throws here after the length has been read; the 2048
                // default applies only when the length is still 0 at that point.
                if (contentLength == 0)
                    contentLength = 2048;
            }

            // An unknown length of -1 gets a 512000-byte buffer instead.
            if (contentLength < 0) {
                contentLength = 512000;
            }

            boolean isGZip = false;
            if (contentEncoding != null && contentEncoding.indexOf("gzip") >= 0) {
                isGZip = true;
            }

            // HTTP获取结果组织
            baos = new ByteArrayOutputStream();
            try {
                if (isGZip) {
                    is = new GZIPInputStream(response.getEntity().getContent());
                } else {
                    is = response.getEntity().getContent();
                }

                // contentLength only sizes the buffer; the loop keeps reading while read returns
                // more than 0, so a body longer than declared is still fully collected. A
                // 3000-byte body in a 2048-byte buffer takes at least two passes.
                byte[] b = new byte[contentLength];
                int rc = 0;
                rc = is.read(b);
                while (rc > 0) {
                    baos.write(b, 0, rc);
                    rc = is.read(b);
                }

                requestResult = baos.toByteArray();
            } catch (Exception err) {
                err.toString();
                statusCode = 500;
            } finally {
                try {
                    baos.close();
                } catch (Exception e) {
                }
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

            // Only 200 responses are cached, under the time-stamped netUrl that the lookup above
            // also uses.
            if (statusCode == 200 && cacheEnabled && diskCache != null) {
                diskCache.put(netUrl, requestResult);
            }
        } catch (Exception err) {
            err.toString();
            mHttpRequestBase.abort();
        } finally {
            // Each request builds its own client, so its connection manager is shut down every
            // time.
            mHttpClient.getConnectionManager().shutdown();
        }

        // The callback is made from doInBackground itself and is skipped once the task has been
        // cancelled.
        if (cancelled || responseCallback == null) {
            return null;
        } else {
            responseCallback.onResponse(requestResult);
        }

        return null;
    }

    private String appendCacheTime(String iRequestUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append(iRequestUrl);
        try {
            switch (cacheTimeMode) {
                case CacheType.ONE_HOUR:
                    // A URL without '?' gets '?&cacheTime=' followed by the yyyyMMddHH or yyyyMMdd
                    // digits; a URL with '?' just gets '&cacheTime=' appended.
                    if (url.indexOf("?") < 0) {
                        builder.append("?");
                    }
                    synchronized (hourFormat) {
                    builder.append("&cacheTime=").append(
                            hourFormat.format(System
                                    .currentTimeMillis()));
                    }
                    break;
                case CacheType.ONE_DAY:
                    if (url.indexOf("?") < 0) {
                        builder.append("?");
                    }
                    synchronized (dayFormat) {
                    builder.append("&cacheTime=").append(
                            dayFormat.format(System.currentTimeMillis()));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
        return builder.toString();
    }

    /**
     * Returns the 'net' subdirectory of the app cache directory and replaces a plain file of that
     * name with a directory. Any exception gives null, which leaves disk caching off.
     */
    private static File getNetCacheDir(Context context) {
        File dir = null;

        try {
            dir = new File(context.getCacheDir(), "net");
            if (dir.exists()) {
                if (!dir.isDirectory()) {
                    dir.delete();
                    dir.mkdirs();
                }
            } else {
                dir.mkdirs();
            }
        } catch (Exception e) {
            dir = null;
        }

        return dir;
    }

    /**
     * 取得UA头
     *
     */
    private String getUaHeader() {
        synchronized (HttpHandler.class) {
        if (deviceInfo == null) {
            try {
                // If a subclass getter throws partway through, the partly filled buffer is kept
                // and reused for every later request.
                deviceInfo = new StringBuffer();
                deviceInfo
                        .append(Build.MODEL).append(";")
                        .append(getOsName()).append(" ")
                        .append(Build.VERSION.RELEASE).append(";")
                        .append(getOsName()).append("_")
                        .append(getAppName()).append("_")
                        .append(getChannel()).append(";")
                        .append(getDeviceId()).append(";")
                        .append(getLanguage()).append(";")
                        .append(getNetworkOperator());
            } catch (Exception e) {
            }
        }
        }
        StringBuffer buffer = new StringBuffer();
        // Layout: appVersion;0,0;deviceInfo, for example "-1;0,0;Model;Android
        // 9;Android_SelraVexNet_;;;".
        buffer
                .append(appVersion).append(";")
                .append(0).append(",")
                .append(0).append(";")
                .append(deviceInfo.toString());
        return buffer.toString();
    }

    static String userAgent = null;

    /**
     * 随WebKit保持一致
     */
    private String getUserAgent() {
        // The message is handled later by UserAgentHandler, so this call returns the current
        // value, which stays null until that handler has run once.
        if (userAgent == null) {
            try {
                userAgentHandler.sendEmptyMessage(0);
            } catch (Exception e) {
            }
        }
        return userAgent;
    }

    /**
     * This is created in each handler's constructor; a Handler made without a Looper argument
     * binds to the constructing thread's looper, which is where the WebView gets built.
     */
    private Handler userAgentHandler = new UserAgentHandler(this);

    /**
     * 转换form到org.apache.http.client.entity.UrlEncodedFormEntity
     *
     */
    private static UrlEncodedFormEntity toFormEntity(HashMap<String, String> form) {
        // A null or empty form gives null, which the POST branch treats as no body.
        if (form != null && form.size() > 0) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : form.entrySet()) {
                nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            try {
                return new UrlEncodedFormEntity(nvps, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return null;
    }

    public final void execute() {
        // Passes url as the single task parameter, while doInBackground reads the field instead.
        super.execute(url);
    }

    /**
     * 开启磁盘缓存（cacheTimeMode 0 按小时，1 按天）
     */
    public final void enableDiskCache(boolean cacheEnabled, int cacheTimeMode) {
        this.cacheEnabled = cacheEnabled;
        this.cacheTimeMode = cacheTimeMode;
        // If the directory cannot be made, cacheEnabled stays true but diskCache stays null, and
        // both cache checks in doInBackground then skip caching.
        if (this.cacheEnabled) {
            File cacheDir = getNetCacheDir(context);
            if (cacheDir != null) {
                diskCache = DiskCache.getInstance(cacheDir);
            }
        }
    }

    /**
     * 设置HTTP请求信息
     *
     * @param url
     *            请求URL
     * @param requestType
     *            请求类型
     */
    public void setRequest(String url, int requestType) {
        try {
            // Strips surrounding whitespace and every CR and LF. A null url throws inside the try
            // and is stored as null, so doInBackground fails later.
            url = url.trim().replaceAll("\r\n", "").replaceAll("\r", "")
                    .replaceAll("\n", "");
        } catch (Exception e) {
        }
        this.url = url;
        this.requestType = requestType;
    }

    public final void setResponseCallback(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    public interface ResponseCallback {
        void onResponse(byte[] data);
    }
}
