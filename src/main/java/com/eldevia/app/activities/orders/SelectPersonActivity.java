/*
 * Lets the customer choose a cleaner for an order whose details an earlier screen saved in shared
 * preferences. ShowMatchedPersonels checks those details, then either starts OkHttpHandler to
 * fetch matching staff (house, stair and sofa cleaning) or goes straight to payment with no
 * cleaner chosen (the other two listed types). The task posts form fields, parses the JSON
 * "personels" array into inflated rows, and onPostExecute adds the rows to the radio group and
 * attaches check listeners. A selection updates selected_personel and selected_personel_name,
 * which gotoLastActivity writes to the order preferences before opening PayActivity.
 */
package com.eldevia.app.activities.orders;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eldevia.app.R;
import com.eldevia.app.classes.Helper;
import com.eldevia.app.classes.db.Customer;
import com.eldevia.app.mylibs.Toasty;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectPersonActivity extends AppCompatActivity {
    RadioGroup radioGroupPersons;
    /**
     * One button per server entry, at the same index as profilePath and profileImageViews; slots
     * stay null for entries whose row could not be built.
     */
    RadioButton[] radioExistingPersonels;
    /**
     * -1 means no cleaner chosen; buttonNext_Onclick refuses to continue while it is negative.
     */
    int selected_personel = -1;
    String selected_personel_name = "";
    SharedPreferences mainShared,orderShared;
    /**
     * Maps the server's cleaner id to "name family"; filled by the task and read by VerifyChecks.
     */
    Map<Integer,String> mapPersonel_names ;
    /**
     * Set by the task when it has already moved on to payment, so onPostExecute does not build the
     * list.
     */
    Boolean dontExecutePost = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_person);
        // Must run first, because ShowMatchedPersonels reads both preference objects that
        // initialControls assigns.
        initialControls();
        ShowMatchedPersonels();

    }

    private void ShowMatchedPersonels() {
        // With an empty or unknown type no branch matches, and the screen stays empty.
        String order_type = orderShared.getString(Helper.orderType,"");

        if(order_type.equals(Helper.orderTypeHouseCleaning)){
            boolean sex = orderShared.getBoolean(Helper.orderSex,true);
            int order_hours = orderShared.getInt(Helper.orderHouseCleaningHours,0);
            int start_hour = orderShared.getInt(Helper.orderHour,0);
            long dateInMili = orderShared.getLong(Helper.orderDateInMili,0);
            String date_shamsi = orderShared.getString(Helper.orderShamsiDate,"").trim();
            String addressValue= orderShared.getString(Helper.orderAddressValue,"").trim();
            int city_id = mainShared.getInt(Customer.city_id,0);


            // If any required value is missing (zero or empty) or the address is shorter than 3
            // characters, the screen shows an error and goes back without a request.
            if(order_hours==0 || start_hour==0 || dateInMili==0 || date_shamsi.length()==0 ||
                    addressValue.length()<3 || city_id==0){
                Toasty.error(this, "اطلاعات مورد نیاز در دسترس نیست");
                onBackPressed();
                return;
            }


            OkHttpHandler okHttpHandler = new OkHttpHandler();
            // Argument order fixes the params indices in doInBackground: 0 URL, 1 city, 2 sex as
            // "1"/"0", 3 date, 4 start hour, 5 hours.
            okHttpHandler.execute("https://api.cleaning-service.example/v1/Api.php?apicall=getmatchpersonels",
                    Integer.toString(city_id),
                    (sex) ? "1" : "0",
                    date_shamsi,
                    Integer.toString(start_hour),
                    Integer.toString(order_hours));

        }else if(order_type.equals(Helper.orderTypeStairCleaning) ||
                order_type.equals(Helper.orderTypeSofaCleaning)){

            int start_hour = orderShared.getInt(Helper.orderHour,0);
            long dateInMili = orderShared.getLong(Helper.orderDateInMili,0);
            String date_shamsi = orderShared.getString(Helper.orderShamsiDate,"").trim();
            String addressValue= orderShared.getString(Helper.orderAddressValue,"").trim();
            int city_id = mainShared.getInt(Customer.city_id,0);


            // Same check as for house cleaning, except there is no hours field.
            if(start_hour==0 || dateInMili==0 || date_shamsi.length()==0 ||
                    addressValue.length()<3 || city_id==0){
                Toasty.error(this, "اطلاعات مورد نیاز در دسترس نیست");
                onBackPressed();
                return;
            }


            OkHttpHandler okHttpHandler = new OkHttpHandler();
            // These types send sex "1" and a fixed 8 hours rather than stored values.
            okHttpHandler.execute("https://api.cleaning-service.example/v1/Api.php?apicall=getmatchpersonels",
                    Integer.toString(city_id),
                    "1",
                    date_shamsi,
                    Integer.toString(start_hour),
                    Integer.toString(8));

        }else if(order_type.equals(Helper.orderTypeSampashi) ||
                order_type.equals(Helper.orderTypeVaccum)){

            int start_hour = orderShared.getInt(Helper.orderHour,0);
            long dateInMili = orderShared.getLong(Helper.orderDateInMili,0);
            String date_shamsi = orderShared.getString(Helper.orderShamsiDate,"").trim();
            String addressValue= orderShared.getString(Helper.orderAddressValue,"").trim();
            int city_id = mainShared.getInt(Customer.city_id,0);


            if(start_hour==0 || dateInMili==0 || date_shamsi.length()==0 ||
                    addressValue.length()<3 || city_id==0){
                Toasty.error(this, "اطلاعات مورد نیاز در دسترس نیست");
                onBackPressed();
                return;
            }

            //برای سمپاشی و جارو برقی
            selected_personel=-1;
            // These types skip the server: -1 with a fixed label is saved as the choice and
            // payment opens directly.
            selected_personel_name = "انتخاب توسط شرکت";

            gotoLastActivity();

        }
    }


    private void initialControls() {
        mainShared = getSharedPreferences(Helper.prefName,MODE_PRIVATE);
        orderShared = getSharedPreferences(Helper.prefHouseCleaning,MODE_PRIVATE);
        radioGroupPersons = findViewById(R.id.radiogroup_persons);
        mapPersonel_names = new HashMap<>();
    }
    /**
     * Handler for the next button; it only proceeds once VerifyChecks has stored a non-negative
     * id.
     */
    public void buttonNext_Onclick(View view) {
        if(this.selected_personel<0){
            Toast.makeText(this, "لطفا یک نظافتچی را از لیست انتخاب کنید", Toast.LENGTH_SHORT).show();
        }else{
            gotoLastActivity();

        }

    }

    /**
     * Acts only for the five known order types. The id and name are written with apply, then
     * PayActivity starts; the fallback paths call this with -1.
     */
    private void gotoLastActivity() {
        String order_type = orderShared.getString(Helper.orderType,"");
        if(order_type.equals(Helper.orderTypeHouseCleaning) ||
                order_type.equals(Helper.orderTypeStairCleaning) ||
                order_type.equals(Helper.orderTypeSampashi) ||
                order_type.equals(Helper.orderTypeSofaCleaning) ||
                order_type.equals(Helper.orderTypeVaccum)
        ){
            SharedPreferences.Editor editor = orderShared.edit();
            editor.putInt(Helper.selectedPersonelId,selected_personel);
            editor.putString(Helper.selectedPersonelName,selected_personel_name);
            editor.apply();

            startActivity(new Intent(this,PayActivity.class));
        }
    }

    /**
     * Loads each stored URL into the ImageView at the same index. An exception on one entry is
     * swallowed, so the remaining images still load.
     */
    private void LoadProfiles() {
        for (int i=0;i<profilePath.length;i++){
            try{
                Picasso.with(this).load(profilePath[i]).fit().centerCrop()
                        .into(profileImageViews[i]);
            }catch (Exception es){

            }

        }

    }

    /**
     * The radio buttons sit inside inflated row views, so single selection is enforced here: when
     * b is true, every other button is unchecked. The first checked button then gives the
     * selection, e.g. tag "12" gives id 12 and its name from the map. If no button is checked, the
     * previous selection stays.
     */
    private void VerifyChecks(int id,boolean b) {
        if(b)// if true,verify uncheck others
        {
            for (RadioButton rButton : radioExistingPersonels) {
                if(rButton!=null && rButton.getId()!=id){
                    rButton.setChecked(false);
                }
            }
        }
        for (RadioButton rButton : radioExistingPersonels) {
            if (rButton != null && rButton.isChecked()) {
                selected_personel = Integer.valueOf(rButton.getTag().toString());
                selected_personel_name = mapPersonel_names.get(selected_personel);
                return;
            }
        }
    }

    //<editor-fold desc="Utilities Loading Data From Json">
    ArrayList<View> arrayListViews;
    /**
     * Photo URLs by row index; LoadProfiles pairs them with profileImageViews after the rows are
     * attached.
     */
    String[] profilePath;
    ImageView[] profileImageViews;
    /**
     * Param layout: URL followed by the five form values in the order ShowMatchedPersonels passes
     * them.
     */
    class OkHttpHandler extends AsyncTask<String, Void, String> {
        //region ___Vars___________
        OkHttpClient client = new OkHttpClient();
        //endregion

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            // Reset so a fresh run can reach onPostExecute's list building.
            dontExecutePost = false;

            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("city_id", params[1])
                    .addFormDataPart("sex", params[2])
                    .addFormDataPart("do_shamsi", params[3])
                    .addFormDataPart("start_hour", params[4])//start_hour
                    .addFormDataPart("order_hours", params[5])//order_hours
                    .build();


            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            builder.post(formBody);
            Request request = builder.build();
            try {
                Response response = client.newCall(request).execute();
                String str = response.body().string();
                JSONObject jsonBox = new JSONObject(str);
                // The server's "error" field is compared as the string "true"; a missing field
                // throws and lands in the catch below.
                String errorresult = jsonBox.getString("error");

                // A server-side error gives the same fallback as the skipped types: no cleaner,
                // fixed label, go to payment.
                if(errorresult.equals("true")){
                    selected_personel=-1;
                    selected_personel_name = "انتخاب توسط شرکت";
                    gotoLastActivity();
                    dontExecutePost=true;
                    return null;
                }
                // Fresh containers each run, so rows from an earlier response are not mixed in;
                // the arrays are sized to the entry count.
                mapPersonel_names = new HashMap<>();
                arrayListViews = new ArrayList<>();

                JSONArray jsonArray = jsonBox.getJSONArray("personels");
                radioExistingPersonels = new RadioButton[jsonArray.length()];
                profilePath=new String[jsonArray.length()];
                profileImageViews = new ImageView[jsonArray.length()];

                 for (int i=0;i<jsonArray.length();i++){
                     final int index = i;
                    // Each entry's row is built inside a runnable posted with runOnUiThread,
                    // because inflating and editing views belongs on the UI thread.
                    Thread thread = new Thread(){
                        public void run(){
                            SelectPersonActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        JSONObject jsonObject = jsonArray.getJSONObject(index);

                                        radioGroupPersons = findViewById(R.id.radiogroup_persons);

                                        LayoutInflater inflater = getLayoutInflater();
                                        View view = inflater.inflate(R.layout.select_person_layout,radioGroupPersons,false);

                                        TextView textPersonelName = view.findViewById(R.id.textview_personel_name);
                                        RatingBar ratingBar = view.findViewById(R.id.rating_personel_stars);
                                        // Displayed name is "name" and "family" joined by a space,
                                        // and the same string is stored in the map.
                                        String name = jsonObject.getString("name")+" "+jsonObject.getString("family");
                                        int personel_id = Integer.valueOf(jsonObject.getString("id"));
                                        textPersonelName.setText(name);
                                        ratingBar.setRating(Float.valueOf(jsonObject.getString("stars")));
                                        ratingBar.setNumStars(5);

                                        //Profile Pictures
                                        ImageView imageViewProfile = view.findViewById(R.id.imageview_profile);
                                        String profilePic = jsonObject.getString("profile_pic").trim();
                                        String profile_photo_path ="https://api.cleaning-service.example/profiles/";
                                        // An empty profile_pic falls back to the default image
                                        // file name appended to the profiles base path.
                                        profile_photo_path += (profilePic.equals("")) ? "default_profile_75.png" : profilePic;
                                        profilePath[index] = profile_photo_path;
                                        profileImageViews[index] = imageViewProfile;

                                        final RadioButton radioPerson = view.findViewById(R.id.radio_person);
                                        // A generated id keeps buttons from repeated inflations
                                        // distinct, which VerifyChecks relies on; the tag keeps
                                        // the server id as a string.
                                        radioPerson.setId(View.generateViewId());

                                        radioPerson.setTag(jsonObject.getString("id"));
                                        radioExistingPersonels[index] = radioPerson;
                                        arrayListViews.add(view);
                                        mapPersonel_names.put(personel_id,name);

                                    }catch (Exception es){

                                    }


                                }
                            });
                        }
                    };
                    thread.run();

                    }

            } catch (Exception e) {
                // Any network, parsing or JSON failure takes the same fallback as a server error
                // and suppresses onPostExecute's work.
                selected_personel=-1;
                selected_personel_name = "انتخاب توسط شرکت";
                gotoLastActivity();
                dontExecutePost=true;
                e.printStackTrace();
                return null;
            }

            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The fallback already navigated away, so nothing is built.
            if(dontExecutePost){
                return;
            }
            radioGroupPersons = findViewById(R.id.radiogroup_persons);
            radioGroupPersons.removeAllViews();
            // An empty result list also falls back to company selection.
            if(arrayListViews.size()==0){
                selected_personel=-1;
                selected_personel_name = "انتخاب توسط شرکت";
                gotoLastActivity();
                return;
            }
            for (int i=0;i<arrayListViews.size();i++){
                // Each row is inserted at index 0, so the final order is reversed: views A, B, C
                // appear as C, B, A.
                radioGroupPersons.addView(arrayListViews.get(i),0);
            }
            // Null slots come from entries whose row-building threw.
            for (RadioButton rb : radioExistingPersonels)
            {
                if(rb!=null)
                    rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        VerifyChecks(buttonView.getId(),isChecked);
                    }
                });
            }

            // Photos are requested only after their ImageViews are attached to the group.
            LoadProfiles();
        }
    }
    //</editor-fold>
}
