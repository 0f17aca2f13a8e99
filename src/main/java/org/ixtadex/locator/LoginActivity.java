/*
 * Screen that checks a username and password with the server and, on success, saves them and opens
 * MainActivity. A click reads both fields on the main thread, and a worker thread posts them to
 * the login endpoint. A non-200 answer or an exception becomes a toast. A 200 writes userpass.txt
 * and then switches screens back on the main thread.
 */
package org.ixtadex.locator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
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

public class LoginActivity extends AppCompatActivity {

    private HttpClient httpClient = new DefaultHttpClient();

    private void login(String username, String password) throws Exception
    {
        HttpPost httpPost = new HttpPost("http://locator-server.example/login");
        List<NameValuePair> loginPostParameters = new ArrayList<NameValuePair>();
        loginPostParameters.add(new BasicNameValuePair("username", username));
        loginPostParameters.add(new BasicNameValuePair("password", password));
        httpPost.setEntity(new UrlEncodedFormEntity(loginPostParameters));

        HttpResponse response = httpClient.execute(httpPost);
        // Only the status code matters here; consuming the body frees the connection for a later
        // attempt.
        EntityUtils.consume(response.getEntity());
        int respCode = response.getStatusLine().getStatusCode();
        // The file is written only after a 200, so a wrong password saves nothing.
        if (respCode != 200) {
            throw new IOException("Non-200 response " + respCode + "!");
        }

        // Stored as the single line "username,password", which LocationService splits on the
        // comma. Files.write replaces any earlier contents.
        Files.write(new File(getFilesDir(), "userpass.txt").toPath(), (username + "," + password).getBytes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText username = findViewById(R.id.username);
        final EditText password = findViewById(R.id.password);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are copied here on the main thread, because the views must not be read
                // from the worker.
                String user = username.getText().toString();
                String pass = password.getText().toString();
                new Thread(() -> {
                    try {
                        login(user, pass);

                        // Activity changes must run on the main thread. finish() removes the login
                        // screen so Back doesn't return to it.
                        runOnUiThread(() -> {
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        });
                    }
                    catch (Exception excep)
                    {
                        System.out.println("EXCEPTION!!!: " + excep.getMessage());
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Unable to log in! " + excep.getMessage(),
                                Toast.LENGTH_SHORT).show());
                    }
                }).start();
            }
        });
    }
}
