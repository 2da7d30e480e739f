/*
 * Runs a sign-up screen: it checks the name, phone, password and, in mode 2, member-code fields,
 * posts them to the server's UserRegistration endpoint, and on success shows a modal dialog where
 * the user enters an SMS-style verification code. Each network call runs in an AsyncTask whose
 * onPostExecute hands the parsed response to a handel* method on the UI thread. The dialog, the
 * countdown timer and the newcode flag are shared: the timer clears newcode when three minutes
 * pass, and the dialog button then requests a new code instead of verifying. A confirmed code
 * saves the username and password through CM and finishes with RESULT_OK.
 */
package com.evtavik.malek.kongere;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class Register  extends AppCompatActivity {

    /**
     * Progress button that starts registration; its animation is started in goregister and ended
     * by showToast.
     */
    public CircularProgressButton rbtn;
    Dialog dialog;
    /**
     * Layout mode taken from the "mode" extra; 2 makes getDatain and chackdata include the
     * member-code field.
     */
    public int pagemode;
    /**
     * True while a sent code may still be verified; CountDown.onFinish sets it false and a
     * successful resend sets it true again.
     */
    public boolean newcode=true;
    /**
     * Null until the first successful registration response, hence the null check before
     * cancelling it here and in handelRegister.
     */
    CountDownTimer countDown;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        rbtn.dispose();
        if (countDown != null) {
            countDown.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbarlayout2);
        // Any value other than 1 selects the second layout, but only pagemode 2 adds the
        // member-code field to validation and the request.
        int mode=getIntent().getIntExtra("mode",1);
        if(mode==1)
        {
            setContentView(R.layout.activity_login_norm);
        }
        else
        {
            setContentView(R.layout.activity_login_norm2);
        }
        pagemode=mode;
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        DisplayMetrics metrics =  new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On displays shorter than 850 pixels the image's bottom margin is cut to 5 so the form
        // fits.
        if(metrics.heightPixels<850) {
            ImageView btt=(ImageView)findViewById(R.id.imageView5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) btt.getLayoutParams();
            params.bottomMargin = 5;
            btt.setLayoutParams(params);
        }
       // The custom action bar text acts as a back button that simply finishes the activity.
       TextView tv=getSupportActionBar().getCustomView().findViewById(R.id.textView2222);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Drawable buttonDrawable = AppCompatResources.getDrawable(this, R.drawable.icarrow);
        tv.setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        rbtn=(CircularProgressButton) findViewById(R.id.registerokbtn);

        rbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goregister();
            }
        });
        dialog = new Dialog(this);

        String[] perms = {"android.permission.INTERNET"};
        int permsRequestCode = 200;
        // Runtime permission requests only exist from API 23 on; code 200 is matched in
        // onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(perms, permsRequestCode);
        }
    }
    private void goregister()
    {
        // Invalid input only shows a toast, so the button never enters its loading state.
        if(chackdata()) {
            HashMap<String, String> data = getDatain();
            HashMap<String, String> headers = new HashMap<>();
            Register.Registerasync registerTask = new Register.Registerasync();
            // Data goes to params[0] (form body) and the empty header map to params[1], the order
            // doInBackground passes to JSDL.multipartRequest.
            registerTask.execute(data, headers);

            rbtn.startAnimation();
        }
        else
        {
            Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.badldata) , Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Type 1 ends the button animation with a green check and no toast, type 3 only toasts and
     * leaves the button as it is, and any other type ends with a white refresh icon plus a toast.
     */
    public void showToast(String mess, int type)
    {
        if(type==1) {
            rbtn.doneLoadingAnimation(Color.GREEN, getBitmapFromVectorDrawable(getApplicationContext(), R.drawable.check_black));
        }
        else if(type==3)
        {
            Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
        }
        else {
            rbtn.doneLoadingAnimation(Color.WHITE, getBitmapFromVectorDrawable(getApplicationContext(), R.drawable.ic_refresh));
            Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
        }
        // Whatever the type, the button's listener is replaced so a later tap reverts the finished
        // animation before calling goregister again.
        rbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbtn.revertAnimation();
                goregister();
            }
        });

    }
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {

        switch(permsRequestCode){

            case 200:

                boolean writeAccepted = grantResults[0]==PackageManager.PERMISSION_GRANTED;

                break;

        }

    }

    /**
     * Builds the request body from the form fields; handelVerifyRegister calls it again after
     * verification to read back the entered username and password.
     */
    private HashMap<String,String> getDatain()
    {
        HashMap<String,String> data=new HashMap();
        data.put("SystemUserTitle",((TextView)findViewById(R.id.textName)).getText().toString());
        data.put("SystemUserName",((TextView)findViewById(R.id.textUserNum)).getText().toString());
        data.put("SystemUserPassword",((TextView)findViewById(R.id.textPass)).getText().toString());
        if(pagemode==2) {
            data.put("SystemUserMemberCode", ((TextView) findViewById(R.id.textUserCode)).getText().toString());
        }
        return data;
    }
    /**
     * Uses non-short-circuit & so every field is read; any empty required field makes the result
     * false.
     */
    private boolean chackdata()
    {
        boolean res=true;
        res=res & (!((TextView)findViewById(R.id.textName)).getText().toString().equals(""));
        res=res & (!((TextView)findViewById(R.id.textPass)).getText().toString().equals(""));
        res=res& (!((TextView)findViewById(R.id.textUserNum)).getText().toString().equals(""));
        TextView mobilnumbtxt=(TextView)findViewById(R.id.textUserNum);
        String mobilnum=mobilnumbtxt.getText().toString();
        if(pagemode==2) {
            res= res & !((TextView) findViewById(R.id.textUserCode)).getText().toString().equals("");
        }

        // The phone must be exactly 11 characters starting with "09": "09123456789" passes, while
        // "9123456789" (10 characters) or "08123456789" fails.
        if(mobilnum.length()!=11 || !mobilnum.startsWith("09"))
        {
            res= false;
        }
        return res;
    }
    /**
     * Rasterises a drawable resource into an ARGB_8888 bitmap at its intrinsic size, as the
     * button's done animation takes a Bitmap.
     */
    public Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable=null;
        // Before Lollipop, AppCompatResources is used so vector resources can be loaded, and the
        // result is wrapped and mutated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = AppCompatResources.getDrawable(context, drawableId);
        }
        else {
            drawable = ContextCompat.getDrawable(context, drawableId);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private class Registerasync extends AsyncTask<HashMap<String,String>,Void,JSDLData>
    {

        @Override
        protected JSDLData doInBackground(HashMap<String, String>... params) {
            JSDLData res;
            try {
                // The endpoint is the stored "ServerIP" setting with the path appended directly,
                // so that setting must end in whatever separator the path needs.
                res = JSDL.multipartRequest(CM.getStg(getApplicationContext(), "ServerIP")+"UserRegistration", params[0], params[1], "POST");
                return res;
            } catch (Exception e) {
                // Any exception becomes null, which onPostExecute treats the same as a response
                // whose isok is false.
                return null;
            }

        }
        @Override
        protected void onPostExecute(JSDLData s)
        {
            if(s==null || !s.isok)
            {
                // Type 2 puts the button in its refresh state so a tap retries the whole
                // registration.
                showToast("ارسال اطلاعات موفق نبود لطفا دوباره تلاش کنید", 2);
            }
            else {
                handelRegister(s);

            }
        }
    }

    private class VerifyRegisterasync extends AsyncTask<HashMap<String,String>,Void,JSDLData>
    {

        @Override
        protected JSDLData doInBackground(HashMap<String, String>... params) {
            JSDLData res;
            try {
                res = JSDL.multipartRequest(CM.getStg(getApplicationContext(), "ServerIP")+"ConfirmVerificationCode", params[0], params[1], "POST");
                return res;
            } catch (Exception e) {
                return null;
            }

        }
        @Override
        protected void onPostExecute(JSDLData s)
        {
            if(s==null || !s.isok)
            {
                // Type 3 only toasts, leaving the dialog open and its button label as the click
                // handler set it.
                showToast( "ارسال اطلاعات موفق نبود لطفا دوباره تلاش کنید", 3);
            }
            else {
                handelVerifyRegister(s);
            }
        }
    }
    private class RegetRegisterasync extends AsyncTask<HashMap<String,String>,Void,JSDLData>
    {

        @Override
        protected JSDLData doInBackground(HashMap<String, String>... params) {
            JSDLData res;
            try {
                // Same request shape as verification, with an empty header map because no code is
                // sent.
                res = JSDL.multipartRequest(CM.getStg(getApplicationContext(), "ServerIP")+"ResendVerificationCode", params[0], params[1], "POST");
                return res;
            } catch (Exception e) {
                return null;
            }

        }
        @Override
        protected void onPostExecute(JSDLData s)
        {
            if(s==null || !s.isok)
            {
                showToast( "ارسال اطلاعات موفق نبود لطفا دوباره تلاش کنید", 3);
            }
            else {
                handelResendRegister(s);

            }
        }
    }
    private void handelResendRegister(JSDLData s)
    {
        String mess = s.getBody("SystemMessage");
        showToast(mess, 3);
        // A resend is reachable only once newcode is false, which CountDown.onFinish sets when the
        // previous timer ends, so no running timer needs cancelling here.
        if (s.rcode == 200) {

            ((TextView)dialog.findViewById(R.id.button6)).setText("ثبت کد");

            // 180000 ms with 1000 ms ticks is a three-minute window with a refresh every second.
            countDown = new CountDown(180000, 1000).start();
            newcode=true;
        }
        else
        {

            ((TextView)dialog.findViewById(R.id.button6)).setText("ارسال مجدد");
        }
    }

    private void handelVerifyRegister(JSDLData s)
    {
        String mess = s.getBody("SystemMessage");
        showToast( mess,3);
        // Only rcode 200 counts as verified; any other code restores the submit label so the user
        // can try another code.
        if(s.rcode==200)
        {
            dialog.dismiss();
            HashMap<String,String> data=getDatain();
            // Credentials are read back from the form fields, so they must still hold what was
            // registered.
            CM.setstringstg(getApplicationContext(),"username",data.get("SystemUserName"));
            CM.setstringstg(getApplicationContext(),"password",data.get("SystemUserPassword"));


            // RESULT_OK tells the starting activity that registration finished.
            setResult(RESULT_OK);
            finish();

        }
        else {

            ((TextView)dialog.findViewById(R.id.button6)).setText("ثبت کد");
        }
    }
    private void handelRegister(JSDLData s)
    {
        // Any exception while reading the response or building the dialog falls to the catch,
        // which shows the retry state.
        try {
            String mess = s.getBody("SystemMessage");
            if (s.rcode == 200) {
                // The server returns the new user's id in a response header; it is captured for
                // both the verify and resend requests.
                String Userid = s.headers.get("NewUserID").get(0);


                showToast("",1);
                // Setting the content view here must happen before a CountDown is built, because
                // CountDown looks up its timer text view in the dialog's current content.
                dialog.setContentView(R.layout.registerdialog);
                dialog.setTitle("تایید شماره");
                final TextView tv = (TextView) dialog.findViewById(R.id.registerserverres);
                tv.setText(mess);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // The dialog cannot be cancelled by back or an outside tap, so only button5 or a
                // successful verification closes it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // Cancelling first keeps two timers from writing to the same text and toggling
                // newcode.
                if (countDown != null) {
                    countDown.cancel();
                }
                countDown = new CountDown(180000, 1000).start();
                newcode=true;

                TextView btn = (TextView) dialog.findViewById(R.id.button6);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While newcode is true the button verifies the typed code; after the
                        // timer ends it asks the server to resend one.
                        if(newcode) {
                            TextView edt=(TextView)dialog.findViewById(R.id.editText);
                            String code = edt.getText().toString();
                            if(code.equals(""))
                            {
                                Toast.makeText(getApplicationContext(),"لطفا کد را وارد کنید" , Toast.LENGTH_SHORT).show();
                            }
                            else {
                                HashMap<String, String> data = new HashMap<>();
                                data.put("SystemUserID", Userid);
                                HashMap<String, String> headers = new HashMap<>();
                                // The code travels as the VerifyCode header while SystemUserID
                                // goes in the body.
                                headers.put("VerifyCode", code);
                                TextView btn = (TextView) dialog.findViewById(R.id.button6);
                                btn.setText("در حال ارسال ..");
                                Register.VerifyRegisterasync verifyTask = new Register.VerifyRegisterasync();
                                verifyTask.execute(data, headers);
                            }
                        }
                        else
                        {
                            HashMap<String, String> data = new HashMap<>();
                            data.put("SystemUserID", Userid);
                            HashMap<String, String> headers = new HashMap<>();
                            TextView btn = (TextView) dialog.findViewById(R.id.button6);
                            btn.setText("در حال ارسال ..");
                            Register.RegetRegisterasync regetTask = new Register.RegetRegisterasync();
                            regetTask.execute(data, headers);
                        }
                    }

                });
                TextView btn2 = (TextView) dialog.findViewById(R.id.button5);
                btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }

                });

            } else {
                showToast(mess, 2);
            }
        }
        catch (Exception e)
        {
            showToast("مشکلی در دریافت اطلاعات بوجود آمده است", 2);
        }
    }

    /**
     * Inner timer that updates the dialog's countdown text each tick and, at the end, turns the
     * dialog button into a resend request.
     */
    public class CountDown extends CountDownTimer {
        /**
         * Resolved once at construction from the dialog's current content, so the timer writes
         * only to that view.
         */
        final TextView timerText = (TextView) dialog.findViewById(R.id.textView4);
        public CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Gives minutes within the hour and seconds within the minute: 125000 ms gives 2
            // minutes and 125 - 120 = 5 seconds, shown as 02' 05".
            String text = String.format("%02d' %02d\"",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))+" : زمان باقی مانده  ";
            timerText.setText(text);
        }

        @Override
        public void onFinish() {
            // Sets button6 to the same label the failed-resend path uses.
            timerText.setText("لطفا مجددا کد درخواست کنید");
            ((TextView)dialog.findViewById(R.id.button6)).setText("ارسال مجدد");
            // With newcode false, the next tap on button6 sends ResendVerificationCode instead of
            // verifying.
            newcode=false;
        }
    }
}
