/*
 * Runs as a short-lived activity that a caller starts for a result. onCreate builds a form-encoded
 * body from the launching intent's extras, picks the server script by the "which" code and posts
 * the body on a background AsyncTask. post does the HTTP exchange and turns the reply into a
 * result Intent. onPostExecute returns that Intent with RESULT_OK and finishes, so callers must
 * read "status" rather than the result code to learn whether the request succeeded.
 */
package com.ralrolor.notfall_allesok_app.userdatabase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralrolor.notfall_allesok_app.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends one request to the NotfallPHP server, chosen by the extra "which": 1 does the ID code
 * exist, 2 the helpers of the ID code, 3 delete the user, 4 store the user, 6 the alarm. The
 * result carries "status", the server's HTTP status (202 success, 0 when no answer came), and the
 * answer's data.
 */
public class DBConnect extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // Any value outside 1 to 4, including 5 and the default 0 when the extra is missing, falls
        // through to the final else and sends the alarm request.
        final int which = in.getIntExtra("which", 0);
        final Uri.Builder request = new Uri.Builder().appendQueryParameter("idcode", in.getStringExtra("idcode"));
        final String script;
        if (which == 1) {
            script = "existidcode.php";
        } else if (which == 2) {
            script = "gethelpers.php";
        } else if (which == 3) {
            script = "deleteuser.php";
        } else if (which == 4) {
            script = "saveuser.php";
            request.appendQueryParameter("name", in.getStringExtra("name"))
                    .appendQueryParameter("email", in.getStringExtra("email"))
                    .appendQueryParameter("withoutHelper", String.valueOf(in.getBooleanExtra("withoutHelper", false)));
            // The three helper flags are sent as helper1 to helper3 in array order, so {0, 0, 1}
            // gives helper1=0, helper2=0 and helper3=1.
            int[] active = in.getIntArrayExtra("helpersactiv");
            for (int i = 0; i < 3; i++) {
                request.appendQueryParameter("helper" + (i + 1), String.valueOf(active[i]));
            }
        } else {
            script = "alarm.php";
            request.appendQueryParameter("latitude", String.valueOf(in.getDoubleExtra("latitude", 0)))
                    .appendQueryParameter("longitude", String.valueOf(in.getDoubleExtra("longitude", 0)));
        }

        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                // The encoded query string goes out as the POST body, not as part of the URL.
                return post(Config.serverUrl() + script, request.build().getEncodedQuery(), which);
            }

            @Override
            protected void onPostExecute(Intent result) {
                setResult(RESULT_OK, result);
                finish();
            }
        }.execute();
    }

    private static Intent post(String url, String body, int which) {
        Intent result = new Intent();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setUseCaches(false);
            // Both timeouts are 5 seconds, so an unreachable server ends as status 0 through the
            // IOException branch instead of blocking the task.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int status = c.getResponseCode();
            result.putExtra("status", status);
            // Only a 202 answer is read. Any other status code is passed on as it is, without
            // data.
            if (status == 202) {
                // The reply body is parsed as a URL query string, so repeated keys such as
                // nickname=A&nickname=B come back as a list in their order.
                Uri answer = new Uri.Builder().encodedQuery(read(c.getInputStream())).build();
                if (which == 2) {
                    List<String> nicknames = answer.getQueryParameters("nickname");
                    List<String> checked = answer.getQueryParameters("checked");
                    List<String> positions = answer.getQueryParameters("position");
                    // These defaults cover missing helpers: an empty nickname, flag 0 and slots 0,
                    // 1, 2. If the server returns two helpers, only indexes 0 and 1 are
                    // overwritten and numbercontacts is 2.
                    String[] nicknameArray = { "", "", "" };
                    int[] checkedArray = new int[3];
                    int[] positionArray = { 0, 1, 2 };
                    for (int i = 0; i < nicknames.size(); i++) {
                        nicknameArray[i] = nicknames.get(i);
                        checkedArray[i] = Integer.parseInt(checked.get(i));
                        positionArray[i] = Integer.parseInt(positions.get(i));
                    }
                    result.putExtra("numbercontacts", nicknames.size());
                    result.putExtra("nicknames", nicknameArray);
                    result.putExtra("checkednicknames", checkedArray);
                    result.putExtra("positionnicknames", positionArray);
                }
            }
        } catch (IOException e) {
            // A failed connection, write or read puts status 0 in place of any HTTP code already
            // stored.
            result.putExtra("status", 0);
        } finally {
            if (c != null)
                c.disconnect();
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads is still decoded whole.
            return bytes.toString("UTF-8");
        }
    }
}
