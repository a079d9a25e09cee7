/*
 * Opens URL connections that share the app's TLS trust rules when the address is HTTPS.
 * getHttpURLConnectionAuto checks the scheme with isHttps. For HTTPS it installs the socket
 * factory from createSSLSocketFactory and a hostname verifier that defers to the shared
 * OkHttpsUtils singleton, so these connections and OkHttp clients accept the same servers. It also
 * adds the current login token as the Authorization header. HTTP addresses get a connection with
 * no token and no TLS settings, and the connection is returned unconnected, so callers can still
 * set the method and headers.
 */
package com.selsatec.android;

import android.util.Log;

import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpsUtils {
    private static final String TAG = "HttpsUtils";

    /**
     * 创建HttpsURLConnection并处理好相关安全设置等.
     * <p>
     * <b>提示</b>：本方法会根据url自动判断是http还是https连接哦！
     *
     * @param targetUrl 目标url
     * @return {@link HttpsURLConnection} 或 {@link HttpURLConnection} 实例
     * @throws Exception
     * @see #createSSLSocketFactory()
     */
    public static HttpURLConnection getHttpURLConnectionAuto(String targetUrl) throws Exception {
        HttpURLConnection conn = null;

        if (isHttps(targetUrl)) {
            SSLSocketFactory sslSocketFactory = createSSLSocketFactory();
            conn = (HttpsURLConnection) new URL(targetUrl).openConnection();
            //验证证书里的主机名跟要请求的主机名是否一样
            ((HttpsURLConnection) conn).setHostnameVerifier(new NullHostNameVerifier());
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);// 设置将要使用的套接字工厂

            // 使用当前登录的token进行认证
            ((HttpsURLConnection) conn).setRequestProperty("Authorization", IMClientManager.getTokenSafe());


            Log.i(TAG, "【HTTPS】HttpsURLConnection 初始设置完成 (url= " + targetUrl + ")");
        } else {
            conn = (HttpURLConnection) new URL(targetUrl).openConnection();
        }

        return conn;
    }

    /**
     * 创建SSLSocketFactory并处理一些安全设置.
     *
     * @return SSLSocketFactory 实例
     * @throws Exception
     * @see #getHttpURLConnectionAuto(String)
     */
    public static SSLSocketFactory createSSLSocketFactory() throws Exception {
        SSLSocketFactory factory = OkHttpsUtils.getInstance(MyApplication.getInstance2()).getSslSocketFactory();
        // Falls back to the platform default factory when OkHttpsUtils could not build its own,
        // because initSslSocketFactory only logs the error and leaves the field null; HTTPS then
        // relies on system trust alone.
        return factory != null ? factory : HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * 校验服务器证书中标注的主机名（CN）是否与请求的主机名一致（只对HTTPS有用）.
     *
     * @see #getHttpURLConnectionAuto(String)
     */
    public static class NullHostNameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i(TAG, "【HTTPS】Verifying certificate for " + hostname);
            // Accepts the host when the platform verifier matches it or when the server's leaf
            // certificate equals the bundled one; both checks are made by the verifier in
            // OkHttpsUtils.
            return OkHttpsUtils.getInstance(MyApplication.getInstance2()).getHostnameVerifier().verify(hostname, session);
        }
    }

    public static boolean isHttps(String targetUrl) {
        return targetUrl != null && targetUrl.toLowerCase().startsWith("https:");
    }
}
