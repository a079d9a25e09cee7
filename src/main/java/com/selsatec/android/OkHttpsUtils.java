/*
 * Builds one process-wide TLS setup that trusts a server if its leaf certificate is the one
 * bundled in the app assets or if the platform's default trust store accepts it. The lazily
 * created singleton loads that certificate and wraps it with the default X509 trust manager in
 * MyTrustManager. It then initializes a TLS SSLContext, and getters hand out that context's socket
 * factory, the trust manager and a matching hostname verifier. HttpsUtils and
 * getOkHttpsClient4Glide both read from this singleton, so they apply the same rules. A setup
 * failure is only logged, and the factory getter then returns null.
 */
package com.selsatec.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * 为OkHttp库提供SSL相关设置.
 */
public class OkHttpsUtils {
    private static final String TAG = "OkHttpsUtils";

    /** 证书对应的域名*/
    private static final String HOST_NAME = "xxxxxx.com";

    /** SSL证书的文件名*/
    private static String CERTIFICATE_NAME = "xxxx.crt";

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile OkHttpsUtils instance;
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Standard hostname matching is tried first. If the name does not match, the host is
            // still accepted when the server's leaf certificate is exactly the bundled one, so
            // that certificate passes under any hostname.
            if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                return true;
            }
            // trustManager is null when initSslSocketFactory failed before assigning it, and then
            // only the default check can pass.
            return trustManager != null && trustManager.isPinned(session);
        }
    };
    private SSLSocketFactory sslSocketFactory;
    private SSLContext sslContext;
    private MyTrustManager trustManager;

    /**
     * The argument is used only by the call that creates the instance; later calls return the
     * existing one whatever is passed.
     */
    public static OkHttpsUtils getInstance(Application app) {
        if (instance == null) {
            synchronized (OkHttpsUtils.class) {
                if (instance == null) {
                    instance = new OkHttpsUtils(app);
                }
            }
        }
        return instance;
    }

    private OkHttpsUtils(Application context) {
        initSslSocketFactory(context);
    }

    private void initSslSocketFactory(Application context) {
        try {
            sslContext = SSLContext.getInstance("TLS");
            trustManager = new MyTrustManager(context);

            // Null key managers mean no client certificate is offered; the single trust manager
            // decides on server chains.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Fields assigned before the failure keep their values and the rest stay null.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public MyTrustManager getTrustManager() {
        return trustManager;
    }

    public static final class MyTrustManager implements X509TrustManager {
        private X509Certificate cert;
        private final X509TrustManager defaultTrustManager;

        MyTrustManager(Application context) {
            // readCert returns null when the asset is missing or cannot be parsed, and then only
            // the default trust store is consulted.
            cert = readCert(context, CERTIFICATE_NAME);
            defaultTrustManager = findDefaultTrustManager();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // An empty chain is rejected before the pin test, so chain[0] below always exists.
            if (chain == null || chain.length == 0) {
                throw new CertificateException("Empty certificate chain");
            }
            // Only the leaf certificate is compared, by equals on its encoded form. A match
            // accepts the chain without the default chain validation.
            if (cert != null && cert.equals(chain[0])) {
                return;
            }
            if (defaultTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager != null ? defaultTrustManager.getAcceptedIssuers() : new X509Certificate[0];
        }

        private boolean isPinned(SSLSession session) {
            if (cert == null || session == null) {
                return false;
            }
            try {
                // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
                // authenticated, and that case counts as not pinned.
                Certificate[] peer = session.getPeerCertificates();
                return peer != null && peer.length > 0 && cert.equals(peer[0]);
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        }

        private static X509TrustManager findDefaultTrustManager() {
            try {
                // Initializing with a null KeyStore loads the platform's default CA set, and the
                // first X509TrustManager it offers is used.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }

        private X509Certificate readCert(Context context, String fileName) {
            InputStream is = null;
            X509Certificate certificate = null;
            try {
                is = context.getAssets().open(fileName);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }

            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                certificate = (X509Certificate) factory.generateCertificate(is);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable exception) {
                        Log.w(TAG, exception);
                    }
                }
            }

            return certificate;
        }
    }


    /**
     * 获得一个用于Glide图片加载库使用的OkHttpClient实例.
     */
    public static OkHttpClient getOkHttpsClient4Glide() {
        // 15 s to connect, 20 s for each read and write.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);

        OkHttpsUtils httpsUtils = OkHttpsUtils.getInstance(MyApplication.getInstance2());
        builder.hostnameVerifier(httpsUtils.getHostnameVerifier());
        // Passes the same trust manager the SSLContext was initialized with, so OkHttp checks
        // certificates by the same pin-or-default rules.
        builder.sslSocketFactory(httpsUtils.getSslSocketFactory(), httpsUtils.getTrustManager());

        return builder.build();
    }
}
