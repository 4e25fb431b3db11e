/*
 * Fetches JSON text over HTTP through OkGo, blocking the calling thread, and keeps a per-URL cache
 * in CacheStore. The GET and POST entry points build headers, adding If-Modified-Since from the
 * cached entry when caching is asked for. They then pass the response to resolveResponse, which
 * reads the body, accepts it only if it parses as a JSON object, and stores it through
 * saveResponse. When the network gives nothing usable, the cached copy is returned instead;
 * whitelist requests fall back further to standby data and a default cache entry. The getJson
 * overloads wrap these strings in a JSONObject and give null on any failure.
 */
package com.nornenix.ebook.app.net.cache;

import android.content.Context;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;

import okhttp3.Headers;
import okhttp3.Response;

import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.CacheStore;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 网络，含缓存功能
 */

public class HttpCache {

    /**
     * 创建网络任务
     *
     * @param context
     * @param httpMethod
     * @return
     */
    public static HttpHelper createTask(Context context, HttpMethod httpMethod) {
        return new HttpHelper(context, httpMethod);
    }

    public static Map<String, String> headers = new HashMap<>();

    /**
     * 解耦
     *
     * @param response
     * @param url
     * @param cacheBean
     * @param needCache        需要缓存
     * @param hasFinalCache    有缓存
     * @param hasForceData     是否缓存当前数据
     * @param whitelistCache 白名单
     * @return
     */
    private static String resolveResponse(Response response, String url, CacheBean cacheBean, boolean needCache, boolean hasFinalCache, boolean hasForceData, boolean whitelistCache) {

        String result = null;
        try {
            if (response != null) {
                if (response.isSuccessful()) {
                    // string() consumes the body once; the finally block closes it afterwards.
                    result = response.body().string();
                    // A body that is not a JSON object becomes null here, so it is neither stored
                    // nor returned and the cache fallback below decides the result.
                    if (isJson(result)) {
                        // Any one of the three flags is enough to store a fresh body.
                        if ((needCache || hasFinalCache) || whitelistCache) {
                            //刷数据兼容白名单
                            saveResponse(response, url, result,hasForceData,whitelistCache);
                        }
                    } else {
                        result = null;
                    }
                } else if (needCache && cacheBean != null && response.code() == 304) {
                    // A 304 reaches here only when caching was requested and an entry exists; the
                    // cached data is served and saved again, with this 304's headers as the source
                    // of Last-Modified.
                    result = cacheBean.getData();
                    if (isJson(result)) {
                        //刷数据兼容白名单
                        saveResponse(response, url, result,hasForceData,whitelistCache);
                    }
                }
            }
        } catch (Exception e) {
            // Network and read errors are swallowed; result keeps whatever value it had, and the
            // fallbacks below decide what is returned.
            e.printStackTrace();
        } finally {
            if (response != null && response.body() != null) response.body().close();
        }

        // Nothing usable came back. For whitelist requests without a cache entry, try the standby
        // data, then the default entry, else return null. For whitelist requests with an entry,
        // return it while the standby data reloads. Otherwise return the cached data if there is
        // any.
        if (TextUtils.isEmpty(result)) {
            if (whitelistCache) {
                /*没有SP的时候，保持广告缓存和SP缓存有效性*/
                if (cacheBean == null) {
                    EventMessage eventMessage = new EventMessage();
                    eventMessage.setKey("SP_SEND_LOAD_STANDBY_URL_KEY");
                    EventBus.getDefault().post(eventMessage);
                    //获取备份网址来进行读取
                    result = ResourceUtils.loadStandbyData();
                    if (TextUtils.isEmpty(result)) {
                        // With no standby data, auto-refresh is turned off before trying the
                        // default entry that saveResponse keeps for whitelist responses.
                        ShareHelper.getInstance().setAutoRefresh(false);
                        CacheBean defaultCache = CacheStore.getCache("SP_ADCONFIG_DEFULT_DATA_KEY");
                        if (defaultCache != null)
                            result = defaultCache.getData();
                    }
                    if (TextUtils.isEmpty(result))
                        return null;
                } else {
                    result = cacheBean.getData();
                    // The reload runs on a background executor and its return value is discarded,
                    // so this call returns the cached data without waiting.
                    AppExecutors.backgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ResourceUtils.loadStandbyData();
                        }
                    });
                }
            } else if (cacheBean != null) {
                result = cacheBean.getData();
            }
        }

        return result;
    }

    /**
     * 带参数和头部的请求
     *
     * @param url
     * @param params
     * @param headers
     * @param hasCache 需要缓存
     * @return
     */
    public static String getString(final String url, Map<String, String> params, Map<String, String> headers, boolean hasCache) {
        // Despite the name, this sends a POST with the given params. Only hasCache reaches
        // resolveResponse; the force, whitelist and final-cache flags are always false here.
        HttpHeaders httpHeaders = new HttpHeaders();
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> item : headers.entrySet()) {
                httpHeaders.put(item.getKey(), item.getValue());
            }
        }
        final CacheBean cacheBean = CacheStore.getCache(url);
        if (hasCache) {
            if (cacheBean != null) {
                // A conditional request lets the server answer 304, which resolveResponse turns
                // back into the cached data.
                httpHeaders.put("If-Modified-Since", cacheBean.getLastModified());
            }
        }
        Response response = null;
        try {
            // Tagging with the URL lets cancel(url) stop it; if the request throws, response stays
            // null and resolveResponse treats that as no result.
            response = OkGo.post(url)
                    .tag(url)
                    .headers(httpHeaders)
                    .params(params)
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resolveResponse(response, url, cacheBean, hasCache, false, false, false);
    }

    public static JSONObject getJson(String url) {
        return getJson(url, false);
    }

    public static JSONObject getJson(String url, Map<String, String> params) {
        return getJson(url, params, false);
    }

    public static JSONObject getJson(String url, Map<String, String> params, boolean hasCache) {
        return getJson(url, params, null, hasCache);
    }

    public static JSONObject getJson(String url, boolean hasCache) {
        return getJson(url, hasCache, false);
    }

    public static JSONObject getJson(String url, boolean hasCache, boolean hasForceData) {
        return getJson(url, hasCache, hasForceData, false);
    }

    public static JSONObject getJson(String url, boolean hasCache, boolean hasForceData, boolean whitelistCache) {
        return getJson(url, hasCache, hasForceData, whitelistCache, false);
    }

    /**
     * GET请求获得JSON
     *
     * @param url
     * @param hasCache         是否需要缓存
     * @param hasForceData     更新数据
     * @param whitelistCache
     * @param hasFinalCache
     * @return
     */
    public static JSONObject getJson(String url, boolean hasCache, boolean hasForceData, boolean whitelistCache, boolean hasFinalCache) {
        try {
            String result = getString(url, hasCache, hasForceData, whitelistCache, hasFinalCache);
            if (TextUtils.isEmpty(result)) return null;
            return new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存缓存
     *
     * @param response
     * @param url
     * @param result
     * @param forceData
     * @param whitelistCache
     */
    public static void saveResponse(Response response, String url, String result, boolean forceData, boolean whitelistCache) {
        try {
            // Stays empty when result is empty or the response has no headers; headers.get returns
            // null when Last-Modified is absent.
            String lastModified = "";
            if (!TextUtils.isEmpty(result)) {
                Headers headers = response.headers();
                //获取服务器最后更新时间
                if (headers != null && headers.size() > 0) {
                    lastModified = headers.get("Last-Modified");
                }
            }
            //缓存数据
            CacheStore.saveCache(url, result, lastModified, forceData ? "true" : null);
            //当前是白名单的时候
            if (whitelistCache) {
                // Whitelist bodies also become the default entry, which resolveResponse reads when
                // neither the network nor the standby data yields anything.
                CacheStore.saveCache("SP_ADCONFIG_DEFULT_DATA_KEY",
                        result, lastModified, forceData ? "true" : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消任务
     *
     * @param tag
     */
    public static void cancel(Object tag) {
        // Requests in this class are tagged with their URL, so passing a URL cancels the pending
        // requests for it.
        OkGo.getInstance().cancelTag(tag);
    }

    public static String getString(String url) {
        return getString(url, false);
    }

    public static String getString(String url, boolean hasCache) {
        return getString(url, hasCache, false);
    }

    public static String getString(String url, boolean hasCache, boolean hasForceData) {
        return getString(url, hasCache, hasForceData, false, false);
    }

    /**
     * GET请求获得String
     *
     * @param url
     * @param hasCache
     * @param hasForceData 是否需要刷新
     * @return
     */
    public static String getString(final String url, boolean hasCache, boolean hasForceData, boolean whitelistCache, boolean hasFinalCache) {
        final CacheBean cacheBean = CacheStore.getCache(url);
        //先判断，而且不需要服务器数据判断
        if (hasForceData && cacheBean != null) {
            //需要刷缓存的判断
            int days = CacheStore.getElapsedDays(cacheBean.getTime());
            // Freshness window is 7 days, or 3 for the three short-cache URLs. Example: an entry 5
            // days old is served from cache for an ordinary URL (5 <= 7) but fetched again for a
            // short-cache URL (5 > 3).
            int maxDays = 7;
            if (ApiUrls.getFirstShortCacheUrl().equals(url) || ApiUrls.getSecondShortCacheUrl().equals(url) ||
                    ApiUrls.getThirdShortCacheUrl().equals(url))
                maxDays = 3;
            boolean isFresh = days <= maxDays && maxDays != 0;
            if (isFresh) {
                String value = cacheBean.getData();
                // A cached value that is not a JSON object is skipped, and the network is used
                // instead.
                if (isJson(value)) {
                    return value;
                }
            }
        }
        HttpHeaders headers = new HttpHeaders();
        if (hasCache) {
            if (cacheBean != null) {
                headers.put("If-Modified-Since", cacheBean.getLastModified());
            }
        }
        Response response = null;
        try {
            response = OkGo.get(url)
                    .tag(url)
                    .headers(headers)
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // resolveResponse takes hasFinalCache before hasForceData, unlike this method's parameter
        // order.
        return resolveResponse(response, url, cacheBean, hasCache, hasFinalCache, hasForceData, whitelistCache);
    }


    /**
     * 请求获得JSON
     *
     * @param url
     * @param params
     * @param hasCache
     * @return
     */
    public static JSONObject getJson(String url, Map<String, String> params, Map<String, String> headers, boolean hasCache) {
        try {
            String result = getString(url, params, headers, hasCache);
            if (TextUtils.isEmpty(result)) return null;
            return new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获得成功的响应
     *
     * @param url
     * @return
     */
    public static Response fetchResponse(String url) {
        Response response = null;
        try {
            response = OkGo.get(url).tag(url).execute();
            // Only a successful response is returned. Anything else, including an exception,
            // gives null.
            if (response.isSuccessful()) {
                return response;
            }
            // Closing the unused response releases its connection; a response that is returned
            // must be closed by the caller.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }


    /**
     * 判断是否是JSON格式
     *
     * @param json
     * @return
     */
    private static boolean isJson(String json) {
        // Only a JSON object counts: a top-level array such as [1] makes the JSONObject
        // constructor throw, so the result is false.
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            new JSONObject(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public enum HttpMethod {
        get, post, postString, put, delete
    }

}
