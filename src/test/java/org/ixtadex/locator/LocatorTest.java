/*
 * Robolectric tests that drive the app against an in-process server. The server is loaded by
 * reflection from a class named LocatorServer and started once with accounts alice and bob.
 * Helpers fake a logged-in device by writing userpass.txt and granting fine location, and they
 * feed GPS fixes through the shadow LocationManager. settle() joins the app's worker threads so
 * assertions see their results. Server state is checked through its public static fields and its
 * locations endpoint.
 */
package org.ixtadex.locator;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.Looper;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocatorTest {
    static Class<?> server;
    /**
     * Static, so the clock keeps advancing across tests in the same JVM.
     */
    static long time;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file LoginActivity writes and LocationService reads.
     */
    File userpass = new File(app.getFilesDir(), "userpass.txt");

    @BeforeClass
    public static void startServer() throws Exception {
        server = Class.forName("LocatorServer");
        // The cast to Object makes invoke pass the array as main's single String[] argument
        // instead of spreading it as varargs.
        server.getMethod("main", String[].class).invoke(null, (Object) new String[]{"alice:secret", "bob:pw"});
    }

    static Object serverField(String name) throws Exception {
        // The null receiver works because the fields read here (sos, users, firebaseTokens) are
        // static.
        return server.getField(name).get(null);
    }

    static JSONObject location(String username) throws Exception {
        URL url = new URL("http://locator-server.example/locations");
        // Returns one user's entry from the server's locations JSON; the tests read its latlong
        // and timestamp.
        return new JSONObject(new String(url.openStream().readAllBytes())).getJSONObject(username);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String next(Activity activity) {
        // Throws NullPointerException if the activity started nothing, because
        // getNextStartedActivity then gives null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    void logIn(String credentials) throws Exception {
        // Stands in for a finished login: the credentials line LocationService reads, plus the
        // permission MainActivity checks.
        Files.write(userpass.toPath(), credentials.getBytes());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    }

    MainActivity start() throws Exception {
        logIn("alice,secret");
        return Robolectric.setupActivity(MainActivity.class);
    }

    // Waits for the app's threads, then runs what they left for the main thread
    static void settle() throws Exception {
        // The first idle runs pending main-thread work that may start threads. Only threads with
        // Java's default names (Thread-N, from new Thread()) are joined, which covers the app's
        // workers. The second idle runs what they posted back, such as toasts and activity starts.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void moveDevice(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix is stamped one minute (60,000,000,000 ns) after the previous one, so fixes are
        // never closer together than the 1000 ms interval LocationService requests.
        location.setElapsedRealtimeNanos(time += 60000000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    ServiceController<LocationService> share(String credentials, double latitude, double longitude) throws Exception {
        logIn(credentials);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        moveDevice(latitude, longitude);
        return service;
    }

    @Test
    public void startWithoutCredentialsOpensLogin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), next(activity));
        // With no credentials file, MainActivity must hand over to login and close itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logInSavesCredentialsAndOpensMapOnlyWithTheRightPassword() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText("alice");
        EditText password = activity.findViewById(R.id.password);
        password.setText("wrong");
        activity.findViewById(R.id.login).performClick();
        settle();
        // After the rejected attempt nothing is saved, and the screen stays open for a retry.
        assertFalse(userpass.exists());
        assertTrue(toast().startsWith("Unable to log in!"));
        assertFalse(activity.isFinishing());

        password.setText("secret");
        activity.findViewById(R.id.login).performClick();
        assertFalse(activity.isFinishing()); // logs in off the main thread
        settle();
        assertEquals("alice,secret", new String(Files.readAllBytes(userpass.toPath())));
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionGrantedConnectsAndStartsSharing() throws Exception {
        Intent service = shadowOf(start()).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void permissionDeniedExits() throws Exception {
        logIn("alice,secret");
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Calling the callback directly with PERMISSION_DENIED stands in for the user refusing the
        // dialog.
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("This app needs location permission! Exiting...", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoShowsEachUserAndFitsTheCamera() throws Exception {
        // Bob and alice each post one fix through a short-lived service before the map opens.
        share("bob,pw", 12.9, 77.6).destroy();
        share("alice,secret", 13.1, 77.5).destroy();
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        GoogleMap map = activity.googleMap;
        assertTrue(map.markers.isEmpty()); // fetched off the main thread
        settle();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        // Bob's server timestamp formatted in Asia/Kolkata time, which is the title his marker
        // must carry.
        String bobTime = sdf.format(new Date(location("bob").getLong("timestamp")));
        assertEquals(2, map.markers.size());
        assertNotNull(map.markers.get(0).options.icon.bitmap);
        for (Marker marker : map.markers) {
            // Only bob's marker has latitude 12.9, so this requires his marker, and no other, to
            // carry his time.
            assertTrue(marker.options.position.latitude != 12.9 || marker.options.title.equals(bobTime));
        }
        LatLngBounds bounds = map.camera.bounds;
        // Each corner mixes both users. Southwest takes bob's 12.9 and alice's 77.5, and northeast
        // takes alice's 13.1 and bob's 77.6.
        assertEquals("12.9,77.5 13.1,77.6", bounds.southwest.latitude + "," + bounds.southwest.longitude
                + " " + bounds.northeast.latitude + "," + bounds.northeast.longitude);
    }

    @Test
    public void sosSendsTheLastLocationAndLogsInAgainOn401() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.fab1).performClick();
        settle();
        // The first press comes before any fix has arrived and gets this toast.
        assertEquals("Please click the INFO button first! ", toast());

        List<?> sos = (List<?>) serverField("sos");
        // Only entries added after this point are compared, because the static server list
        // outlives earlier tests.
        int sent = sos.size();
        moveDevice(12.5, 77.5);
        activity.findViewById(R.id.fab1).performClick();
        assertEquals(1, ShadowToast.shownToastCount()); // sent off the main thread
        settle();
        // The test expects MainActivity to log in again with the stored credentials after the
        // server rejects this token, and then to send.
        activity.token = "forgotten";
        activity.findViewById(R.id.fab1).performClick();
        settle();
        assertEquals("Successfully sent SOS! ", toast());
        // One entry for each press after the fix; the second one got through after the new login.
        assertEquals(Arrays.asList("alice at 12.5,77.5", "alice at 12.5,77.5"), sos.subList(sent, sos.size()));
    }

    @Test
    public void newLocationRefreshesMarkersWithoutMovingTheCamera() throws Exception {
        share("bob,pw", 12.9, 77.6).destroy();
        GoogleMap map = start().googleMap;
        CameraUpdate camera = map.camera;
        moveDevice(13.0, 77.0);
        assertFalse(map.markers.isEmpty());
        assertSame(camera, map.camera);
    }

    @Test
    public void locationServiceSendsEachLocationUntilStopped() throws Exception {
        ServiceController<LocationService> service = share("alice,secret", 12.1, 77.1);
        assertEquals("12.1,77.1", location("alice").getString("latlong"));
        ((Map<?, ?>) serverField("users")).clear(); // the server forgets the session: the service logs in again
        moveDevice(12.2, 77.2);
        assertEquals("12.2,77.2", location("alice").getString("latlong"));
        service.destroy();
        moveDevice(12.3, 77.3);
        // After destroy the listener is removed, so the 12.3 fix never reaches the server.
        assertEquals("12.2,77.2", location("alice").getString("latlong"));
    }

    @Test
    public void logOutStopsSharingAndOpensLogin() throws Exception {
        MainActivity activity = start();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(userpass.exists());
        assertEquals(LoginActivity.class.getName(), next(activity));
    }

    @Test
    public void tokenRefreshReachesTheServer() throws Exception {
        logIn("alice,secret");
        MyFirebaseInstanceIdService service = Robolectric.setupService(MyFirebaseInstanceIdService.class);
        Map<?, ?> firebaseTokens = (Map<?, ?>) serverField("firebaseTokens");
        service.onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), firebaseTokens.get("alice"));
        ((Map<?, ?>) serverField("users")).clear(); // the service logs in again
        // Deleting the instance id makes getToken return a new token, which must replace alice's
        // entry after the service logs in again.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        service.onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), firebaseTokens.get("alice"));
    }

    @Test
    public void sosPushOpensTheMapOnTheSender() throws Exception {
        logIn("alice,secret");
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Map.of("username", "bob", "location", "12.5,77.5")));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("SOS from bob", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        GoogleMap map = Robolectric.buildActivity(MainActivity.class, intent).setup().get().googleMap;
        MarkerOptions marker = map.markers.get(0).options;
        // Expected: title bob, the red default hue 0.0, and both the marker and the camera target
        // on the pushed 12.5,77.5.
        assertEquals("bob 0.0 12.5,77.5 12.5,77.5", marker.title + " " + marker.icon.hue + " " + marker.position.latitude
                + "," + marker.position.longitude + " " + map.camera.target.latitude + "," + map.camera.target.longitude);
    }

    @Test
    public void myLocationButtonShowsToast() throws Exception {
        GoogleMap map = start().googleMap;
        assertTrue(map.myLocationEnabled);
        map.onMyLocationButtonClickListener.onMyLocationButtonClick();
        assertEquals("Here is your location!", toast());
    }

    @Test
    public void crashGoesToTheHandlerBefore() throws Exception {
        Throwable[] handed = new Throwable[1];
        // Installed before start(), so a CustomExceptionHandler built during start captures this
        // one as the earlier default.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed[0] = throwable);
        start();
        RuntimeException crash = new RuntimeException("crash");
        // Throws into whatever default handler is current after start, and expects the crash to
        // reach the test handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handed[0]);
    }
}
