/*
 * Sends the device's Firebase registration token to the app server whenever that token is
 * refreshed. It reads the stored "username,password" line from userpass.txt and logs in for a
 * server token when none is held. It then posts the registration token as a form field, with the
 * server token in a header. A 401 reply causes one re-login and one retry. Any failure is only
 * logged, so the token is not resent until the next refresh.
 */
package org.ixtadex.locator;

import android.support.v4.util.Pair;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "ContentValues";

    private Pair<String, String> userpass;
    private String token;

    private HttpClient httpClient = new DefaultHttpClient();

    /**
     * Returns the cached pair once set. Otherwise it parses the file's first line, returning null
     * when the file is absent, does not split into exactly two parts, or cannot be read. Unlike
     * the activity, it never opens the login screen.
     */
    private Pair<String, String> getUserPass() {
        Pair<String, String> pair = null;
        try {
            if (this.userpass != null) {
                pair = this.userpass;
            } else {
                File appDir = getFilesDir();
                File userpassFile = new File(appDir, "userpass.txt");
                if (userpassFile.exists()) {
                    InputStream inputStream = new FileInputStream(userpassFile);
                    InputStreamReader inputreader = new InputStreamReader(inputStream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String s = buffreader.readLine();
                    buffreader.close();

                    String[] splitByComma = s.split(",");
                    if (splitByComma.length == 2) {
                        String username = splitByComma[0];
                        String password = splitByComma[1];

                        pair = new Pair<>(username, password);
                    }
                }
            }
        } catch (Exception excep) {
            System.out.println("EXCEPTION!!!: " + excep.getMessage());
        }

        return pair;
    }

    /**
     * Precondition: userpass is set; sendRegistrationToServer assigns it before any call.
     */
    private void refreshToken() throws Exception {
        HttpPost httpPost = new HttpPost("http://locator-server.example/login");
        List<NameValuePair> loginPostParameters = new ArrayList<NameValuePair>();
        loginPostParameters.add(new BasicNameValuePair("username", this.userpass.first));
        loginPostParameters.add(new BasicNameValuePair("password", this.userpass.second));

        httpPost.setEntity(new UrlEncodedFormEntity(loginPostParameters));

        HttpResponse httpResponse = httpClient.execute(httpPost);
        JSONObject tokenJSON = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
        this.token = tokenJSON.getString("token");
    }

    /**
     * The parameter is the registration token, sent as the "firebase-token" form field. The field
     * this.token is the server token, sent in the header.
     */
    private int doSendTokenToServer(String token) throws Exception {
        HttpPost httpPost = new HttpPost("http://locator-server.example/firebase_token");

        httpPost.addHeader("token", this.token);
        List<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("firebase-token", token));
        httpPost.setEntity(new UrlEncodedFormEntity(postParameters));

        HttpResponse response = httpClient.execute(httpPost);
        EntityUtils.consume(response.getEntity());

        return response.getStatusLine().getStatusCode();
    }

    /**
     * Does nothing when no stored credentials exist, so a refresh that comes before login is not
     * retried here.
     */
    public void sendRegistrationToServer(final String token)
    {
        try {
            Pair<String, String> userpass = getUserPass();
            if (userpass != null) {
                this.userpass = userpass;
                if (this.token == null) {
                    refreshToken();
                }

                int respCode = doSendTokenToServer(token);
                // One re-login and retry on 401; any other non-200 result, first or second, is
                // thrown and logged below.
                if (respCode == 401) {
                    refreshToken();
                    respCode = doSendTokenToServer(token);

                    if (respCode != 200) {
                        throw new IOException("Invalid Response code " + respCode);
                    }
                } else if (respCode != 200) {
                    throw new IOException("Invalid Response code " + respCode);
                }
            }
        }
        catch(Exception ex)
        {
            Log.d(TAG, "Unhandled exception when sending token to server", ex);
        }
    }


    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Send the Instance ID token to the app server.
        sendRegistrationToServer(refreshedToken);
    }
}
