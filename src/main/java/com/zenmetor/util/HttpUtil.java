/*
 * Wraps the teacher portal's HTTP API in one process-wide instance that holds a cookie store, an
 * auth flag, the last image URL and the last remote version number. auth has to succeed first: it
 * fills the store, writes the cookies to file and sets isAuthed, and most other calls return at
 * once while that flag is false. Each call builds a new DefaultHttpClient from getHttpParams,
 * attaches the shared store through a BasicHttpContext, and shuts the client's connection manager
 * down in finally. Results come back as return values, as updates to the Profile and Parameter
 * singletons saved through DiskUtil, or as listener callbacks. Those callbacks run on the calling
 * thread before the method returns.
 */
package com.zenmetor.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    /**
     * Built lazily by getInstance. That is the only synchronized path to it, because
     * createInstance has no guard of its own.
     */
    private static HttpUtil instance = null;
    /**
     * Receives the cookies from a successful auth. Every later request attaches it through its
     * HttpContext so the session goes along. auth clears it before refilling, so cookies from an
     * earlier login are not mixed in.
     */
    private CookieStore store = new BasicCookieStore();
    /**
     * Taken from the Version field of the last successful auth answer. It stays 0.0 until then and
     * keeps its old value when that field is missing.
     */
    private float currentRemoteVersion = 0.0f;
    /**
     * Starts from the application's saved flag. Every auth resets it to false and sets it true
     * only on a 200 answer.
     */
    private boolean isAuthed = false;
    /**
     * URL that getImage is working on. It is reset to empty on every failure path, so the getter
     * only shows a URL that was fetched or skipped by the no_image prefix.
     */
    private String lastDownloadImageUrl = "";
    /**
     * Source of the numeric names for downloaded image files.
     */
    private final Random mRndGen = new Random();

    /**
     * If no application object is registered yet, the flag keeps its default of false.
     */
    private HttpUtil() {
        if (Parameter.getInstance().getMyApplication() != null) {
            isAuthed = Parameter.getInstance().getMyApplication()
                    .getAppIsAuth();
        }
    }

    private static void createInstance() {
        if (null == instance) {
            instance = new HttpUtil();
        }
    }

    /**
     * Synchronized so that two threads cannot both see null and build two instances.
     */
    public synchronized static HttpUtil getInstance() {
        if (null == instance) {
            createInstance();
        }
        return instance;
    }

    public float getCurrentRemoteVersion() {
        return currentRemoteVersion;
    }

    /**
     * Returns true only after a 200 answer has been fully parsed and saved to
     * DiskUtil.getProfileFilePath(). It returns false when not authed, on network errors, on any
     * other status, or on bad JSON.
     */
    public boolean getProfile() {
        if (!isAuthed)
            return false;

        HttpClient httpclient = new DefaultHttpClient(getHttpParams());
        try {
            HttpGet httpRequest = new HttpGet(
                    "http://www.teacher-portal.example/api/profile/guardian");
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, store);
            HttpResponse httpResponse = httpclient.execute(httpRequest,
                    localContext);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                String response = EntityUtils.toString(httpEntity);
                // Emptied only after the body has been read, so the new contacts and students
                // replace the old lists instead of adding to them.
                Profile.getInstance().clear();
                try {
                    JSONObject r = new JSONObject(response);
                    JSONObject rContent = r.getJSONObject("content");
                    Profile.getInstance().setSchool(
                            rContent.getString("school"));
                    Profile.getInstance().setName(rContent.getString("name"));

                    JSONArray contacts = rContent.getJSONArray("contacts");
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject contactLet = contacts.getJSONObject(i);
                        // Every field is copied through getString, which turns numbers and
                        // booleans into text, so the map holds only strings. The contact is then
                        // filed under its phone field, and a missing phone throws JSONException.
                        HashMap<String, String> con = new HashMap<String, String>();
                        Iterator<String> keys = contactLet.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            con.put(key, contactLet.getString(key));
                        }

                        Profile.getInstance().addContact(
                                contactLet.getString("phone"), con);
                    }

                    JSONArray studentsInfo = rContent
                            .getJSONArray("studentinfo");
                    for (int i = 0; i < studentsInfo.length(); i++) {
                        JSONObject studentInfo = studentsInfo.getJSONObject(i);
                        HashMap<String, String> stud = new HashMap<String, String>();
                        Iterator<String> keys = studentInfo.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            stud.put(key, studentInfo.getString(key));
                        }

                        Profile.getInstance().addStudentInfo(stud);
                    }

                    // Saving happens only after every part has parsed, so a partial profile is
                    // never written to disk.
                    Profile.getInstance().save(
                            DiskUtil.getProfileFilePath());
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // the cleared profile takes back what was last saved
                    Profile.getInstance().load(DiskUtil.getProfileFilePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * Returns the raw body of a 200 answer. It returns null when neither isAuthed nor
     * CommonFunction.checkCookieIsInFile allows the call, on network errors, and on any other
     * status.
     */
    public String getUnreadMessage(Context context, String user) {
        System.out.println("++++++++getUnreadMessage, isAuthed:" + isAuthed + " lastDownloadImageUrl:" + lastDownloadImageUrl);
        if (!isAuthed && !CommonFunction.checkCookieIsInFile(context, "")) {
            return null;
        }
        HttpClient httpclient = new DefaultHttpClient(getHttpParams());
        try {
            HttpGet httpRequest = new HttpGet(
                    "http://www.teacher-portal.example/api/getmessage/" + user);
            System.out.println("++++++++Get" + user + " message form:" + "http://www.teacher-portal.example/api/getmessage/");
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, store);
            HttpResponse httpResponse = httpclient.execute(httpRequest,
                    localContext);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                String response = EntityUtils.toString(httpEntity);
                System.out.println("++++++++Get message:" + response + "successfully.");
                return response;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Fetches the saved user's undelivered records and hands them to the listener as a
     * JSONArray; a failed request or an answer that is not an array calls onFailed.
     */
    public void getResponse(Context context, IHttpListener listener) {
        String response = getUnreadMessage(context, Parameter.getInstance().getUserName());
        if (response != null) {
            try {
                listener.onSuccess(new JSONArray(response));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // onFailed always gets null, so a listener cannot tell a network failure from an answer
        // that is not an array.
        listener.onFailed(null);
    }

    /**
     * Posts the text and class id as a UTF-8 form, for example homework "p.5" with class 12 sends
     * homework[content]=p.5 and homework[id]=12. Any 200 answer counts as success whatever its
     * body says; the body is only logged.
     */
    public boolean publishHomework(String homework, int classID) {
        if (!isAuthed) {
            return false;
        }
        HttpClient httpclient = new DefaultHttpClient(getHttpParams());
        HttpPost httpPost = new HttpPost(
                "http://www.teacher-portal.example/webtest/index.php?r=site/publish");
        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, store);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("homework[content]",
                    homework));
            nameValuePairs.add(new BasicNameValuePair("homework[id]", String
                    .valueOf(classID)));
            HttpEntity httpentity;
            httpentity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httpPost.setEntity(httpentity);
            HttpResponse httpResponse = httpclient.execute(httpPost,
                    localContext);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();

                if (entity != null) {
                    Log.i(getClass().getCanonicalName(),
                            EntityUtils.toString(entity));
                }

                return true;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * Gives a new parameter set to each client: redirects followed, browser-compatible cookie
     * parsing, and the user agent "Android:Teacher:1.1" built from the float 1.1f. No timeouts are
     * set here; only auth adds them.
     */
    private HttpParams getHttpParams() {
        HttpParams params = new BasicHttpParams();
        HttpClientParams.setRedirecting(params, true);
        HttpClientParams.setCookiePolicy(params,
                CookiePolicy.BROWSER_COMPATIBILITY);
        HttpProtocolParams.setUserAgent(params,
                "Android:Teacher:" + 1.1f);
        return params;
    }

    /**
     * data must be a HashMap<String,String> with a URL entry, and it is handed back unchanged to
     * the listener. On success the listener gets the saved file path and the method returns true.
     * On failure it gets onFailed and the method returns false.
     */
    public boolean getImage(Context context, Object data,
                            IImageDownloadListener l) {
        if (!isAuthed && !CommonFunction.checkCookieIsInFile(context, "")) {
            return false;
        }

        HttpClient httpclient = new DefaultHttpClient(getHttpParams());
        try {
            // If data is not a map, the cast fails into the ClassCastException catch and then the
            // common failure path below.
            lastDownloadImageUrl = ((HashMap<String, String>) data).get("URL");

            // indexOf == 0 tests for a prefix. A URL starting with no_image skips the download,
            // reports the marker "no_image" instead of a file path, and leaves
            // lastDownloadImageUrl set.
            if (lastDownloadImageUrl.indexOf("no_image") == 0) {
                if (l != null)
                    l.onSuccess(data, "no_image");

                return true;
            }

            HttpGet httpRequest = new HttpGet(lastDownloadImageUrl);
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, store);
            HttpResponse httpResponse = httpclient.execute(httpRequest,
                    localContext);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                try {
                    String imgPath = DiskUtil
                            .getCurrentImageFolderPath();
                    // The name falls between 0 and 9999999. For example, nextInt -12345678 %
                    // 10000000 gives -2345678, and abs turns that into 2345678.jpg in the current
                    // image folder.
                    String imgFileName = (Math.abs(mRndGen.nextInt() % 10000000)) + ".jpg";
                    String imageUrl = imgPath + imgFileName;
                    // Copied in 8 KB chunks until read returns -1. Any exception in here calls
                    // onFailed once and returns before the fallback below, and finally closes the
                    // network stream.
                    FileOutputStream fos = new FileOutputStream(imageUrl);
                    byte buf[] = new byte[8192];
                    int count;
                    while ((count = is.read(buf)) != -1) {
                        fos.write(buf, 0, count);
                    }
                    fos.close();
                    if (l != null)
                        l.onSuccess(data, imageUrl);

                    return true;
                } catch (Exception e) {
                    if (l != null)
                        l.onFailed(data);

                    lastDownloadImageUrl = "";
                    e.printStackTrace();
                    return false;
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // Reached for non-200 answers and for caught IO or cast errors, so the listener is told
        // once about each failure.
        if (l != null)
            l.onFailed(data);

        lastDownloadImageUrl = "";
        return false;
    }

    /**
     * Same download-to-random-file steps as getImage, but for a homework id. There is no
     * cookie-file fallback, the listener data is always null, and lastDownloadImageUrl is left
     * untouched.
     */
    public boolean getHomeworkImage(Context context, int homeworkID,
                                    IImageDownloadListener l) {
        if (!isAuthed) {
            return false;
        }

        HttpClient httpclient = new DefaultHttpClient(getHttpParams());
        try {
            HttpGet httpRequest = new HttpGet(
                    "http://www.teacher-portal.example/api/gethomeworkimage/"
                            + homeworkID);
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, store);
            HttpResponse httpResponse = httpclient.execute(httpRequest,
                    localContext);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                try {
                    String imgPath = DiskUtil
                            .getCurrentImageFolderPath();
                    String imgFileName = (Math.abs(mRndGen.nextInt() % 10000000)) + ".jpg";
                    String imageUrl = imgPath + imgFileName;
                    FileOutputStream fos = new FileOutputStream(imageUrl);
                    byte buf[] = new byte[8192];
                    int count;
                    while ((count = is.read(buf)) != -1) {
                        fos.write(buf, 0, count);
                    }
                    fos.close();
                    if (l != null)
                        l.onSuccess(null, imageUrl);

                    return true;
                } catch (Exception e) {
                    if (l != null)
                        l.onFailed(null);

                    e.printStackTrace();
                    return false;
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        if (l != null)
            l.onFailed(null);

        return false;
    }

    /**
     * Both passwords are URI-encoded so that a slash or space in them cannot break the path. Any
     * 200 answer counts as success with the message "ok" and the body is not read. When not authed
     * it returns false without calling the listener.
     */
    public boolean changePassword(Context context, String oldPassword,
                                  String newPassword, ChangePasswordListener listener) {
        if (!isAuthed) {
            return false;
        }

        HttpClient httpclient = new DefaultHttpClient(getHttpParams());
        try {
            HttpGet httpRequest = new HttpGet(
                    "http://www.teacher-portal.example/api/changepassword/"
                            + Uri.encode(oldPassword) + "/" + Uri.encode(newPassword));
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, store);
            HttpResponse httpResponse = httpclient.execute(httpRequest,
                    localContext);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                if (listener != null)
                    listener.onSuccess(null, "ok");

                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        if (listener != null)
            listener.onFailed(null);

        return false;
    }

    public String getLastDownloadImageUrl() {
        return lastDownloadImageUrl;
    }

    /**
     * imageUrl is either a local file path or the no_image marker. data is what the caller passed
     * in, or null when the call comes from getHomeworkImage.
     */
    public interface IImageDownloadListener {
        abstract void onSuccess(Object data, String imageUrl);

        abstract void onFailed(Object data);
    }

    /**
     * Used by getResponse: onSuccess gets a JSONArray and onFailed gets null.
     */
    public interface IHttpListener {
        abstract void onSuccess(Object data);

        abstract void onFailed(Object data);
    }

    /**
     * Used by changePassword, whose success message is "ok" and whose onFailed gets null.
     */
    public interface ChangePasswordListener {
        abstract void onSuccess(Object data, String dialogMessage);

        abstract void onFailed(Object data);
    }

    public boolean isAuthed() {
        return isAuthed;
    }

    /**
     * Returns true only for a 200 answer that has a body. isAuthed becomes true on any 200, even
     * one without a body, and that flag, not the return value, is what gets pushed to the
     * application. Null arguments return false before any state changes.
     */
    public boolean auth(Context context, String userName, String password) {
        if (null == context || null == userName || null == password) {
            return false;
        }
        HttpClient httpclient = new DefaultHttpClient(getHttpParams());
        boolean isauth = false;
        // Reset before the request so that a failed or broken login leaves the instance
        // unauthenticated.
        isAuthed = isauth;
        System.out.println("++++++++Main http auth, isAuthed:" + isAuthed);
        try {
            HttpGet httpRequest = new HttpGet(
                    "http://www.teacher-portal.example/api/gauth/" + Uri.encode(userName)
                            + "/" + Uri.encode(password) + "/android/" + 1);
            // These timeouts, 30 s to connect and 15 s for socket reads, apply only to this login
            // client.
            HttpParams params = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            HttpClientParams.setRedirecting(params, true);
            HttpClientParams.setAuthenticating(params, false);
            // Sent without the shared context, so the cookies gather in the client's own store.
            // That store is then handed to CommonFunction and copied cookie by cookie into store
            // and into the cookie file.
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Cleared first so that only the new login's cookies remain.
                store.clear();
                CommonFunction
                        .setCookieStore(((DefaultHttpClient) httpclient)
                                .getCookieStore());
                List<Cookie> cookies = ((DefaultHttpClient) httpclient)
                        .getCookieStore().getCookies();
                for (Cookie c : cookies) {
                    store.addCookie(c);
                    CommonFunction.addCookieToFile(context, c.toString());
                }
                isAuthed = true;
                Log.i(getClass().getCanonicalName(), "User authority success");
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    String response = EntityUtils.toString(httpEntity);

                    try {
                        JSONObject r = new JSONObject(response);
                        JSONArray versionInfoObj = r
                                .getJSONArray("versionInfo");
                        String versionInfo = "";
                        // Numbers each change-log entry, for example ["Fix A","Fix B"] becomes
                        // "1.Fix A;\r\n2.Fix B;\r\n".
                        for (int i = 0; i < versionInfoObj.length(); ++i) {
                            versionInfo += ((i + 1) + "."
                                    + versionInfoObj.getString(i));
                            versionInfo += ";\r\n";
                        }

                        // Version is read twice: as a double here and later parsed from its string
                        // for Parameter. If the mqtt or im array is missing, the exception comes
                        // after this assignment, so Parameter is neither updated nor saved.
                        currentRemoteVersion = (float) r.getDouble("Version");

                        JSONArray mqtt_hostsStringArray = r
                                .getJSONArray("mqtt");
                        JSONArray im_hostsStringArray = r.getJSONArray("im");
                        float version = Float.parseFloat(r
                                .getString("Version"));
                        ArrayList<String> mqtt_hosts = new ArrayList<String>();
                        ArrayList<String> im_hosts = new ArrayList<String>();
                        for (int i = 0; i < mqtt_hostsStringArray.length(); ++i) {
                            mqtt_hosts.add(mqtt_hostsStringArray.getString(i));
                        }

                        for (int i = 0; i < im_hostsStringArray.length(); ++i) {
                            im_hosts.add(im_hostsStringArray.getString(i));
                        }

                        Parameter.getInstance().setMqttHosts(mqtt_hosts);
                        Parameter.getInstance().setImHosts(im_hosts);
                        Parameter.getInstance().setVersion(version);
                        Parameter.getInstance()
                                .setVersionChangeLog(versionInfo);
                        Parameter.getInstance().save(
                                DiskUtil.getParameterFilePath());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Set even when the JSON block failed, so a 200 answer with an unreadable body
                    // still counts as a successful login.
                    isauth = true;
                }
            } else {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    String response = EntityUtils.toString(httpEntity);
                    Log.e(getClass().getCanonicalName(),
                            "Server error:" + response);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // Stores the flag on the application so that a new instance built in a later process
        // starts with it.
        if (Parameter.getInstance().getMyApplication() != null) {
            Parameter.getInstance().getMyApplication().setAppIsAuth(isAuthed);
        }

        return isauth;
    }
}
