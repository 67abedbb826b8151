/*
 * Wraps one HttpURLConnection for a single request and response with form-encoded parameters,
 * sharing cookies through the WebView CookieManager under the configured base URI. Calls go in
 * this order: construct, param calls, then get() or post(), then one reader (response(), image()
 * or file()); responseCode() and whereError() can be asked after connecting. get() and post() both
 * send the stored cookies, run _execute to connect and write any body, and save Set-Cookie
 * headers. isConnected enforces that order, and each reader disconnects when done.
 */
package com.ry.unionshop.seller.common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.CookieManager;

import com.ry.unionshop.seller.common.utils.PropertiesHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现Http服务的访问
 */
public class HttpHelper {

    /**
     * Filled by param(). Null values are skipped when encoding, and pairs come out in HashMap
     * order, not insertion order.
     */
    protected Map<String, Object> params;
    protected JSONObject responseJson;
    /**
     * Opened in the constructor and ready for POST; get() replaces it with a new connection whose
     * URL carries the query.
     */
    protected HttpURLConnection connection;
    /**
     * Set only in _execute, after connect and any body write succeed. It blocks further
     * param/get/post calls and unlocks the readers.
     */
    protected boolean isConnected = false;
    protected final String url;
    protected final Context context;
    /**
     * Collects the error-stream text of a non-200 reply and any JSON parse message; whereError()
     * returns it.
     */
    protected StringBuffer error;

    protected int getReadTimeout() {
        return 15000;
    }

    protected int getConnectTimeout() {
        return 10000;
    }

    /**
     * 初始化请求数据，但是不连接
     */
    public HttpHelper(Context context, String url) throws IOException {
        this.context = context;
        this.params = new HashMap<String, Object>();
        this.url = url;
        // openConnection does not connect yet, so the method, headers and timeouts can still be
        // set until _execute calls connect().
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput(true);
        // With doOutput true, _execute writes the encoded parameters as a body, even an empty one
        // of length 0.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        connection.setRequestProperty("Charset", "utf-8");
        connection.setConnectTimeout(this.getConnectTimeout());
        connection.setReadTimeout(this.getReadTimeout());

        // Also stores the same millisecond values as process-wide system properties.
        System.setProperty("sun.net.client.defaultConnectTimeout", "" + this.getConnectTimeout());
        System.setProperty("sun.net.client.defaultReadTimeout", "" + this.getReadTimeout());
        // Clears only the cached result, the error text and the flag; the connection and params
        // are left as they are.
        this.reset();
    }

    /**
     * 重置缓存
     */
    public synchronized void reset() {
        this.error = new StringBuffer();
        this.responseJson = null;
        this.isConnected = false;
    }

    /**
     * 检测是否还能使用
     */
    public synchronized boolean isUsed() {
        // True before connecting and false after, until reset() runs.
        return !this.isConnected;
    }

    /**
     * 添加请求参数
     */
    public synchronized HttpHelper param(String name, Object value) {
        if (this.isConnected) {
            throw new IllegalArgumentException("Connection is connected already, do reset it before use another time");
        }
        this.params.put(name, value);
        return this;
    }

    /**
     * 通过get方式提交数据
     */
    public synchronized HttpHelper get() throws IOException {
        if (this.isConnected) {
            throw new IllegalArgumentException("Connection is connected already, do reset it before use another time");
        }
        // 参数放在地址上，不写请求体，否则请求会变成POST
        String query = this._paramString();
        this.connection = (HttpURLConnection) new URL(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query).openConnection();
        this.connection.setUseCaches(false);
        this.connection.setConnectTimeout(this.getConnectTimeout());
        this.connection.setReadTimeout(this.getReadTimeout());
        this._sendCookie();
        this._execute();
        this._saveCookie();
        return this;
    }

    /**
     * 通过post方式获取数据
     */
    public synchronized HttpHelper post() throws IOException {
        if (this.isConnected) {
            throw new IllegalArgumentException("Connection is connected already, do reset it before use another time");
        }

        try {
            // A ProtocolException is only printed, and sending goes on.
            this.connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

        this._sendCookie();
        this._execute();
        this._saveCookie();
        return this;
    }

    /**
     * 获取返回值
     */
    public synchronized JSONObject response() throws IOException {
        if (!this.isConnected) {
            throw new IllegalArgumentException("not connect yet");
        }
        // _response reads the whole stream, parses it and disconnects; responseJson stays null
        // after a non-200 reply or invalid JSON, and the reason is kept in error.
        this._response();
        return this.responseJson;
    }


    public synchronized Bitmap image() {
        if (!this.isConnected) {
            throw new IllegalArgumentException("not connect yet");
        }

        InputStream in = null;
        try {
            in = this.connection.getInputStream();
            // Returns null if decoding fails or an IOException occurs; the connection is
            // disconnected in both cases.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.connection.disconnect();
        }

        return null;
    }

    /**
     * Writes the body to fileName, replacing an existing file and creating missing parent
     * directories. It returns with progress left at 0 and no notifyOver when fileName is null,
     * names a directory, or has a parent that is a regular file.
     */
    public synchronized void file(String fileName, DownloadProgress progress) {
        progress.setDownloadProgress(0);
        if (fileName == null) {
            return;
        }

        // 检测文件
        File file = new File(fileName);
        if (file.isDirectory()) {
            return;
        }

        if (file.exists()) {
            // 存在则删除
            file.delete();
        }

        File parent = file.getParentFile();
        if (parent.isFile()) {
            return;
        } else if (!parent.exists()) {
            parent.mkdirs();
        }

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = this.connection.getInputStream();
            out = new FileOutputStream(file);
            // Percent is bytes written divided by Content-Length: after 512 of 2048 bytes,
            // 512/2048*100 gives 25; using doubles keeps the division from truncating to 0.
            double total = this.connection.getContentLength();
            double write = 0;
            byte[] buffer = new byte[512];
            int len = in.read(buffer);
            while (len > 0) {
                out.write(buffer, 0, len);
                write += len;
                if (progress != null) {
                    progress.setDownloadProgress((int) (write / total * 100));
                    progress.notifyProgress();
                }
                len = in.read(buffer);
            }

            if (progress != null) {
                progress.notifyOver(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            progress.notifyOver(false);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            this.connection.disconnect();
        }
    }

    public synchronized int responseCode() {
        if (!this.isConnected) {
            throw new IllegalArgumentException("not connect yet");
        }

        int responseCode;
        try {
            responseCode = this.connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            // -1 marks a failure to read the status and cannot be a real HTTP code.
            responseCode = -1;
        }
        return responseCode;
    }

    public synchronized String whereError() {
        if (!this.isConnected) {
            // Before connecting, returns a fixed message saying the service is not connected yet.
            // Afterwards it returns the text gathered by _response, which is empty when a 200
            // reply parsed.
            return "尚未连接服务";
        }
        return this.error.toString();
    }

    /**
     * Looks up cookies by the configured base URI, not by this request's url, so every helper
     * sends the same stored cookies. It must run before connect(), because request headers cannot
     * change after that. Any Throwable from CookieManager leaves cookies null, and the request
     * goes out with no Cookie header.
     */
    protected void _sendCookie() {
        if (this.isConnected) {
            Log.e("##", "Cannot save cookies to connection while connection is connected! connection-url:" + url);
            return;
        }

        String baseUri = PropertiesHelper.getInstance(context).getBaseUri();
        Log.i("##", "HttpHelper ---> baseUri:" + baseUri);
        Log.i("##", "CookieManager:" + CookieManager.getInstance());

        String cookies = null;
        try {
            cookies = CookieManager.getInstance().getCookie(baseUri);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Log.i("##", "COOKIES to send:" + cookies);
        if (cookies == null || cookies.isEmpty()) {
            return;
        }

        Log.i("##", "cookies to send :" + cookies);
        connection.setRequestProperty("Cookie", cookies);
    }

    /**
     * Runs after _execute; asking for the header fields makes the connection wait for the response
     * headers.
     */
    protected void _saveCookie() {
        if (!this.isConnected) {
            Log.e("##", "Cannot save cookies from connection while connection is not connected!");
            return;
        }
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        if (headerFields == null || headerFields.isEmpty()) {
            Log.i("w", "empty header fields to save COOKIES");
            return;
        }

        List<String> cookieList = headerFields.get("Set-Cookie");
        Log.i("##", "COOKIES from remote server(Set-Cookie):" + cookieList);
        if (cookieList == null || cookieList.isEmpty()) {
            return;
        }

        // 逐个保存：一次 setCookie 只记一个 cookie
        StringBuffer info = new StringBuffer();
        // Each cookie is stored under the base URI, the same key _sendCookie reads from.
        for (String one : cookieList) {
            info.append(";").append(one);
            CookieManager.getInstance().setCookie(
                    PropertiesHelper.getInstance(context).getBaseUri(), one);
        }

        Log.i("##", "COOKIE to save without first char :" + info);

        Log.i("##",
                "COOKIE save in base url:" + CookieManager.getInstance().getCookie(
                        PropertiesHelper.getInstance(context).getBaseUri()));
    }

    /**
     * Sends the request. When doOutput is set, the parameters go out as a fixed-length form body.
     * isConnected is set only after the body is written, so a failed write leaves the helper
     * unconnected and the exception is rethrown.
     */
    protected void _execute() throws IOException {
        String paramString = this._paramString();

        byte[] bytes = paramString.getBytes();
        boolean hasBody = this.connection.getDoOutput();
        if (hasBody) {
            // Fixed-length mode must be set before connect(). The byte count equals the string
            // length because URLEncoder output is ASCII.
            this.connection.setFixedLengthStreamingMode(bytes.length);
            this.connection.setRequestProperty("Content-Length", "" + bytes.length);
        }
        this.connection.connect();
        Log.i("##", url + " >> Connection connected success!");

        OutputStream out = null;
        try {
            if (hasBody) {
                out = this.connection.getOutputStream();
                out.write(bytes);
                out.flush();
                Log.i("##", "Connection get outputstream success!");
            }
            this.isConnected = true;
        } catch (Exception e) {
            Log.i("##", "Connection get outputstream failed!");
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins non-null parameters as key=value pairs with & between them, URL-encoding values as
     * UTF-8 but leaving keys unchanged. For example, {time=17} gives time=17, and a=1 with b="x y"
     * gives a=1&b=x+y in map order. Every pair gets a leading &, and substring(1) drops the first
     * one.
     */
    protected String _paramString() {
        StringBuffer _paramStr = new StringBuffer();
        for (Iterator<Map.Entry<String, Object>> it =
             this.params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> one = it.next();
            Object val = one.getValue();
            if (val == null) continue;
            try {
                _paramStr.append("&").append(one.getKey()).append("=").append(
                        URLEncoder.encode(val.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        return _paramStr.length() == 0 ? "" : _paramStr.substring(1);
    }

    protected void _response() throws IOException {
        if (!this.isConnected) {
            return;
        }
        InputStream in = null;
        StringBuffer response = new StringBuffer();
        error = new StringBuffer();

        boolean isOK;
        // Only 200 counts as success; any other code, including other 2xx codes, sends the body to
        // error instead of response.
        if (this.connection.getResponseCode() == 200) {
            isOK = true;
        } else {
            isOK = false;
        }

        Log.i("##", "response :" + this.connection.getResponseCode() + ":" + this.connection.getResponseMessage());

        try {
            StringBuffer into;
            if (isOK) {
                in = connection.getInputStream();
                into = response;
            } else {
                // The status prefix goes into response, not error, so the log below shows it while
                // whereError() gets only the error-stream body.
                response.append(this.connection.getResponseCode())
                        .append(":").append(this.connection.getResponseMessage())
                        .append(System.getProperty("line.separator"));
                in = connection.getErrorStream();
                into = error;
            }
            // 先收齐全部字节再解码，跨块的多字节字符不被截断；没有错误内容时错误流为null
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len = in == null ? -1 : in.read(bytes);
            while (len > 0) {
                all.write(bytes, 0, len);
                len = in.read(bytes);
            }
            into.append(all.toString("UTF-8"));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.connection.disconnect();
        }

        Log.i("##", "response from server:" + response);

        // 服务执行正常
        if (isOK) {
            try {
                // A parse failure leaves responseJson null and adds the JSONException message to
                // error.
                this.responseJson = new JSONObject(response.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                this.error.append(e.getMessage());
            }
        }
    }

    /**
     * Callbacks from file(): setDownloadProgress gets a 0 to 100 percentage before each
     * notifyProgress. notifyOver reports success after the copy loop, or failure on an
     * IOException.
     */
    public interface DownloadProgress {
        public void setDownloadProgress(int percent);

        public void notifyProgress();

        public void notifyOver(boolean isSuccess);
    }
}
