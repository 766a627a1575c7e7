/*
 * Asks the server for one named file with a form-encoded POST and stores the reply. It reports the
 * outcome to a Handler as a Message whose what is RESULT_OK, RESULT_HTTP_NOT_FOUND or
 * RESULT_ERROR. init must supply the application, handler and file name before run executes. The
 * request carries app id, uuid, versions, language and the file name, plus a nonce and a TOTP code
 * when available, and a "nonces" cookie in the reply is stored back on the application. A reply
 * naming a file in Content-Disposition is saved, and zip replies are extracted into the file
 * folder.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.FileSizeUtil;
import com.synoza.util.OperationFileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class LazyLoadTask implements Runnable {

    private final String LOG_TAG = getClass().getName();

    /**
     * These values are sent as Message.what to the handler given to init.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_HTTP_NOT_FOUND = 98;
    public static final int RESULT_ERROR = 99;

    private AppdialogApplication appdialogApplication;
    private Handler mHandler;
    private String file;


    /**
     * Must be called before run. file is the name sent to the server.
     */
    public void init(AppdialogApplication appdialogApplication, Handler mHandler, String file) {
        this.appdialogApplication = appdialogApplication;
        this.mHandler = mHandler;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            if (appdialogApplication == null) {
                Log.w(LOG_TAG, "LazyLoad with empty appdialogApplication");
            }

            String serverUrl;
            // Without an application, a fixed fallback request URL is used.
            if (appdialogApplication != null) {
                serverUrl = appdialogApplication.getServerRequestUrl();
            } else {
                serverUrl = "https://sync-dev.example/app/app.php";
            }


            URL url = new URL(serverUrl);

            HttpURLConnection conn;
            if (serverUrl != null && serverUrl.substring(0, 8).equals("https://")) {
                conn = (HttpsURLConnection)url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply is handled as the final response.
            conn.setInstanceFollowRedirects(false);

            // The parameters are form-encoded into the POST body, not the URL.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("action", "file");

            builder.appendQueryParameter("app", appdialogApplication.getServerXMLInfo().getAppId());
            builder.appendQueryParameter("uuid", appdialogApplication.getServerXMLInfo().getUuid());

            builder.appendQueryParameter("app_version", "8.7");
            builder.appendQueryParameter("os_version", Config.VALUE_OS_VERSION);
            builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());

            builder.appendQueryParameter("name", file);

            String nonce = appdialogApplication.useNonce();
            // The nonce is sent only when it is non-empty. An OTP code is added only when the
            // server info holds an OTP key.
            if (nonce != null && !nonce.equals("")) {
                builder.appendQueryParameter("nonce", nonce);
            }

            if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getOtpKey() != null) {
                builder.appendQueryParameter("otp", "" + appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey()));
            }

            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            // A 404 is reported as RESULT_HTTP_NOT_FOUND before any other header is read.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                conn.disconnect();
                Log.d(LOG_TAG, "got 404 from http");
                Message msg = new Message();
                msg.what = RESULT_HTTP_NOT_FOUND;
                mHandler.sendMessage(msg);
                return;
            }

            conn.getHeaderField("Content-Type");
            String downloadFileName = null;

            String disposition = conn.getHeaderField("Content-Disposition");
            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                if (index > 0) {
                    downloadFileName = disposition.substring(index + 9);
                }
            }

            // Each cookie beginning "nonces=" (7 characters) is cut at the first ';' and
            // URL-decoded. For example, "nonces=a%2Cb; Path=/" stores "a,b".
            if (appdialogApplication != null && conn.getHeaderFields().containsKey("Set-Cookie")) {
                for (final String cookieString : conn.getHeaderFields().get("Set-Cookie")) {
                    if (cookieString.indexOf("nonces=") == 0) {
                        String cookieVal = cookieString.substring(7);

                        if (cookieVal.contains(";")) {
                            cookieVal = cookieVal.substring(0, cookieVal.indexOf(";"));
                        }

                        cookieVal = URLDecoder.decode(cookieVal, "UTF-8");

                        appdialogApplication.setNonces(cookieVal);
                    }
                }
            }

            // Without a file name, nothing is saved, but RESULT_OK is still sent.
            if (downloadFileName != null) {

                int lengthOfFile = conn.getContentLength();

                File saveFile;
                // Any name containing ".zip" after its first character goes to the cache folder
                // for extraction. Other names are saved directly in the file folder.
                if (downloadFileName.indexOf(".zip") > 0) {
                    saveFile = resolveInsideFolder(appdialogApplication.getOperationFileHelper().getCacheFolder(), downloadFileName);
                } else {
                    saveFile = resolveInsideFolder(appdialogApplication.getOperationFileHelper().getFileFolder(), downloadFileName);
                }

                InputStream input = new BufferedInputStream(conn.getInputStream(), 10240);

                if (!saveFile.exists()) {
                    saveFile.createNewFile();
                }

                FileOutputStream output = new FileOutputStream(saveFile, false);
                int len;
                byte[] buf = new byte[1024 * 4];
                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len); // write bytes in the buffer
                }

                conn.disconnect();
                input.close();
                output.close();

                Log.d(LOG_TAG, "downloading finish");

                // The space check runs after the file is written, against the saved length.
                if (saveFile.length() > FileSizeUtil.getAvailableExternalMemorySize()) {
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    mHandler.sendMessage(msg);

                    return;
                }

                // getContentLength returns -1 when the length is unknown, which skips this
                // comparison.
                if (lengthOfFile > 0 && saveFile.length() != lengthOfFile) {
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    mHandler.sendMessage(msg);

                    return;
                }

                if (downloadFileName.indexOf(".zip") > 0) {
                    // The zip is extracted into the file folder and then removed from the cache.
                    OperationFileHelper.unzip(saveFile, appdialogApplication.getOperationFileHelper().getFileFolder());
                    saveFile.delete();
                }
            }


            Message msg = new Message();
            msg.what = RESULT_OK;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            Message msg = new Message();
            msg.what = RESULT_ERROR;

            Log.w(LOG_TAG, "got error in callserver: " + e.getLocalizedMessage());

            mHandler.sendMessage(msg);

            // The stack trace is forwarded to the crash handler when the application has one. The
            // error message has already been sent.
            if (appdialogApplication != null && appdialogApplication.crashHandler != null) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                appdialogApplication.crashHandler.sendError("XML error " + exceptionAsString);
            }
        }
    }

    /**
     * Resolves name under folder and requires its canonical path to lie strictly inside it.
     * "../x", or a name resolving to the folder itself, throws IOException, which run reports as
     * RESULT_ERROR.
     */
    private static File resolveInsideFolder(File folder, String name) throws IOException {
        File target = new File(folder, name);
        String folderPath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(folderPath + File.separator)) {
            throw new IOException("File name is outside of the target folder: " + name);
        }
        return target;
    }

}
