/*
 * Sends BaseHTTPRequest objects asynchronously through one CtripHTTPClient and hands the parsed
 * results to an HttpCallback. sendRequest turns a null request, or any exception thrown while
 * preparing the call, into onFailed. doRequest builds the URL, sets the client's TLS options for
 * this request, then dispatches a GET or a POST. The okhttp callback decodes the body with the
 * request's encoding and parses the JSON into the response class. It reports an Ack of "Failure",
 * a parse error or an I/O error through onFailed, and delivers both outcomes on the main thread.
 * configClient changes settings on the shared client, so they stay in place for later requests
 * until changed again.
 */
package ctrip.business.http;

import android.os.Looper;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.business.base.utils.JsonUtils;
import ctrip.business.base.utils.ThreadUtils;
import ctrip.business.comm.CommLogUtil;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.StringUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SOA HTTP请求的辅助类
 */
public class SOAHTTPHelper {

	private static final String HTTPS_PREFIX = "https://";
	private static final String HTTP_PREFIX = "http://";
	private static final String URL_PRO_PREFIX = "m.api.example/restapi/soa2/";
    private static final String URL_PRO_PREFIX_HTTPS = "sec-m.api.example/restapi/soa2/";
	private static final String URL_UAT_PREFIX = "m.uat.testenv.example/restapi/soa2/";
	private static final String URL_FAT_PREFIX = "m.fat.testenv.example/restapi/soa2/";


	private static SOAHTTPHelper instance;

	/**
	 * 获取SOAHTTPHelper的实例，只有在主线程调用
	 *
	 * @return 返回一个实例
	 */
	public static SOAHTTPHelper getInstance() {
		// Created lazily on first call, with no locking.
		if (instance == null)
			instance = new SOAHTTPHelper();
		return instance;
	}
	/**
	 * Every check is handed to the platform's default X509 trust manager, which is looked up again
	 * on each call. getAcceptedIssuers returns an empty array when that lookup fails.
	 */
	X509TrustManager mTrustManager = new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			defaultTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			defaultTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return defaultTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}
	};

	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			// Initialising the factory with a null KeyStore makes it use the system default trust
			// store. The first X509TrustManager found is returned, and any security error is
			// wrapped in a CertificateException.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("no default X509TrustManager");
	}
	private CtripHTTPClient httpClient;

	private SOAHTTPHelper() {
		// All requests sent by this helper share this one client.
		httpClient = CtripHTTPClient.getNewClient();
	}

	public <T extends BaseHTTPRequest,V extends BaseHTTPResponse>
    void sendRequest(final T request, final Class<V> responseClass, final HttpCallback<V> callback) {
	    try {
            // A null request is passed on to onFailed as null, together with a
            // NullPointerException.
            if (request == null) {
                invokeFailedCallback(callback, request, new NullPointerException("request is null!"));
            } else {
                doRequest(request, responseClass, callback);
            }
        } catch (Exception e) {
	        // Exceptions from building the URL, setting up TLS or dispatching are reported to the
	        // callback rather than thrown to the caller.
	        invokeFailedCallback(callback, request, e);
        }
	}

	private <T extends BaseHTTPRequest,V extends BaseHTTPResponse>
    void doRequest(final T request, final Class<V> responseClass, final HttpCallback<V> callback)
            throws NoSuchAlgorithmException, KeyManagementException {
        CtripHTTPCallback ctripHTTPCallback = new CtripHTTPCallback() {
            @Override
            public void onFailure(Request okRequest, IOException e) {
                invokeFailedCallback(callback, request, e);
            }

            @Override
            public void onResponse(Response response) {
                // Without a callback the body is only closed, not read or parsed.
                if (callback != null) {
                    try {
                        V baseHTTPResponse = parseResponse(response);
                        // An Ack of "Failure" counts as a failure even when the HTTP exchange
                        // itself succeeded.
                        if (isAckFailed(baseHTTPResponse)) {
                            invokeFailedCallback(callback,request,
                                    new SOAACKException("soa http ACK is failed"));
                        } else {
                            invokeSuccessCallback(callback, baseHTTPResponse);
                        }
                    } catch (Exception e) {
                        invokeFailedCallback(callback, request, e);
                    }
                } else {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            private V parseResponse(Response response) throws IOException {
                // bytes() reads and consumes the whole body, which is then decoded with the
                // request's encoding (utf-8 by default) before JSON parsing.
                return JsonUtils.parse(new String(response.body().bytes(), request.getEncoding()), responseClass);
            }
        };

	    // Parameters are logged outside the production environment only.
	    if(!CommLogUtil.isProductEnv()) {
            LogUtil.d("Http Request Params : " + JsonUtils.toJson(request.getParams()));
        }
        String url = generateUrl(request);
        // This must run before dispatch, so that the shared client's SSL settings match this
        // request.
        configClient(request);
        switch(request.getMethod()) {
            case POST:
                // getParams reflects over the request's fields again here, so the map sent
                // reflects the fields' values at this point.
                httpClient.asyncPost(url,request.getParams(),ctripHTTPCallback,request.getTimeout());
                break;
            case GET:
                httpClient.asyncGet(url, request.getParams(),ctripHTTPCallback,request.getTimeout());
                break;
            case MULTIPART_POST:
                // Only an error is logged, and no request is sent.
                LogUtil.e("multipart post not supported yet!");
                break;
        }
    }

	private String generateUrl(BaseHTTPRequest request) {
        String totalUrl = request.getUrl();
        if (StringUtil.isEmpty(totalUrl)) {
            StringBuilder urlBuilder = new StringBuilder();
            boolean isHttps = request.isHttps();
            urlBuilder.append(isHttps ? HTTPS_PREFIX : HTTP_PREFIX);
            if (CommLogUtil.isProductEnv()) {
                urlBuilder.append(isHttps ? URL_PRO_PREFIX_HTTPS : URL_PRO_PREFIX);
            } else {
                urlBuilder.append(URL_UAT_PREFIX);
            }
            urlBuilder.append(request.getPath());
            totalUrl = urlBuilder.toString();
        }
        return totalUrl;
    }

	private void invokeFailedCallback(final HttpCallback httpCallback, final BaseHTTPRequest request, final Exception e) {
	    if (httpCallback != null) {
            // okhttp runs its callbacks on worker threads. Off the main looper the call is posted
            // through ThreadUtils.runOnUiThread, and on the main thread it runs at once.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        httpCallback.onFailed(request,e);
                    }
                });
            } else {
                httpCallback.onFailed(request, e);
            }
        }
    }

	/**
	 * Same threading rule as the failure path; a null callback is ignored.
	 */
	private void invokeSuccessCallback(final HttpCallback httpCallback, final Object response) {
        if (httpCallback != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        httpCallback.onSuccess(response);
                    }
                });
            } else {
                httpCallback.onSuccess(response);
            }
        }
    }

	private void configClient (BaseHTTPRequest baseHTTPRequest)
            throws KeyManagementException, NoSuchAlgorithmException {
        // Plain HTTP clears the custom socket factory. HTTPS in production keeps whatever SSL
        // settings the client already has.
        if (!baseHTTPRequest.isHttps()) {
            httpClient.getOkHttpClient().setSslSocketFactory(null);
        } else if (!CommLogUtil.isProductEnv()) {
            // 非生产环境下的https请求使用系统默认的证书和主机名校验
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // mTrustManager is the only trust manager and defers to the system default, so
            // certificate checks follow platform behaviour.
            sslContext.init(null, new TrustManager[]{mTrustManager}, null);
            httpClient.getOkHttpClient().setSslSocketFactory(sslContext.getSocketFactory());
            // The verifier defers to the HttpsURLConnection default and remains set on the shared
            // client after this request.
            httpClient.getOkHttpClient().setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        }
    }

    private boolean isAckFailed(BaseHTTPResponse baseHTTPResponse) {
        // A missing ResponseStatus counts as success; only an Ack equal to "Failure" fails.
        if (baseHTTPResponse.ResponseStatus != null) {
            return StringUtil.equals(baseHTTPResponse.ResponseStatus.Ack, "Failure");
        } else {
            return false;
        }
    }

	/**
	 * onFailed receives the original request, which may be null, and the cause: an IOException, a
	 * SOAACKException or an exception thrown while parsing or dispatching.
	 */
	public interface HttpCallback<T> {
		void onSuccess(T response);

		void onFailed(BaseHTTPRequest request,Exception e);
	}
}
