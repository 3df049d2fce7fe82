/*
 * Downloads the body at the URL given as the task's first argument into an in-memory byte buffer
 * on the AsyncTask background thread. When the class loads, the static block puts Conscrypt first
 * in the security provider list if the library is present. doInBackground installs a process-wide
 * default HTTPS socket factory built on a TLSv1 context, opens a Firebase-instrumented connection
 * with five-second timeouts, then copies the body in 1 KB chunks. The buffer, or null after any
 * exception, goes to onPostExecute, which only logs the URL. useDefaultSSLCertificateChecking
 * replaces that process-wide default with a factory from a plain TLS context.
 */
package com.galtatra.ui.subscription;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.galtatra.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.conscrypt.Conscrypt;

public class DownloadFile extends AsyncTask<String, String, ByteArrayOutputStream> {

    private static final String TAG = "DownloadFile";

    private static final long CONNECTION_TIMEOUT_IN_SEC = 5;

    static {
        try {
            // If the Conscrypt classes are absent, NoClassDefFoundError is caught and logged and
            // the platform providers stay in their order.
            Conscrypt.checkAvailability();
            java.security.Security.insertProviderAt(Conscrypt.newProvider(), 1);
        } catch (NoClassDefFoundError e) {
            Logger.log(TAG, "Conscrypt not found");
        }
    }

    /**
     * Kept for the log in onPostExecute; stays null if the URL string fails to parse.
     */
    private URL url = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ByteArrayOutputStream doInBackground(String... f_url) {
        int count;
        BufferedInputStream input = null;
        ByteArrayOutputStream output = null;
        HttpsURLConnection connection = null;
        try {
            url = new URL(f_url[0]);
            Logger.log(TAG, "Start download from: " + url.toString());

            SSLContext sslcontext = SSLContext.getInstance("TLSv1");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sslcontext.init(null, null, null);

            SSLEngine engine = sslcontext.createSSLEngine();
            String[] tls = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
            engine.setEnabledProtocols(tls);
            NoSSLv3SocketFactory noSSLv3SocketFactory = new NoSSLv3SocketFactory(sslcontext.getSocketFactory());
            // Sets the default for every HttpsURLConnection created afterwards in the process, not
            // only this download.
            HttpsURLConnection.setDefaultSSLSocketFactory(noSSLv3SocketFactory);

            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // Five seconds becomes 5000 ms for both the connect and the read timeout.
            int timeout = (int) TimeUnit.SECONDS.toMillis(CONNECTION_TIMEOUT_IN_SEC);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.connect();

            int lenghtOfFile = connection.getContentLength();

            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url), 8192);

            output = new ByteArrayOutputStream();

            byte data[] = new byte[1024];

            long total = 0;

            // read returns -1 at end of stream; the last chunk can be shorter than 1024 bytes, so
            // only count bytes are written.
            while ((count = input.read(data)) != -1) {
                total += count;
                // Logs the percentage of the reported length read so far: after 512 of 2048 bytes
                // it logs 25.
                Logger.log(TAG, "Progress: " + (int)((total * 100)/lenghtOfFile));

                // writing data to buffer
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // Closing a ByteArrayOutputStream has no effect, so the buffer stays readable after
            // this and after the second close in finally.
            output.close();
            input.close();
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Error: ", e.getMessage());
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Error while closing input stream: ",e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Error while closing output stream: ", e);
                }
            }
        }
        return output;
    }

    /**
     * Logs the download progress
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        Logger.log(TAG, "Progress: " + Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(ByteArrayOutputStream bs) {
        Logger.log(TAG, "Download done: " + ((this.url != null) ? this.url.toString() : "url is null"));
    }

    /**
     * Any exception is printed and leaves the previous default socket factory in place.
     */
    public static void useDefaultSSLCertificateChecking() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            // No trust managers of its own: the platform's trust managers check the server
            // certificates.
            sc.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

}
