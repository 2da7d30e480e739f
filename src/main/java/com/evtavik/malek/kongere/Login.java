/*
 * Serves as the entry screen before sign-in: it offers registration in two modes, a direct jump to
 * LoginNorm, a settings button and a password-recovery dialog. When the stored username is present
 * and not "u", onCreate opens LoginNorm straight away. Password recovery sends the entered text as
 * SystemUserName through the req AsyncTask, which calls JSDL off the UI thread and hands the
 * JSDLData result to HandelReq on the UI thread, where the rtype tag chosen at request time
 * selects the handling. The addcodedialog field links the dialog built in creatememberchange to
 * the handler that dismisses it.
 */
package com.evtavik.malek.kongere;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.transition.Explode;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class Login extends AppCompatActivity {

    /**
     * Set by the first back press and cleared by a handler after 3 seconds; a second press inside
     * that window finishes the activity.
     */
    private Boolean exit = false;

    /**
     * Created anew on each recovery request and kept here so HandelReq can dismiss it when the
     * server replies with 200.
     */
    private Dialog addcodedialog;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // 506 is the request code both register buttons use, so only a completed registration
        // opens LoginNorm.
        if(requestCode==506 && resultCode == RESULT_OK)
        {
            Intent i = new Intent(getApplicationContext(), LoginNorm.class);
            startActivity(i);

        }
    }



    /**
     * The dialog cannot be cancelled by back or by touching outside, so button5 is the only way to
     * close it without a successful reply.
     */
    public void creatememberchange()
    {
        addcodedialog = new Dialog(this);
        addcodedialog.setContentView(R.layout.addcodedialog);
        addcodedialog.setTitle("کد عضویت");


        final TextView tv = addcodedialog.findViewById(R.id.editText);

        TextView tcodemil = addcodedialog.findViewById(R.id.registerserverres);
        tcodemil.setText("شماره تماس");
        addcodedialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        addcodedialog.setCancelable(false);

        addcodedialog.setCanceledOnTouchOutside(false);
        Button btn = addcodedialog.findViewById(R.id.button5);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addcodedialog.dismiss();
            }
        });


        final Button btn2 = addcodedialog.findViewById(R.id.button6);
        btn2.setText("دریافت رمز");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty field is rejected; whitespace-only input is still sent.
                if (tv.getText().toString().equals(""))
                {
                    Toast.makeText(getApplicationContext(),"لطفا شماره خود را وارد کنید", Toast.LENGTH_SHORT).show();
                }
                else
                {

                    btn2.setText("درحال ارسال ..");
                    HashMap<String, String> needdata = new HashMap<>();
                    HashMap<String, String> params = new HashMap<>();
                    HashMap<String, String> headers = new HashMap<>();

                    needdata.put("Url",CM.getStg(getApplicationContext(),"ServerIP")+"RecoveryUserPassword");
                    needdata.put("type","POST");
                    // rtype is not sent to the server; req copies it onto the result so HandelReq
                    // can route the reply.
                    needdata.put("rtype","getpass");

                    params.put("SystemUserName",tv.getText().toString());

                    // An AsyncTask instance can execute only once, so each click creates a new
                    // req.
                    req re = new req();
                    re.execute(needdata,params,headers);


                }

            }
        });

        addcodedialog.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing false applies the XML defaults only if they have never been applied, so later
        // user choices are kept.
        PreferenceManager.setDefaultValues(this,R.xml.pref_general,false);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbarlayout);

        setContentView(R.layout.activity_login);

        // On API 22 and lower the example_switch2 preference is forced on at every launch, which
        // in turn sets JSDL.needhttp below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CM.setboolstg(getApplicationContext(),"example_switch2",true);
        }

        // JSDL.needhttp is static, so the flag holds for every later request in the process; this
        // code only ever sets it to true.
        if (CM.getbStg(getApplicationContext(),"example_switch2") == true)
        {
            JSDL.needhttp = true;
        }

        String username = CM.getStg(getApplicationContext(),"username");

        // A missing username or the value "u" keeps the user on this screen; any other value opens
        // LoginNorm without finishing this activity, so back returns here.
        if (username != null)
        {
            if (!username.equals("u"))
            {
                Intent i = new Intent(getApplicationContext(), LoginNorm.class);
                startActivity(i);
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // On displays taller than 900 pixels the login button is pushed down with a 60 dp top
        // margin.
        if (displayMetrics.heightPixels > 900) {
            Button btt = findViewById(R.id.button2);
            ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams)btt.getLayoutParams();

            p.topMargin = DToPix(60);
            btt.setLayoutParams(p);
        }


        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        FloatingActionButton btn = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(i);
            }
        });


        Button Registerbtn = (Button) findViewById(R.id.registerbtn);
        Registerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Register.class);
                // mode tells Register which of the two flows to run; both buttons deliver their
                // result to onActivityResult.
                i.putExtra("mode", 1);
                startActivityForResult(i, 506);
            }
        });

        Button Registerbtncode = (Button) findViewById(R.id.button);
        Registerbtncode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getApplicationContext(), Register.class);
                i.putExtra("mode",2);
                startActivityForResult(i, 506);
            }
        });


        Button login = (Button) findViewById(R.id.button2);
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getApplicationContext(), LoginNorm.class);
                startActivity(i);
            }
        });


        TextView passrecover = (TextView) findViewById(R.id.textView);
        passrecover.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                creatememberchange();
            }
        });

        // Below API 21 the settings button gets a 182 dp top margin in place of its layout value.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams)btn.getLayoutParams();

            p.topMargin = DToPix(182);
            btn.setLayoutParams(p);
        }

    }


    private void dofinish()
    {
        finishAfterTransition();
    }

    public int DToPix(float dips)
    {
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Uses a 700 ms Explode enter transition and no exit transition; window transitions need API
     * 21 or later.
     */
    private void setanim()
    {
        Explode explode = new Explode();
        explode.setDuration(700);
        getWindow().setEnterTransition(explode);
        getWindow().setExitTransition(null);
    }


    /**
     * Acts only when data.isok, and the switch handles only "getpass". A 200 shows the body's
     * SystemMessage and closes the dialog; any other status shows the message but leaves the
     * dialog open for another try. If reading the body throws, its message is shown and the dialog
     * stays open.
     */
    private void HandelReq(JSDLData data)
    {
        if (data.isok)
        {
            switch (data.type)
            {
                case "getpass":

                    if (data.rcode == 200)
                    {
                        try
                        {

                            Toast.makeText(getApplicationContext(),data.getBody("SystemMessage"), Toast.LENGTH_LONG).show();
                            addcodedialog.dismiss();

                        }
                        catch(Exception ex)
                        {
                            Toast.makeText(getApplicationContext(),ex.getMessage(), Toast.LENGTH_LONG).show();
                        }



                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),data.getBody("SystemMessage"), Toast.LENGTH_LONG).show();

                    }

                break;
            }
        }
    }

    private class req extends AsyncTask<HashMap<String,String>,Void,JSDLData>
    {
        /**
         * params[0] carries Url, type and rtype; params[1] holds the body parameters and params[2]
         * the headers.
         */
        protected JSDLData doInBackground(HashMap<String,String>... params)
        {
            JSDLData data = new JSDLData();
            try
            {
                data = JSDL.multipartRequeststatic(params[0].get("Url"),
                        params[1],
                        params[2],
                        params[0].get("type"));
                // type is set only after a successful call; when JSDL throws, a fresh JSDLData is
                // returned instead.
                data.type = params[0].get("rtype");


            }
            catch (Exception ex)
            {
                data = new JSDLData();
            }


            return data;

        }

        protected void onPostExecute(JSDLData data)
        {

            // A 403 finishes the activity, yet HandelReq still runs on the same result afterwards.
            if (data.rcode == 403)
            {
                finish();
            }

            HandelReq(data);


            super.onPostExecute(data);
        }


    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast, and a second press at 2 s finishes the
        // activity; if it comes at 4 s instead, the toast just shows again.
        if (exit) {
            finish();
        } else {
            Toast.makeText(this, "برای خروج دکمه برکشت را بزنید", Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit=false;
                }
            }, 3 * 1000);

        }
    }



}
