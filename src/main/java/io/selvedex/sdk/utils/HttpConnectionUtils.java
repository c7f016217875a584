/*
 * Opens HTTP and HTTPS connections and downloads images with them. createConnection sets short
 * timeouts, shortens them further when the URL equals the config URL built from the stored app
 * key, and for https URLs installs a TlsSocketFactory. That factory is built over the platform's
 * default X509 trust manager whenever one can be obtained. getBitmapFromURL calls createConnection
 * without a preference store, overrides the timeouts, and decodes the body only on HTTP 200. It
 * downloads once more when isNotWhiteImage reports an all-white image, and it logs failures and
 * returns null instead of throwing them.
 */
package io.selvedex.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.network.ApiRequest.HttpMethod;
import io.selvedex.sdk.net.TlsSocketFactory;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnectionUtils {

  /**
   * Builds the expected URL by filling configUrlFormat with the stored app key and requires an
   * exact string match; a null store always yields false.
   */
  public static boolean isConfigUrl(String urlStr, PreferenceStore preferenceStore) {
    if (null == preferenceStore) {
      return false;
    }

    String appKey = preferenceStore.getString(PreferenceKey.STRING_APPKEY, null);

    if (urlStr.equals(String.format(ApiEndpoints.configUrlFormat, appKey))) {
      return true;
    }

    return false;
  }

  /**
   * Both timeouts default to 3000 ms and drop to 2000 ms for the config URL. getBitmapFromURL
   * overrides both afterwards with its own timeout.
   */
  public static HttpURLConnection createConnection(String urlStr, HttpMethod method, PreferenceStore preferenceStore)
          throws IOException {

    URL url = new URL(urlStr);

    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

    connection.setReadTimeout(3000);
    connection.setConnectTimeout(3000);

    if (isConfigUrl(urlStr, preferenceStore)) {
      connection.setReadTimeout(2000);
      connection.setConnectTimeout(2000);
    }

    // Only an https URL opens an HttpsURLConnection, so the cast depends on this check. When
    // getSSLSocketFactory returns null, the connection keeps the platform's default socket
    // factory.
    if (urlStr.startsWith("https")) {
      HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
      SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
      if (null != sslSocketFactory) {
        httpsConnection.setSSLSocketFactory(sslSocketFactory);
      }
    }

    connection.setRequestMethod(method.value);
    connection.setInstanceFollowRedirects(true);

    return connection;
  }

  /**
   * Uses 3000 ms as both the connect and read timeout.
   */
  public static Bitmap getBitmapFromURL(String src, int retryCount) {
    return getBitmapFromURL(src, 3000, retryCount);
  }

  /**
   * Returns the platform's default trust managers only when there is exactly one and it is an
   * X509TrustManager. Each failure path logs and returns null.
   */
  public static TrustManager[] getPlatformTrustManager() {
    TrustManagerFactory trustManagerFactory = null;

    try {
      trustManagerFactory = TrustManagerFactory
          .getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init((KeyStore) null);
    } catch (NoSuchAlgorithmException e) {
      AbxLog.e(e, true);
    } catch (KeyStoreException e) {
      AbxLog.e(e, true);
    }
    // The factory is still null here only when getInstance threw.
    if (null == trustManagerFactory) {
      AbxLog.e("trustManagerFactory is null", true);
      return null;
    }
    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
      AbxLog.e("Unexpected default trust managers:" + Arrays.toString(trustManagers), true);
      return null;
    } else {
      return trustManagers;
    }
  }

  /**
   * Null from here, whether trust managers are unavailable or the TlsSocketFactory constructor
   * threw, makes createConnection leave the default factory in place.
   */
  public static SSLSocketFactory getSSLSocketFactory() {
    TrustManager[] trustManagers = getPlatformTrustManager();

    if (trustManagers == null) {
      return null;
    }

    TlsSocketFactory tlsSocketFactory = null;
    try {
      tlsSocketFactory = new TlsSocketFactory(trustManagers, new SecureRandom());
    } catch (KeyManagementException e) {
      AbxLog.e(e, true);
    } catch (NoSuchAlgorithmException e) {
      AbxLog.e(e, true);
    }
    return tlsSocketFactory;
  }

  /**
   * retryCount caps the white-image re-downloads. A call with 0 that decodes an all-white bitmap
   * recurses once with 1, and that call returns its own result even if it is also white.
   */
  public static Bitmap getBitmapFromURL(String src, int timeout, int retryCount) {
    if (CommonUtils.isNullOrEmpty(src)) {
      AbxLog.w("getBitmapFromURL is fail. imageUrl is null or empty", false);
      return null;
    }
    InputStream inputStream = null;
    Bitmap myBitmap = null;
    try {
      // A null store makes isConfigUrl false, so the 3000 ms defaults apply until the next two
      // lines replace them with the given timeout.
      HttpURLConnection connection = createConnection(src, HttpMethod.GET, null);
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setDoInput(true);
      connection.setUseCaches(false);
      connection.connect();

      // Any other status leaves myBitmap null, and isNotWhiteImage treats null as "not white", so no
      // retry follows.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        inputStream = connection.getInputStream();
        myBitmap = BitmapFactory.decodeStream(inputStream);
      }
      AbxLog.i(
              "getBitmapFromURL HttpURLConnection responseCode: " + connection.getResponseCode()
                      + " url: " + src, true);

      connection.disconnect();
      // download once more when every pixel of the image came back white
      if (!isNotWhiteImage(myBitmap) && retryCount < 1) {
        AbxLog.d("getBitmapFromURL isWhiteImage reDownload..", true);
        myBitmap = getBitmapFromURL(src, timeout, 1);
      }
    } catch (Exception e) {
      AbxLog.w("getBitmapFromURL is fail. url: " + src, e, false);
    } finally {
      // inputStream stays null unless the response was 200, so this closes the stream only when
      // one was opened.
      CommonUtils.close(inputStream);
    }

    return myBitmap;
  }

  // Returns false only when every pixel is pure white; a null bitmap or any other colour gives true.
  public static boolean isNotWhiteImage(Bitmap myBitmap) {
    if (null == myBitmap) {
      return true;
    }

    try {
      for (int i = 0; i < myBitmap.getWidth(); i++) {
        for (int j = 0; j < myBitmap.getHeight(); j++) {
          int pixel = myBitmap.getPixel(i, j);
          if (Color.red(pixel) != 255) {
            return true;
          }
          if (Color.blue(pixel) != 255) {
            return true;
          }
          if (Color.green(pixel) != 255) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      AbxLog.e(e, true);

      return true;
    }

    return false;
  }

}
