/*
 * Handles debug QR links for the SDK's own scheme. A debugOff link switches debug mode off
 * locally. Any other command registers the device's common data by POST and runs the command in
 * the reply. Commands can upload a JSON view tree with a screenshot of the current screen, start
 * or stop a timer that polls a query URL and feeds each reply back into executeCommand, or set the
 * Debug_Mode config. Network calls run on background or timer threads, while view reading and
 * toasts are posted to the main looper. The timer and the static started flag are the shared state
 * for polling.
 */
package com.ctrip.ubt.mobile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.PxDipUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class UBTQRDebug {
    private final static String tag = "UBTMobileAgent-UBTQRDebug";
    /**
     * Values in milliseconds for Timer.schedule: the first poll runs 1 s after start, then every 5
     * s.
     */
    private static long delay = 1 * 1000;
    private static long period = 5 * 1000;
    /**
     * Daemon timer. stopQueryTimer sets it to null and startQueryTimer creates it again.
     */
    private Timer queryAlternateTimer;
    /**
     * True while a poll task is scheduled; only startQueryTimer sets it and only stopQueryTimer
     * clears it.
     */
    private static AtomicBoolean started = new AtomicBoolean(false);

    private static class SingletonHolder {
        private static final UBTQRDebug INSTANCE = new UBTQRDebug();
    }


    private UBTQRDebug() {
        this.queryAlternateTimer = new Timer("QueryAlternate-Timer", true);
    }

    public static UBTQRDebug getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 处理扫描到的调试二维码URL
     *
     * @param scanURL
     * @return 返回true表示已作为UBT调试链接处理
     */
    public boolean processURL(String scanURL) {
        // Any URL with the debug scheme returns true once the work is handed off, before any
        // network result. Another scheme, a host mismatch or any thrown error returns false. For
        // example, a string with no scheme makes getScheme return null, so equals throws and the
        // catch returns false.
        boolean processed = false;
        try {
            Uri uri = Uri.parse(scanURL);
            int isdebug = 1;
            if (uri.getScheme().equals("ctrip-ubt")) {
                // The link's host is the command name, and any host other than debugOff is treated
                // as a registration whose query string is the target URL.
                String cmd = uri.getHost().trim();
                if ("debugOff".equals(cmd)) {
                    isdebug = 0;
                    stopQueryTimer();
                    Toast.makeText(DispatcherContext.getInstance().getContext(), "调试模式已关闭", Toast.LENGTH_LONG).show();
                    DispatcherContext.getInstance().updateConfig("Debug_Mode", String.valueOf(isdebug));
                } else {
                    final String url = uri.getQuery();
                    // The debug data goes only to the SDK's own server, the host of its config URL.
                    if (!Uri.parse(DispatcherContext.getInstance().getConfigUrl()).getHost().equals(Uri.parse(url).getHost())) {
                        return false;
                    }
                    // vid comes from the common data, or is "" when that map is null;
                    // executeCommand appends it to the polling URL.
                    HashMap<String, Object> agent = UBTMobileAgent.getInstance().getCommonDataForDebug();
                    final String postData = JSON.toJSONString(agent);
                    String vidStr = "";
                    if (agent != null) {
                        vidStr = (String) agent.get("vid");
                    }
                    final String vid = "".equals(vidStr) ? "" : vidStr;
                    // The POST and the command it returns run on a new thread, so the caller does
                    // not wait for the network.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String response = HttpDownUtil.sendPost(url, postData, new HttpDownUtil.HttpPostFinishedListener() {
                                @Override
                                public void onPostFinished(String host, final int responseCode, String content) {
                                    // Debug mode goes on only once the server took the registration, before its command runs.
                                    if (responseCode >= 200 && responseCode < 300) {
                                        DispatcherContext.getInstance().updateConfig("Debug_Mode", "1");
                                    }
                                    // Shown on the main thread, so this thread ends once the command has run.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (responseCode >= 200 && responseCode < 300) {
                                                LogCatUtil.d("UBTMobileAgent", "Succeed.");
                                                Toast.makeText(DispatcherContext.getInstance().getContext(), "调试模式已开启", Toast.LENGTH_LONG).show();
                                            } else {
                                                LogCatUtil.d("UBTMobileAgent", "Response code is:" + responseCode);
                                                Toast.makeText(DispatcherContext.getInstance().getContext(), "调试模式开启失败, 网络故障, 返回代码:" + responseCode, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            });
                            // A reply with no cmds array parses to an empty map, and
                            // executeCommand then does nothing.
                            LogCatUtil.d(tag, "processURL the post response is:" + response);
                            HashMap<String, String> reMap = parseResultJson(response);
                            executeCommand(reMap, vid);
                        }
                    }).start();

                }
                // Set once the thread is started, whatever the server later answers.
                processed = true;
            }
        } catch (Throwable e) {
            LogCatUtil.d(tag, "processURL exception.");
        }
        return processed;
    }

    /**
     * 命令处理
     * @param cmdMap
     * @param vid
     */
    public void executeCommand(HashMap<String, String> cmdMap, String vid) {
        // An empty map, from a parse failure or a reply with no commands, is ignored, and unknown
        // commands are only logged. Callers must not be on the main thread, because the screenshot
        // command waits for a task posted to the main looper.
        if (!cmdMap.isEmpty()) {
            String cmd = cmdMap.get("cmd");
            if ("screenshot".equals(cmd)) {
                sendScreenHierarchy(cmdMap);
            } else if ("queryOn".equals(cmd)) {
                String url = cmdMap.get("query");
                // vid is appended to the URL as is: for a query of abc?vid= and vid 42 the timer
                // polls abc?vid=42. A query of one character or less stops polling instead of
                // starting it.
                if (url != null && url.length() > 1) {
                    startQueryTimer(url + vid, vid);
                } else {
                    stopQueryTimer();
                }
            } else if ("queryOff".equals(cmd)) {
                stopQueryTimer();
            } else if ("debugOn".equals(cmd)) {
                DispatcherContext.getInstance().updateConfig("Debug_Mode", "1");
            } else if ("debugOff".equals(cmd)) {
                stopQueryTimer();
                DispatcherContext.getInstance().updateConfig("Debug_Mode", "0");
            }
            LogCatUtil.i(tag, cmdMap.toString());
        }
    }

    /**
     * screenShot
     * @param cmdMap
     */
    public void sendScreenHierarchy(HashMap<String, String> cmdMap) {
        // The view is read once here and then handed to the main thread.
        final View view = UBTUserActionTracker.currentView;
        String qureyUrl = cmdMap.get("screenshotUri");
        // parseResultJson stores "" when the reply has no uri, and that skips the upload.
        if (!"".equals(qureyUrl)) {
            HashMap<String, Object> postDataMap = UBTMobileAgent.getInstance().getCommonDataForDebug();
            // The view tree is read and drawn on the main thread, while this thread waits.
            FutureTask<String> hierarchyTask = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() {
                    return formatScreenHierarchy(view);
                }
            });
            new Handler(Looper.getMainLooper()).post(hierarchyTask);
            String viewHierarchy;
            try {
                // Blocks this thread until the main thread has run the task; an interrupt or an
                // error in formatting ends the upload without sending anything.
                viewHierarchy = hierarchyTask.get();
            } catch (Exception e) {
                LogCatUtil.e(tag, "Can't read the screen hierarchy.", e);
                return;
            }
            LogCatUtil.i(tag, "viewHierarchy:" + viewHierarchy);
            postDataMap.put("hierarchy", viewHierarchy);
            String page = getPage();
            postDataMap.put("page", page);
            final String postData = JSON.toJSONString(postDataMap);
            // The upload runs on the calling thread; its reply is only logged.
            String response = HttpDownUtil.sendPost(qureyUrl, postData, new HttpDownUtil.HttpPostFinishedListener() {
                @Override
                public void onPostFinished(String host, int responseCode, String content) {
                    if (responseCode >= 200 && responseCode < 300) {
                        LogCatUtil.d(tag, "sendScreenHierarchy Succeed.");
                    } else {
                        LogCatUtil.d(tag, "sendScreenHierarchy fail, Response code is:" + responseCode);
                    }
                }
            });
            LogCatUtil.i(tag, "sendScreenHierarchy response is:" + response);
        }
    }

    /**
     * 将当前界面的视图层级和截图转成JSON字符串
     *
     * @param view
     */

    public String formatScreenHierarchy(View view) {
        // Builds nested maps: a root with a windows list holding one PhoneWindow entry, which has
        // the screen size in dip, the base64 PNG snapshot and the view tree under views. Every
        // entry has an xpath built from class names.
        StringBuilder viewPath = new StringBuilder();
        viewPath.append("//CTRIP_ANDROID_VIEW/PhoneWindow/DecorView");
        // The parent of android.R.id.content, or null when the tree has no such view; in that case
        // the whole tree is walked from the passed view.
        View contentView = filterUnuseView(view);
        if (contentView == null) {
            contentView = view;
            LogCatUtil.e(tag, "Can't find the content view, so using decorView instead!");
        }
        // Window sizes come from the display metrics, not from the view's own size.
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int widthDip = PxDipUtil.formatPxToDip(dm.widthPixels);
        int heightDip = PxDipUtil.formatPxToDip(dm.heightPixels);

        List modifiedViewMap;
        if (contentView == view) {
            modifiedViewMap = getViewHierarchyWithPathAndFilter(view, viewPath.toString());
        } else {
            // The path gets the content parent's simple class name, for example
            // .../DecorView/LinearLayout, and its subtree is wrapped in a DecorView entry placed
            // at 0,0 with the screen size.
            viewPath.append("/");
            viewPath.append(contentView.getClass().getSimpleName());
            List viewsList = getViewHierarchyWithPathAndFilter(contentView, viewPath.toString());
            List<Object> modifiedDecorView = new ArrayList<Object>(5);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("rx", "0");
            map.put("ry", "0");
            map.put("width", widthDip);
            map.put("height", heightDip);
            map.put("name", "DecorView");
            map.put("views", viewsList);
            map.put("xpath", "//CTRIP_ANDROID_VIEW/PhoneWindow/DecorView");
            modifiedDecorView.add(map);
            modifiedViewMap = modifiedDecorView;
        }
        LogCatUtil.i(tag, "viewMap:" + modifiedViewMap.toString());
        //将键/值转成Json对象
        Map<String, Object> ctripWindowView = new HashMap<String, Object>();
        List phoneWindowList = new ArrayList<Map<String, Object>>(5);
        Map<String, Object> phoneWindowView = new HashMap<String, Object>();
        String snapShotImg = "data:image/png;base64, " + bitmapToBase64(screenshot(view));
        phoneWindowView.put("rx", "0");
        phoneWindowView.put("ry", "0");
        phoneWindowView.put("width", PxDipUtil.formatPxToDip(dm.widthPixels));
        phoneWindowView.put("height", PxDipUtil.formatPxToDip(dm.heightPixels));
        phoneWindowView.put("name", "PhoneWindow");
        phoneWindowView.put("snapshot", snapShotImg);
        phoneWindowView.put("views", modifiedViewMap);
        phoneWindowView.put("xpath", "//CTRIP_ANDROID_VIEW/PhoneWindow");
        phoneWindowList.add(phoneWindowView);

        ctripWindowView.put("name", "CTRIP_ANDROID_VIEW");
        ctripWindowView.put("windows", phoneWindowList);
        return JSON.toJSONString(ctripWindowView);
    }

    /**
     * Only the first element of cmds is read, and query_uri and uri are renamed to query and
     * screenshotUri. Missing keys become "", so {"cmds":[{"cmd":"queryOff"}]} gives cmd=queryOff,
     * query="" and screenshotUri="". Null or malformed JSON, a missing cmds array or an empty one
     * gives an empty map.
     */
    public HashMap<String, String> parseResultJson(String jsonCmd) {
        JSONObject jsonObject;
        JSONArray jsonArray;
        JSONObject cmdJson;
        HashMap<String, String> cmdResult = new HashMap<String, String>();
        try {
            jsonObject = new JSONObject(jsonCmd);
            jsonArray = jsonObject.getJSONArray("cmds");
            if (jsonArray.length() >= 1) {
                cmdJson = jsonArray.getJSONObject(0);
                String cmd = cmdJson.optString("cmd", "");
                cmdResult.put("cmd", cmd);
                String query = cmdJson.optString("query_uri", "");
                cmdResult.put("query", query);
                String shotUri = cmdJson.optString("uri", "");
                cmdResult.put("screenshotUri", shotUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmdResult;
    }

    public void startQueryTimer(String url, String vid) {
        // Only one poll task runs at a time; a second queryOn while polling only logs and keeps
        // the first URL.
        if (started.compareAndSet(false, true)) {
            // 已取消的Timer不能再调度，需要重新创建
            if (queryAlternateTimer == null) {
                queryAlternateTimer = new Timer("QueryAlternate-Timer", true);
            }
            QueryTask queryTask = new QueryTask(url, vid);
            //启动定时任务，时间间隔period毫秒
            queryAlternateTimer.schedule(queryTask, delay, period);
        } else {
            LogCatUtil.i(tag, "queryAlternateTimer is already running!");
        }
    }

    /**
     * cancel drops any scheduled task. Clearing started lets the next queryOn schedule again, and
     * calling this when nothing runs is harmless.
     */
    public void stopQueryTimer() {
        if (queryAlternateTimer != null) {
            queryAlternateTimer.cancel();
            queryAlternateTimer = null;
        }
        started.set(false);
        LogCatUtil.i(tag, "stopQueryTimer!");
    }

    /**
     * Returns "" when there is no page info, and null when the map has no page entry.
     */
    private String getPage() {
        String page = "";
        Map<String, String> pageInfo = UBTMobileAgent.getInstance().getCurrentPage();
        if (pageInfo != null) {
            page = pageInfo.get("page");
        }
        return page;
    }

    /**
     * First tries View's hidden createSnapshot by reflection, as RGB_565 on white. Each caught
     * reflection error leaves rawBitmap null, and the drawing cache is used instead.
     */
    public Bitmap screenshot(View view) {
        Bitmap rawBitmap = null;
        Method createSnapshot;
        try {
            createSnapshot = View.class.getDeclaredMethod("createSnapshot", new Class[]{Bitmap.Config.class, int.class, boolean.class});
            createSnapshot.setAccessible(true);
            rawBitmap = (Bitmap) createSnapshot.invoke(view, Bitmap.Config.RGB_565, Color.WHITE, false);
        } catch (NoSuchMethodException e) {
            LogCatUtil.d(tag, "Can't call createSnapshot, will using drawCache");
        } catch (IllegalArgumentException e) {
            LogCatUtil.d(tag, "Can't call createSnapshot with arguments, will using drawCache");
        } catch (InvocationTargetException e) {
            LogCatUtil.e(tag, "Exception when calling createSnapshot, will using drawCache", e);
        } catch (IllegalAccessException e) {
            LogCatUtil.e(tag, "Can't access createSnapshot, will using drawCache", e);
        } catch (ClassCastException e) {
            LogCatUtil.e(tag, "createSnapshot didn't return a bitmap, will using drawCache", e);
        }

        // Stays null unless the drawing cache was used, so only that path restores the cache
        // setting.
        Boolean originalCacheState = null;
        // createSnapshot没有得到bitmap时，改用view的drawing cache
        if (rawBitmap == null) {
            try {
                originalCacheState = view.isDrawingCacheEnabled();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache(true);
                rawBitmap = view.getDrawingCache();
                LogCatUtil.w(tag, "Using view.getDrawingCache to get the screenshot.");
            } catch (RuntimeException e) {
                LogCatUtil.e(tag, "Can't take a bitmap snapshot of view " + view + ", skipping for now.", e);
            }
        }

        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Cropped to the screen: a smaller window keeps its own size, and with no bitmap there is none.
        Bitmap bitmap = rawBitmap == null ? null : Bitmap.createBitmap(rawBitmap, 0, 0, Math.min(width, rawBitmap.getWidth()), Math.min(height, rawBitmap.getHeight()));
        if (originalCacheState != null && !originalCacheState) {
            view.setDrawingCacheEnabled(false);
        }
        // The cropped bitmap is made before the cache is released; the cache is destroyed on both
        // paths.
        view.destroyDrawingCache();
        return bitmap;
    }

    //Bitmap转Base64
    public String bitmapToBase64(Bitmap bitmap) {
        // A null bitmap gives null. PNG is lossless, so the quality value 20 has no effect.
        // NO_WRAP keeps the base64 on one line for the data URI.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                //bitmap转换为IO流
                bitmap.compress(Bitmap.CompressFormat.PNG, 20, baos);

                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // written bytes.
                baos.close();
                //获取二进制
                byte[] bitmapBytes = baos.toByteArray();
                //转换成字符串
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    public HashMap<String, Object> getViewInfo(View view) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // getLeft and getTop are relative to the parent, so rx and ry are offsets within the
        // parent, in dip.
        int rx = PxDipUtil.formatPxToDip(view.getLeft());
        map.put("rx", rx);
        int ry = PxDipUtil.formatPxToDip(view.getTop());
        map.put("ry", ry);
        int width = PxDipUtil.formatPxToDip(view.getWidth());
        map.put("width", width);
        int height = PxDipUtil.formatPxToDip(view.getHeight());
        map.put("height", height);
        // getSimpleName returns "" for anonymous classes, so such views have an empty name.
        String name = String.valueOf(view.getClass().getSimpleName());
        map.put("name", name);
        return map;
    }

    public String getViewTitle(View view) {
        String title = "";
        String qualifier = "";
        // EditText is checked first because it extends TextView; it shows its hint, not its text.
        // A view with a null hint becomes "null", giving [@title=null]. A button labelled OK gives
        // [@title=OK].
        if (view instanceof EditText) {
            title = String.valueOf(((EditText) view).getHint());
        } else if (view instanceof TextView || view instanceof Button) {
            title = String.valueOf(((TextView) view).getText());
        }
        if (!TextUtils.isEmpty(title)) {
            qualifier = String.format("[@title=%s]", title);
        }
        return qualifier;
    }


    public List<Object> getViewHierarchyWithPathAndFilter(View v, String viewPath) {
        // Null, invisible and gone views return null, so the parent leaves them out along with
        // their whole subtree.
        if (v == null || v.getVisibility() == View.INVISIBLE || v.getVisibility() == View.GONE) {
            return null;
        }

        List<Object> viewListMap = new ArrayList<Object>();
        HashMap<String, Object> map = getViewInfo(v);
        map.put("xpath", viewPath + getViewTitle(v));
        viewListMap.add(map);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int childCount = vg.getChildCount();
            if (childCount >= 1) {
                List<Object> retViewList = new ArrayList<Object>();
                for (int i = 0; i < childCount; i++) {
                    View child = vg.getChildAt(i);
                    String childViewStr = child.getClass().getSimpleName();
                    // The index is added only when there are siblings: two TextView children give
                    // TextView[0] and TextView[1], and an only child gets no index. Hidden
                    // siblings still count toward the index.
                    if (childCount > 1) {
                        childViewStr += "[" + i + "]";
                    }
                    List<Object> childViewList = getViewHierarchyWithPathAndFilter(child, viewPath + "/" + childViewStr);
                    if (childViewList != null) {
                        retViewList.addAll(childViewList);
                    }
                }
                // views is set only when at least one child is visible.
                if (retViewList.size() >= 1) {
                    map.put("views", retViewList);
                }
            }
        }
        return viewListMap;
    }

    /**
     * 广度优先查找android.R.id.content的父View，找不到时返回null
     */
    private View filterUnuseView(View decorView) {
        // The list works as a FIFO queue. Only children are compared, so the starting view itself
        // is never matched, and the first match found ends the search.
        List<View> unVisited = new ArrayList<View>();
        unVisited.add(decorView);
        while (!unVisited.isEmpty()) {
            View child = unVisited.remove(0);
            if (!(child instanceof ViewGroup)) {
                continue;
            }
            ViewGroup group = (ViewGroup) child;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = group.getChildAt(i);
                if (childView.getId() == android.R.id.content) {
                    return (View) childView.getParent();
                }
                unVisited.add(childView);
            }
        }
        return null;
    }


    /**
     * Runs on the timer thread. Each run sends a request to the polling URL, and a non-empty reply
     * goes through executeCommand, which may stop this timer, take a screenshot or change debug
     * mode.
     */
    private class QueryTask extends TimerTask {
        private String url;
        private String vid;

        public QueryTask(String url, String vid) {
            this.url = url;
            this.vid = vid;
        }

        @Override
        public void run() {
            LogCatUtil.i(tag, "QueryTask is running..... url is:" + url);
            String response = HttpDownUtil.sendRequest(url, new HttpDownUtil.HttpPostFinishedListener() {
                @Override
                public void onPostFinished(String host, int responseCode, String content) {
                    LogCatUtil.i(tag, "QueryTask sendRequest the response code is:" + responseCode + "message is:" + content + "host is:" + host);
                }
            });
            LogCatUtil.i(tag, "QueryTask in running, the response is:" + response);
            if (response.length() >= 1) {//是jsonCmdStr
                HashMap<String, String> reMap = parseResultJson(response);
                executeCommand(reMap, vid);
            }
        }
    }


}
