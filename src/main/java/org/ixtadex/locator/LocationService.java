/*
 * Started service that posts the device's location to the locator server while it runs.
 * onStartCommand builds and connects one Play services client, and onConnected asks for updates
 * every 1000 ms. Each update starts a thread that sends latitude,longitude. Those threads share
 * the token field: it is filled by logging in with the credentials in userpass.txt when it is
 * empty, and it is cleared and refilled once when a send returns 401.
 */
package org.ixtadex.locator;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.nio.file.Files;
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

public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {

    GoogleApiClient mGoogleApiClient;
    String token;

    private HttpClient httpClient = new DefaultHttpClient();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command builds the client, so repeated starts don't register the
        // listener a second time.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
        return START_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override public void onConnectionSuspended(int i) {}

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private HttpResponse post(String path, List<NameValuePair> postParameters) throws Exception {
        // The path (login or location) is appended to the base URL, and the token header is sent
        // only after a login has set it.
        HttpPost httpPost = new HttpPost("http://locator-server.example/" + path);
        if (token != null) {
            httpPost.addHeader("token", token);
        }
        httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
        return httpClient.execute(httpPost);
    }

    private void refreshToken() throws Exception {
        File userpassFile = new File(getFilesDir(), "userpass.txt");
        // Takes only the first line and splits it on commas, which matches how LoginActivity
        // writes the file: "alice,secret" gives alice and secret. A missing file, or a line with
        // no comma, throws into the calling thread's catch.
        String[] userpass = Files.readAllLines(userpassFile.toPath()).get(0).split(",");

        List<NameValuePair> loginPostParameters = new ArrayList<NameValuePair>();
        loginPostParameters.add(new BasicNameValuePair("username", userpass[0]));
        loginPostParameters.add(new BasicNameValuePair("password", userpass[1]));

        HttpResponse httpResponse = post("login", loginPostParameters);
        // The body must be JSON holding a token string. If parsing throws, token stays null, so
        // the next send logs in again.
        token = new JSONObject(EntityUtils.toString(httpResponse.getEntity())).getString("token");
    }

    /**
     * Synchronized on the service, so update threads send one at a time through the shared client
     * and never run a login at the same time.
     */
    private synchronized int sendLocationHttp(Location l) throws Exception {
        if (token == null) {
            refreshToken();
        }

        List<NameValuePair> locationPostParameters = new ArrayList<NameValuePair>();
        locationPostParameters.add(new BasicNameValuePair("location",
                l.getLatitude() + "," + l.getLongitude()));

        HttpResponse response = post("location", locationPostParameters);
        // Consuming the body releases the connection for the shared client's next request.
        EntityUtils.consume(response.getEntity());
        return response.getStatusLine().getStatusCode();
    }

    @Override //Called when location changed.
    public void onLocationChanged(Location location) {
        new Thread(() -> {
            try {
                // A 401 means the token is stale. Clearing it makes the second send log in first;
                // that send's status is ignored, so a second rejection is dropped.
                if (sendLocationHttp(location) == 401) {
                    token = null;
                    sendLocationHttp(location);
                }
            }
            catch (Exception excep)
            {
                // A failure in login, parsing or sending is only printed, and that location is
                // lost.
                System.out.println("EXCEPTION!!!: " + excep.getMessage());
            }
        }).start();
    }
}
