/*
 * Runs a login screen that checks a phone-style user name and password, posts them on a background
 * thread and, on an HTTP 200 reply, opens MainActivity with the returned token. onCreate wires the
 * views and refills saved values. A click goes through gologin, which checks connectivity and
 * input, builds the body with getDatain and starts loginasync. loginasync's onPostExecute hands a
 * good reply to handelLogin and any failure to showToast, which ends the button's progress
 * animation and rebinds its click to retry. The progress button rbtn is shared state: gologin
 * starts its animation, and showToast ends or reverts it.
 */
package com.evtavik.malek.kongere;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import java.util.HashMap;

public class LoginNorm extends AppCompatActivity {
    public CircularProgressButton rbtn;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the progress button when the activity is destroyed.
        rbtn.dispose();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbarlayout2);
        TextView tv = ((TextView) findViewById(R.id.textView2222));
        Drawable dr = AppCompatResources.getDrawable(this, R.drawable.icarrow);
        tv.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
        ((TextView) ((getSupportActionBar().getCustomView()).findViewById(R.id.tvTitle))).setText("ورود");
        setContentView(R.layout.activity_register);
        this.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        View view = getSupportActionBar().getCustomView();
        TextView textView = (TextView) ((view).findViewById(R.id.textView2222));


        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        rbtn = (CircularProgressButton) findViewById(R.id.btna);
        rbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gologin();
            }
        });
        // A stored value equal to "u" is treated as absent and leaves the field empty.
        String name = CM.getStg(getApplicationContext(), "username");
        if (name != null) {
            if (!name.equals("u")) {
                ((TextView) findViewById(R.id.textName)).setText(name);
            }
        }
        String pass = CM.getStg(getApplicationContext(), "password");
        if (pass != null) {
            if (!pass.equals("u"))
                ((TextView) findViewById(R.id.textPass)).setText(pass);
        }

        // When the remember switch was left on, the saved credentials are already in the fields,
        // so a click is simulated after 500 ms to log in without user action.
        if (CM.getbStg(getApplicationContext(), "example_switch")) {
            ((Switch) findViewById(R.id.switch1)).setChecked(true);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    rbtn.performClick();
                }
            }, 500);
        } else
            ((Switch) findViewById(R.id.switch1)).setChecked(false);
        // This button opens Owened directly, the same screen gologin falls back to when offline.
        Button ownedbtn = (Button) findViewById(R.id.button7);
        ownedbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), Owened.class);
                startActivity(i);
            }
        });


    }

    private void gologin() {
        // Without a connection no request is made and Owened is opened instead.
        if (isNetworkAvailable()) {
            if (chackdata()) {
                HashMap<String, String> map = getDatain();
                HashMap<String, String> headers = new HashMap<>();
                headers.put("VersionNumber", CM.ver);
                loginasync ra = new loginasync();
                // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks; the
                // argument order map, headers must match params[0] and params[1] in
                // doInBackground.
                ra.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map, headers);
                rbtn.startAnimation();
            } else {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.badldata), Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent i = new Intent(getApplicationContext(), Owened.class);
            startActivity(i);
        }
    }

    private HashMap<String, String> getDatain() {
        HashMap<String, String> map = new HashMap<>();
        // Reads the fields and, as a side effect, updates the remember settings.
        map.put("SystemUserName", ((TextView) findViewById(R.id.textName)).getText().toString());
        map.put("SystemUserPassword", ((TextView) findViewById(R.id.textPass)).getText().toString());
        Switch sw = ((Switch) findViewById(R.id.switch1));
        // Unchecking only clears the flag; a previously saved username and password stay stored
        // and are refilled by onCreate next time.
        if (sw.isChecked()) {
            CM.setstringstg(getApplicationContext(), "username", map.get("SystemUserName"));
            CM.setstringstg(getApplicationContext(), "password", map.get("SystemUserPassword"));
            CM.setboolstg(getApplicationContext(), "example_switch", true);
        } else
            CM.setboolstg(getApplicationContext(), "example_switch", false);
        return map;
    }

    private boolean chackdata() {
        boolean res = true;
        // Each check is ANDed into res, so any single failure makes the result false.
        res = (!((TextView) findViewById(R.id.textName)).getText().toString().equals("")) && res;
        res = (!((TextView) findViewById(R.id.textPass)).getText().toString().equals("")) && res;
        TextView num = ((TextView) findViewById(R.id.textName));
        String tex = num.getText().toString();
        // user name must be an 11-digit number starting with "09"
        if (tex.length() != 11)
        {
            res = false;
        } else if (!tex.startsWith("09")) {
            res = false;
        }
        // For example "09123456789" passes, while "9123456789" (10 characters) or "08123456789"
        // fails; an empty password also fails.
        return res;
    }

    public void showToast(String mess, int type) {
        // Type 1 marks success with a green check, type 3 only shows the message, and any other
        // value shows a white refresh icon plus the message.
        if (type == 1)
            rbtn.doneLoadingAnimation(Color.GREEN, getBitmapFromVectorDrawable(getApplicationContext(), R.drawable.check_black));
        else if (type == 3) {
            Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
        } else {
            rbtn.doneLoadingAnimation(Color.WHITE, getBitmapFromVectorDrawable(getApplicationContext(), R.drawable.ic_refresh));
            Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
        }
        // The original listener is replaced so a later click first reverts the finished animation
        // before gologin starts it again.
        rbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rbtn.revertAnimation();
                gologin();
            }
        });
    }

    private void handelLogin(JSDLData data) {
        if (data.rcode == 200) {
            // A 200 reply is expected to carry a Token header, and its first value is used.
            String token = data.headers.get("Token").get(0);
            if (data.headers.containsKey("ServerURL")) {
                String surl = data.headers.get("ServerURL").get(0);
                // Stored under ServerIP, which loginasync prefixes to "UserLogin" for the next
                // request.
                CM.setstringstg(getApplicationContext(), "ServerIP", surl);
            }

            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.putExtra("token", token);
            // The reply body is passed as the type extra and is also assigned to CM.type.
            i.putExtra("type", data.body);
            CM.type = data.body;
            CM.number = ((TextView) findViewById(R.id.textName)).getText().toString();
            JSDL.Token = token;
            startActivity(i);
            // Finishing removes the login screen, so going back from MainActivity does not return
            // here.
            finish();
        } else {
            // On any other status, the body's SystemMessage field is shown through the failure
            // path (type 2).
            String mess = data.getBody("SystemMessage");
            showToast(mess, 2);
        }
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable;
        // Below Lollipop, AppCompatResources supplies vector drawables the platform cannot load.
        // The result is wrapped and mutated so later changes do not affect other users of the same
        // drawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = AppCompatResources.getDrawable(context, drawableId);
        } else {
            drawable = ContextCompat.getDrawable(context, drawableId);
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        // Renders at the drawable's intrinsic size into an ARGB_8888 bitmap; the intrinsic width
        // and height must be positive for createBitmap to succeed.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;

    }


    private class loginasync extends AsyncTask<HashMap<String, String>, Void, JSDLData> {
        @Override
        protected JSDLData doInBackground(HashMap<String, String>... params) {
            try {
                // The URL is the stored ServerIP followed by "UserLogin"; params[0] is the form
                // body and params[1] the request headers.
                JSDLData s = JSDL.multipartRequest(CM.getStg(getApplicationContext(), "ServerIP") + "UserLogin", params[0], params[1], "POST");
                return s;
            } catch (Exception ex) {
                // Any exception yields null, which onPostExecute reports the same way as a reply
                // whose isok is false.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSDLData s) {
            // Runs on the main thread, so handelLogin and showToast may touch the views.
            if ((s != null) && (s.isok)) {
                handelLogin(s);
            } else {
                showToast("ارسال اطلاعات موفق نبود لطفا دوباره تلاش کنید", 2);
            }
        }
    }
}
