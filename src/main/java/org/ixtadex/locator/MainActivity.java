/*
 * Shows other users' last reported positions on a map and lets the user send an SOS with their own
 * location. onCreate reads stored credentials from userpass.txt, or sends the user to
 * LoginActivity. Once the map is ready, location permission is checked, a location client is
 * connected, and LocationService is started. Each location update, and each tap of the refresh
 * button, fetches positions on a worker thread into the locations map and then redraws markers on
 * the UI thread. HTTP calls share one client and a token obtained by posting the stored
 * credentials. A 401 reply triggers one token refresh and a single retry.
 */
package org.ixtadex.locator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.maps.android.ui.IconGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener,
        LocationListener {

    /**
     * Assigned in onMapReady; updateMarkers dereferences it, so redraws are only scheduled from
     * callbacks that run after the map is ready.
     */
    GoogleMap googleMap;
    SupportMapFragment mapFragment;

    /**
     * Built at most once: onMapReady and onRequestPermissionsResult both build it only while it is
     * still null.
     */
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    Location mLastLocation;
    Marker mCurrLocationMarker;

    /**
     * Shared by refreshToken, triggerSOSHttp and updateLocations, which run on worker threads;
     * triggerSOS and updateLocations synchronize on this activity, so those two never use it at
     * the same time.
     */
    private HttpClient httpClient = new DefaultHttpClient();

    /**
     * Maps username to (formatted report time, (latitude text, longitude text)). It is concurrent
     * because worker threads write it in updateLocations while the UI thread iterates it in
     * updateMarkers. Entries are only added or replaced, so a user missing from a later server
     * reply keeps the previous position.
     */
    Map<String, Pair<String, Pair<String, String>>> locations = new ConcurrentHashMap<>();

    //Request code can be any number
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * (username, password) from userpass.txt. It is null when getUserPassOrTriggerLogin sent the
     * user to login; refreshToken reads both parts without a null check.
     */
    Pair<String, String> userpass;
    /**
     * Null until the first refreshToken call; it is then sent as the "token" header on SOS
     * requests.
     */
    String token;

    /**
     * Hue chosen for a username the first time updateMarkers sees it; later redraws reuse the
     * stored value instead of picking again. Only touched on the UI thread.
     */
    Map<String, Float> colours = new HashMap<>();

    /**
     * Returns true only when the permission is already held. Otherwise it shows the system request
     * and returns false; the answer arrives later in onRequestPermissionsResult with request code
     * 99.
     */
    public boolean checkLocationPermission(){
        boolean permissionGiven = false;
        //Request the permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION );
        } else {
            permissionGiven = true;
        }

        return permissionGiven;
    }

    /**
     * connect() is asynchronous; the result comes back through onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    //Called when gets connected to google maps api
    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = new LocationRequest();
        // One update about every 1000 ms. Each one reaches onLocationChanged, which starts a
        // server fetch and a redraw, so this interval also paces the network polling.
        mLocationRequest.setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        // Started only after the location client connects, that is, after permission was granted.
        Intent service = new Intent(this, LocationService.class);
        startService(service);
    }

    @Override public void onConnectionSuspended(int i) {}

    @Override //Called when unable to connect to google maps api
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Toast.makeText(this, "Unable to connect to google maps! " +
                        connectionResult.toString(),
                Toast.LENGTH_LONG).show();
        // The screen cannot work without the location client, so it closes.
        this.finish();
    }

    private void deleteUserPass()
    {
        // Removing this file makes the next getUserPassOrTriggerLogin call route to LoginActivity.
        File userpassFile = new File(getFilesDir(), "userpass.txt");
        if(userpassFile.exists())
        {
            userpassFile.delete();
        }
    }
    /**
     * Clears the credentials, opens LoginActivity, and finishes this activity so Back does not
     * return to the map.
     */
    private void triggerLogin()
    {
        deleteUserPass();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns the status code instead of throwing on non-200, so triggerSOS can decide whether to
     * refresh the token and retry. The position is sent as one form field, e.g. latitude 12.9 and
     * longitude 77.6 become location=12.9,77.6.
     */
    private int triggerSOSHttp(Location l) throws Exception {

        if(token == null)
        {
            // Only the first request logs in; later calls reuse the token until a 401 forces a
            // refresh.
            refreshToken();
        }

        HttpPost httpPost = new HttpPost("http://locator-server.example/sos");
        httpPost.addHeader("token", token);

        List<NameValuePair> sosPostParameters =
                new ArrayList<NameValuePair>();
        sosPostParameters.add(new BasicNameValuePair("location",
                l.getLatitude() + "," + l.getLongitude()));
        httpPost.setEntity(new UrlEncodedFormEntity(sosPostParameters));

        HttpResponse response = httpClient.execute(httpPost);
        // Releases the response so the shared client can carry the next request.
        EntityUtils.consume(response.getEntity());

        return response.getStatusLine().getStatusCode();
    }

    /**
     * Runs on a worker thread started by the SOS button. Every failure, including missing
     * permission, lands in the catch block and is shown as a toast posted to the UI thread.
     */
    private synchronized void triggerSOS()
    {
        try
        {
            if(ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                throw new IOException("No permission!");
            }
            else
            {
                // This can be null before any fix has been recorded; that case only shows a hint
                // toast.
                Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if(l != null) {

                    int respCode = triggerSOSHttp(l);
                    // A 401 gets exactly one refresh and retry. For example, 401 then 200 shows
                    // success, while 401 then 401 throws "Non-200 response 401!".
                    if (respCode == 401) {
                        refreshToken();
                        respCode = triggerSOSHttp(l);

                        if (respCode != 200) {
                            throw new IOException("Non-200 response " + respCode + "!");
                        } else {
                            runOnUiThread(() -> Toast.makeText(this, "Successfully sent SOS! ", Toast.LENGTH_SHORT).show());
                        }
                    } else if (respCode == 200) {
                        runOnUiThread(() -> Toast.makeText(this, "Successfully sent SOS! ", Toast.LENGTH_SHORT).show());
                    } else {
                        throw new IOException("Non-200 response " + respCode + "!");
                    }
                }
                else
                {
                    runOnUiThread(() -> Toast.makeText(this, "Please click the INFO button first! ", Toast.LENGTH_LONG).show());
                }
            }

        }
        catch (Exception excep)
        {
            System.out.println("EXCEPTION!!!: " + excep.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Unable to send SOS! " + excep.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }
    /**
     * Expects the file's first line to be "username,password". For example, "user1,pw1" gives
     * ("user1", "pw1"), while "a,b,c" (three parts) or an empty file (readLine returns null, so
     * split throws) both route to login. Returns null whenever login was triggered.
     */
    private Pair<String, String> getUserPassOrTriggerLogin()
    {
        try {
            File appDir = getFilesDir();
            File userpassFile = new File(appDir, "userpass.txt");
            if(userpassFile.exists())
            {
                InputStream inputStream = new FileInputStream(userpassFile);
                InputStreamReader inputreader = new InputStreamReader(inputStream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                // Only the first line of the file is read.
                String s = buffreader.readLine();
                buffreader.close();

                String[] splitByComma = s.split(",");
                if(splitByComma.length != 2)
                {
                    triggerLogin();
                    return null;
                }
                String username = splitByComma[0];
                String password = splitByComma[1];

                return new Pair<String, String>(username, password);
            }
            else
            {
                triggerLogin();
            }
        }
        catch (Exception excep)
        {
            System.out.println("EXCEPTION!!!: " + excep.getMessage());
            triggerLogin();
        }

        return null;
    }

    /**
     * The reply must be a JSON object keyed by username; each value holds "timestamp"
     * (milliseconds, as a string) and "latlong" ("lat,long"). A non-200 reply changes nothing. An
     * exception stops the loop, but users already stored keep their new values.
     */
    private synchronized void updateLocations()
    {
        try {
            String url = "http://locator-server.example/locations";
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = this.httpClient.execute(httpget);

            if(response.getStatusLine().getStatusCode() == 200) {
                JSONObject jobj = new JSONObject(EntityUtils.toString(response.getEntity()));

                Iterator<String> iter = jobj.keys();
                while(iter.hasNext())
                {
                    String username = iter.next();
                    JSONObject loc = jobj.getJSONObject(username);
                    Long timeMs = Long.valueOf(loc.getString("timestamp"));
                    Date date = new Date(timeMs);

                    // The formatted time becomes the marker title. It uses a fixed time zone, not
                    // the device's.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

                    String dateTimeStr = sdf.format(date);

                    String latlong = loc.getString("latlong");
                    String[] latlongsplit = latlong.split(",");

                    // For example, "12.9,77.6" splits into two parts and is stored, while "12.9"
                    // alone is skipped.
                    if(latlongsplit.length == 2) {
                        this.locations.put(username, new Pair<>(dateTimeStr,
                                new Pair<>(latlongsplit[0], latlongsplit[1])));
                    }
                }
            }
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Must run on the UI thread after onMapReady. It rebuilds every marker from the locations map
     * and, when zoom is true, fits the camera around all of them.
     */
    private void updateMarkers(boolean zoom)
    {
        // Twelve entries. The index is the user's position in this pass, wrapped by modulo, so the
        // 13th user gets the first hue again.
        float[] hues = new float[]{
                BitmapDescriptorFactory.HUE_AZURE,
                BitmapDescriptorFactory.HUE_CYAN,
                BitmapDescriptorFactory.HUE_GREEN,
                BitmapDescriptorFactory.HUE_MAGENTA,
                BitmapDescriptorFactory.HUE_ORANGE,
                BitmapDescriptorFactory.HUE_RED,
                BitmapDescriptorFactory.HUE_ROSE,
                BitmapDescriptorFactory.HUE_VIOLET,
                BitmapDescriptorFactory.HUE_YELLOW,
                BitmapDescriptorFactory.HUE_BLUE,
                BitmapDescriptorFactory.HUE_CYAN,
                BitmapDescriptorFactory.HUE_GREEN};

        // Each redraw starts from an empty map so stale markers do not pile up. This also removes
        // the red SOS marker added in onMapReady.
        this.googleMap.clear();

        int iter = 0;

        LatLngBounds.Builder latlongboundsBuilder = new LatLngBounds.Builder();

        IconGenerator iconFactory = new IconGenerator(this);

        for(String username : this.locations.keySet())
        {
            float hue = 0f;
            if(this.colours.containsKey(username))
            {
                hue = this.colours.get(username);
            }
            else
            {
                hue = hues[iter % hues.length];
                this.colours.put(username, hue);
            }

            Pair<String, Pair<String, String>> timeAndLocation = this.locations.get(username);
            Pair<String, String> location = timeAndLocation.second;

            LatLng userlatlong = new LatLng(Double.valueOf(location.first), Double.valueOf(location.second));

            // The icon is a text bubble showing the username; tapping it shows the formatted
            // report time as the title.
            this.googleMap.addMarker(new MarkerOptions()
                    .position(userlatlong)
                    .title(timeAndLocation.first)
                    .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(username))));

            latlongboundsBuilder.include(userlatlong);

            iter++;
        }

        // Bounds can only be built when at least one position was included
        if(zoom && iter > 0) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                    latlongboundsBuilder.build(), 300);
            this.googleMap.animateCamera(cu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Requires userpass to be set. It posts the credentials as form fields and stores the "token"
     * field of the JSON reply; a non-JSON body or a missing field throws to the caller.
     */
    private void refreshToken() throws Exception
    {
        HttpPost httpPost = new HttpPost("http://locator-server.example/login");
        List<NameValuePair> loginPostParameters = new ArrayList<NameValuePair>();
        loginPostParameters.add(new BasicNameValuePair("username", this.userpass.first));
        loginPostParameters.add(new BasicNameValuePair("password", this.userpass.second));

        httpPost.setEntity(new UrlEncodedFormEntity(loginPostParameters));

        HttpResponse httpResponse = httpClient.execute(httpPost);
        JSONObject tokenJSON = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
        token = tokenJSON.getString("token");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null result means LoginActivity was already started and this activity is finishing, so
        // the rest of the setup is skipped.
        this.userpass = getUserPassOrTriggerLogin();

        if(this.userpass != null) {
            setContentView(R.layout.activity_main);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Lifts all StrictMode checks for the calling thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            this.mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            this.mapFragment.getMapAsync(this);

            FloatingActionButton fab1 = findViewById(R.id.fab1);
            fab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Waits for the map before sending the SOS. The network work runs on a new
                    // thread, and triggerSOS is synchronized, so rapid taps queue up rather than
                    // overlap.
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                new Thread(() -> triggerSOS()).start();
                            }
                    });
                }
            });

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {

                                // Fetch on a worker thread, then redraw with zoom so the camera
                                // fits every user.
                                new Thread(() -> {
                                    updateLocations();
                                    runOnUiThread(() -> updateMarkers(true));
                                }).start();
                        }
                    });
                }
            });

            // The instanceof check keeps later onCreate calls in the same process from installing
            // the handler again.
            if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
            {
                Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean toReturn;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            // The service is stopped before the credentials are deleted in triggerLogin.
            Intent service = new Intent(this, LocationService.class);
            stopService(service);
            triggerLogin();
            toReturn = true;
        }
        else
        {
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // If permission is not yet held, the location layer and the client are set up later in
        // onRequestPermissionsResult.
        if (checkLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
        }

        // Stored here so updateMarkers and onRequestPermissionsResult can reach the map later.
        this.googleMap = googleMap;

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setOnMyLocationButtonClickListener(this);

        // The instance-ID calls block, so they run off the UI thread. Deleting the ID and then
        // calling getToken forces a fresh registration token.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                            FirebaseInstanceId.getInstance().getToken();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

        // The activity was opened for an SOS alert. The "location" extra must be "lat,long" and is
        // shown as a red marker at zoom level 11.
        if(getIntent().getBooleanExtra("sos", false))
        {
            String username = getIntent().getStringExtra("username");
            String locstr = getIntent().getStringExtra("location");

            LatLng sosLocation = new LatLng(Double.valueOf(locstr.split(",")[0]),
                    Double.valueOf(locstr.split(",")[1]));

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(sosLocation);
            markerOptions.title(username);
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(
                    BitmapDescriptorFactory.HUE_RED));
            this.googleMap.addMarker(markerOptions).showInfoWindow();

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sosLocation, 11));
        }
        else
        {
            //Default camera position over Bangalore
            LatLng blrCenter = new LatLng(12.9730306, 77.5993433);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(blrCenter, 11));
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Toast.makeText(this, "Here is your location!", Toast.LENGTH_SHORT).show();
        // Returning false lets the map's default behaviour, centring on the user, still happen.
        return false;
    }

    @Override //Called when location changed.
    public void onLocationChanged(Location location) {
        mLastLocation = location;

        // The redraw passes false so the camera is not moved on every update, about once a second.
        new Thread(() -> {
            updateLocations();
            runOnUiThread(() -> updateMarkers(false));
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted. Do the
                    // location-related task you need to do.
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED && mGoogleApiClient == null) {
                        googleMap.setMyLocationEnabled(true);
                        buildGoogleApiClient();
                    }
                } else {
                    Toast.makeText(this,
                            "This app needs location permission! Exiting...",
                            Toast.LENGTH_LONG)
                            .show();
                    // Without the permission the map features cannot run, so the activity closes.
                    this.finish();
                }
                break;
            }
        }
    }
}
