/*
 * Abstract splash screen that shows a short intro, fetches remote configuration and hands the
 * decoded result to a subclass through launchContent. onCreate sets up the views and animations,
 * derives a country code from the telephony network, and then either shows a no-internet dialog or
 * creates the ApiClient and calls fetchConfig. A successful response body is stored and then
 * decoded. On failure, the last stored body is used, or the built-in fallbackData when nothing is
 * stored. handleData either launches content or shows a server-down dialog that closes the
 * activity, and apiClient must exist before fetchConfig is called.
 */
package com.WelroDor.SLetterWallpaper.crypto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.WelroDor.SLetterWallpaper.R;
import com.WelroDor.SLetterWallpaper.api.ApiClient;
import com.WelroDor.SLetterWallpaper.api.Decryptor;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public abstract class SplashActivity extends AppCompatActivity {

    protected InterstitialAd interstitialAd;
    /**
     * Assigned in onCreate only when a network is available; fetchConfig dereferences it, so
     * calling fetchConfig before that throws a NullPointerException.
     */
    protected ApiClient apiClient;

    /**
     * Writes under the key bkpad, separate from the data key used by saveData and loadSavedData,
     * in the same preferences store built with the same arguments.
     */
    public void saveBackup(String data){
        EncryptedPrefs prefs = new EncryptedPrefs(getApplicationContext(), "preferences", "AOIFDc8795ZD5", true);
        prefs.put("bkpad", data);
    }

    /**
     * Receives the decoded text; the flag is true only when the built-in fallbackData was used,
     * and false for both fresh and cached server data.
     */
    public abstract void launchContent(String data, Boolean bkp);

    public void fetchConfig(String appPackage, String country){

        // The call returns at once and the result arrives later through the callback; Retrofit's
        // Android default delivers callbacks on the main thread, where the dialogs and
        // launchContent can touch the UI.
        apiClient.service.sendHello(appPackage, country, new Callback<JsonElement>() {
            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                Log.e("Fail", "Fail");

                // A cached body takes priority over the built-in fallback, and it is passed with
                // isFallback false, so the subclass cannot tell it apart from a fresh response.
                String s = loadSavedData();
                if (s != null && !s.isEmpty()){
                    handleData(s, false);
                }else {
                    handleData(fallbackData, true);
                }
            }
            @Override
            public void success(JsonElement jsonElement, Response response) {

                // Uses the raw body bytes rather than the parsed jsonElement, so the cached and
                // decoded text is exactly what the server sent; the cast assumes a TypedByteArray
                // body, and the bytes become a string with the platform default charset.
                String data = new String(((TypedByteArray) response.getBody()).getBytes());
                // Saved before decoding, so even a body that later fails to decode replaces the
                // previous cache and is reused on the next failed request.
                saveData(data);
                handleData(data, false);
            }
        });


    }

    // decrypts the payload and URL-decodes the result
    public String decodeData(String s){
        // Both steps share one catch, so p ends as null if decryption or the UTF-8 conversion
        // fails, or as the decrypted but still URL-encoded text if only the URL decoding fails.
        Decryptor decryptor = new Decryptor();

        String p = null;
        try {
            p = new String(decryptor.decrypt(s), "UTF-8");
            p = URLDecoder.decode(p, "UTF-8").replace("\\/", "/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    public void handleData(String s, Boolean isFallback){

        String decodedData = decodeData(s);
        // A null result from a failed decryption counts as empty here too, and either case leads
        // to the server-down dialog instead of launchContent.
        if (decodedData != null && !decodedData.isEmpty()){
            launchContent(decodedData, isFallback);
        }else {
            showServerDownDialog();
        }
    }

    /**
     * Each call builds a new EncryptedPrefs with the same file name and arguments, so saveData,
     * loadSavedData and saveBackup all work on one store under different keys.
     */
    public void saveData(String data){
        EncryptedPrefs prefs = new EncryptedPrefs(getApplicationContext(), "preferences", "AOIFDc8795ZD5", true);
        prefs.put("data", data);
    }

    public String loadSavedData(){
        EncryptedPrefs prefs = new EncryptedPrefs(getApplicationContext(), "preferences", "AOIFDc8795ZD5", true);
        // Returns whatever the store yields for a missing key; the failure callback treats null
        // and empty the same, as having no cache.
        return prefs.get("data");
    }

    /**
     * Both the Okay button and cancelling, for example with the back key, finish the activity, so
     * the user never stays on the splash screen without content.
     */
    public void showServerDownDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Oops, our server is down for maintenance. Please check back later, thank you!");
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Checks only that some network reports connected or connecting, not that the server is
     * reachable, so fetchConfig still needs its failure path; getActiveNetworkInfo gives null when
     * no network is active.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Shown instead of sending any request, so with no network neither the cached data nor
     * fallbackData is used and the activity just closes.
     */
    public void showNoInternetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your device is not connected to the internet. Please check your internet connection and try again.");
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * When false, onCreate hides the brand overlay at once and attaches no brand click handlers.
     */
    boolean linksEnabled = false;

    /**
     * Encoded configuration passed to handleData with isFallback true only when the request fails
     * and nothing is cached; it goes through the same decodeData path as a server response.
     */
    String fallbackData = "4f1e7034eb61edc425722ad958d33fbea0c946f662b0eb809649afc4c421650fb4b187476dc5ca2c83c6471604f83158fbfc69af70d99426ca22ab7bd218de6ab587a09345f7ab7dbad59dd35e271cfec37f14c6e492184de540025e7f1a84367f0a9dc099b88b1b18f4a9cb36f8938c33c9d7354c26ace9c71fc3c1e7fa8daab44fbe743361557b2c4cabffdca5cc196454c10dc6c3baaeff885eb0fda3afedf84192662bb54e32dc9bfb3d5be411d70cc1e9c7a16f543d90a8cd8cf8740b57909b524e480e922b4720fe9e308f9ff5837ebdb00e7bdf307d8f23d47735db0f368c2286dd234a9676545e9c29918e1bd8ea716f483efd7ee42f6b0c43e480a43547fded4e2ff36a8f650ceb0b28b43cfcdd7b1265d413ec8b089e230802ea96f8b74e778165b2eb0e69a6a76dad491995ea76b1eda59007de5f20551a2aa28b171c2b582d1544ec7048ae472fd3fc50c91790e3096104552f986452451b4b8af42b4b0648b8f10b2925b5722c6176b3ab62f1d569407a396e5ff022e7309325f9f93fca417e6b9339b84098a6913cc405ae216f88d8cd076c37b09c595230194fefa69be97833d184085015562a5f0faa0c609c22203b0455c12c8eea2fbc8629c158cb56ca87fe24ca5d7fa990d762492d00851b434fbdab91545b47c7fe40d9107d526f4e691943aae21c837e829d69008b7f137f20421117835e5a7bfb5c36ec41ed9318d24128bd2b48784ab51f1289d53733f91907043b6a2afa6b4bb777ce462e42329fd4b0b7cb65588fe0174618ebde6410506b46906f82b533be544e95862aef9fec78c6646c30c99de8c5219b72928a7b01626989fa619f9e935c62b4df613d01a19fa3713250fe46efaf2bf0613e8072ad6b9ab6735440e1eaa2689f6b06f9d7e87bb04ed1dde969c6347918b86146bb08240538a23c2d7c3b97762feb23d804281ce7d91ed80d5d14d83a95b6e15ad22551bde4a397eab4c26ac23c074a7e8a7e9433387c3fae78e4490aaaf8a3ee7ff8e915365c88de2d485bc5f98d89da412bb387bddaf2ab9244a476bb610941060d19f6b5ec41f1bbaf6a463153422ea2ac77e46f2e3e9f2a3cc4972e82edf20535a3cf5ef28ffcff86c1ddc836234413923c08cd9949de5ebc97517964a04788cea78adf4e37f003194211eeb733a42261137de10fb59312ca7517f63a225ace56de6d5d9dc01e15fa1eda4117019f1f1a3d034763dee9b3e1111f9acd5ee9a37f2f418f4a81d42d45f358716d81b953245484ab2aecba85cb1ce494dabeed3efba2dd6211f2df6eb62b23878a05eec7f18b75650a6ffaf6e327bc3f57bac5f7770a4763fc787e299e1bb74d3c26f46e4faba974ed6cf0bb62e1d306c87ea332c5988588b4c8cf3fe673135d960cb7646bc94665a289d505f72535103139b064e758863eaacf40078e80f84c18043a39b445ad96e3a6751f8834747bc438a556a34add9aadd9b885ccb583dd63c7e38aea179f25b541fda3c6f9778671960deafdd4bb21dfc7f967d6eb2b4bff7f3de64011868a7b4be197bceae98bc4b83adbf0dda52e5d035cf3524c218094d0107421451955391245bc943ef85c74d55a3f47342307be03c230f113975ee285f0a8c7c1b2d996e1c80dfc4881e92310abd7fbf6801266c105d8d5354e0e3746d4abc74c7e9db2a1307c8e1ed6cbd0d1bf1047f10e57315d9bf2e193bd0835f19ae47fd594e7f192e6bd0a3f87d251654f01e4d1543f53b4e6a6a3410e68bddae28acbd7b73aa04dd548fd803cd3e90df859caa0052045091fdede31589887815253f1d5ee2c155beb54c8575c320858342ece2571a22ba4065e350729e7310fa58e5cae4b2594c7fd49439cd191716ba450372fb0ba8045b327836c62e89353a5ce955bce270c65dad379fd4eae996808bea7953c3b28ec8f3e3efeee584fe470a1861a98fbf75e1ace0f94fcdfc53eba911c3940d02a133d976c74509b538c73b9810fdb6b7379bac594248eebcc616b695286903bf46cdc582fee6b52f4f16976a465bf19a5d093e029669d10c09839e69e5dc87b1d4d42d16ef337676e896afd7b3291ff0a195dcb2d388dac58c9c1b404af1cc26eb073387df7f6df39f9bcfbf1b92de70df63ca038e12b653710cb88a3e377f024324a95ddf948b7deae8060a7d23b946d8d9b7af05569c2f2ab2b13ddf028aef207ca58c6e0080175efb0d493ba8083e4239f76f747883d8fe7ec9ef4f174a2a51c62920c52d3eed7cd58f92c8c2dd5a8450e64c59bb2d023972b58abfed6ebc4471d46364e1f149709b75b99d9261e07a7ccd7427daf5abf521d9873a2a4c6b5d2a0dd28e273b1b6bc5b3b6b1b39e548463ffe817618ef0a50774f2f301ddf84195962b82c8276221680c84248daf9050006d2de57af3b44a95a44787a26e755c995d0c49c47831a7cbf623b5770e105e3b87c90e328102b3242eef3c0be2b525b09a7d6a681ea924745961ad09b5ed298ff105817c1849ef17b09ae4a769eb5a0eebc429502c2bddbe276a0a5f36eadeb441a2f59aab6b88fd678bf60831dbbaf7ceaad6e5f5f26a332df539052ac2967c3501d49d6eb053fd2bd7df891ba7f31b21cfaf2e5b5afa7131a73da2ac9e60a301e097eaffb1fda37016990bdb7122a74589e76d83520f99841621cd62e92ccd43e86471fe708562c1b6023aaf97cde4050e80b38e169e7de421093a7fdf5fcc8d967da8b4401244f87a3ad74f74fdd5356ab30c2d89ca9d3cafd22d99bbc1955ca418a9f2ece07dd776c823d73babfc72da6e7bb55c018ee054837c90b5b9fcd9c03f4033fcb7ead47a18f9ce7e9a28ed4316a91398334c7e2cec71145102662e25df13087bef27f72b4bee1dd75d7375b40f5fbb8446996aaeb85bebc9799ece44bd8716b22ce0692717dc6ee13a295da0f4ac4a19b82b2311ad8efc9e32206fc7bff9956679cdffb633c0124415730761524514ffedd5444f84a9fc3606f0c305e445afc4691b265b4c825f6b14c75e5ca1f0e7640cb582bedd50b977e242da0e3d9475438e28ef8dae0f1bbf9927a3f58e0e75947af430cf9ea7a32fb70cd24e828b19d8be2761e4e8014e07bace981a30b4bc9ec474834cd9a48c0c8155e4c64b4fb552494b80bd7fb280306c15ed46e80dbe8e34ea4e9c0f819630656cbacc760c3e1a0ada79899265b9eb900d7ad5a8f80c3ac06bf9f8ea6b97308753e723789323cb481de56d471eb7dfbfdeb8dfcbb3c66848c5f1997f364862d072477325cf975c2f3591d42ca9c62507392f95f41e9933adeaa5f94d5887c600fe508dd6eb42a4aa4d3f6621602d780f132ac6c61c1f8cf7acab93f36f520deebe802f55360cf51a7e125c49283b709c4fa6b5d5047f42df16d66103def79f5cf3cec270fe722ab44d22977d5d0a8ceca6fe8aa7042028a8b5daaf2c598fd00d6966739750d0ff85db4a16e2e014f5dc5d60d041b7c69aa8a38582927e8504f8d429286f9dd1a79c879c4c375099c15fb3d0cdc6cff31dadbc7806a0dd1a6f96d1e988b8fdfee0f6cda461d351d3f7aba8e96f64a8c9f9a3722671fbd58683767b3f2537112b4fa8be53db239df34a8d1da3964118c2cab5789a5592cb2b42dc359f604c5013f0565e1441359aa1002aac161e0e374ed351f5758a2eeb4145da615a22cbaedaca0e26e20b80b0a7bb37c4480493bfa3138cfe57e4e30f6ed780a650450ef01977b6653535c06403e8f3cd2063ffb68eff229d5fb835e2d7b6bb3ef2738c460aef30b6a1df13502ff1f582e96cb8421b325750cbe2b4c74ec30b06e7790130c1bd6d7e16eeb78ff66098fb4045e5b9bd47e83b54029aba8894ce8e44997889ed19717830028465fc111e085356b7f2d674bf8c75803105010c3e5e9e418266d0b573e10fae15e92638c1b1cd9b399be409a0b6598edeaa564d8b2b1647c267a391d1805d97427229e99099e60612d66b613275191077431cc9c5fa5b709661097aeff40d574abcc33f3520b64ec8b6365ee08d5b64e549ac1a7905b54e0d58b3b2600e3dd685115f1d44985a97dff65c8fc5dcac4cded78d2e51063bb1c35b5885221e9e325d5de7aa25413cf951ea0e27d9c4d45fdc76928dec8ac045c229fe4d04447c0d054b94f5b395246776e0427736179309180f57b65023d45c6a5ca4a27219c1744303c018f58bae7fa9757dd6abc88d5871ab5a880354a08875b83e61fa229448c826701a8dda04e5e580ae00e8a62e6b6b2172edc6b0cf5d47c6bdb5a6cd8d96451d0a1095f1b2bf23c924aa271fbceb353824f2b6816fe9e486ac63272fe703f3e09849a97193c5cb06f3a75c490296a43b3d66b5991a09db9152acb3f1947db3d3279ce8f01787bf26b887c238e2353084d939555eba539265a0bae0c3ec8848122f0ef8fc9a284bcc654d0b5d368915552f268bd330b81c0b410c3a46aade4bfe8613c2177ce51f411e5fe7a8da4bfb6534f5ae2892ff317ea1be5041ae0c8620287cf2446ef9d25524dd969052bd1a198cee0076cf66873b1e710343126dac7196ec3cbcff354b2563395ec2ee3eee010eb8055b71ccf3d30f26224fd4c7b78cc972887f4dcf647b95d0db70408276168aa13b67ba20a5a12d218e8b68b5c33738547cdebb1a9989021f8d4a4a008fcf95973a2c9031fb1a0eb15104c6143c49b0faa351606bbbef129078c735590821f871606bade0a084bd991401e06d1f46b7693c61fed371a0dddc5fc63f73589212fd6db853d1aca0625aa67a13cbcc7962ffb11b73116ef79b833f860b2fe3b92481eaa670bd46b10469b870ec508d642dc6d55573ba2b02068bf46cec4dad1b54d40fa5b0c9c30ea76c973230ef0466a5d849c0fc66d775f806dd0ae0e2c935583d09529e48bcb3763b99cc948f6040a516291ba31d62510f992bf13105f0c56ed801af7faaa332abe4eb1a166033576572ab2c7eb25e4c503d188fc05b8991a03032c148b2c95b42c76221d55838464d955d3bfc6ecbf622e7a1284d0fcb0519ebaeb018680b5d91c01eefa060f7ea4845c05a3da6ba7216a1aa39c2f6e710a2dfde7ef4bfd7bee064f6d90c48e956c21fc0e1ddb91c67c7e44c3daa320eaa7e65c4458dc387bd6f08cdfcd0dad813fd221f66867d8168f882801db7a464edd2edfe2a4d7e8644d318d1314fd8a4ed95abbdb5627deab243eb17b1f7a2e9223d4262f02678d896518fe013800b2ab6813df732abe6c2bdb7567caa6a36bfa1d6dbb6cc864368a3cbf7f9025384966ef7c030f3ee10a681bb67e05545ebdf307665b589febd027";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the splash layout is laid out full screen from its first
        // frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        final ImageView logo = findViewById(R.id.logo);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final ImageView brandLogo = findViewById(R.id.logo_appygen);
        final RelativeLayout overlay = findViewById(R.id.overlay);
        final TextView brandText = findViewById(R.id.text_appygen);
        final TextView brandUrl = findViewById(R.id.url_appygen);


        final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);

        // With links enabled, the brand views stay visible and clickable for 2500 ms before the
        // overlay fades; otherwise the same end state is reached at once in the else branch.
        if (linksEnabled){

            brandLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the brand site in a browser and appends this app's package name as the
                    // utm_content value.
                    intent.setData(Uri.parse("https://splashbuilder.example?utm_source=ag_mobile_app&utm_medium=splash_screen&utm_medium&utm_content=" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                }
            });

            brandText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://splashbuilder.example?utm_source=ag_mobile_app&utm_medium=splash_screen&utm_medium&utm_content=" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                }
            });

            brandUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://splashbuilder.example?utm_source=ag_mobile_app&utm_medium=splash_screen&utm_medium&utm_content=" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                }
            });

            final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);

            Handler handler = new Handler();
            // Only the visual change is delayed; fetchConfig is called later in this same onCreate
            // without waiting, so launchContent can run while the overlay is still shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // Hidden only when the fade ends, so the fade-out stays visible;
                            // hiding the overlay stops it from covering the logo and spinner
                            // beneath.
                            brandLogo.setVisibility(View.GONE);
                            overlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    overlay.startAnimation(fadeOut);
                    logo.startAnimation(fadeIn);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    // SRC_IN keeps the spinner drawable's shape and replaces its colour with
                    // white.
                    progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    progressBar.bringToFront();
                }
            }, 2500);

        }else {
            brandLogo.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
            logo.startAnimation(fadeIn);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            progressBar.bringToFront();
        }

        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkCountryIso gives the ISO country code of the registered mobile network, and an
        // empty string when there is none, for example on a device without a SIM.
        String countryId = manager.getNetworkCountryIso();


        try{
            // UTF-8 is always present on Android, so this call does not throw in practice and
            // countryId keeps the network value.
            countryId.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            countryId = "unk";
        }


         // An empty code is replaced with unk so the cc query parameter is never blank, for
         // example cc=unk instead of cc= on a device without a SIM.
         if (countryId.isEmpty()){
             countryId = "unk";
         }


        if (isNetworkAvailable())
        {
            // The client is created only on this branch, just before fetchConfig, which sends this
            // app's package name as pkg and the code as cc, for example cc=us.
            apiClient = new ApiClient();
            fetchConfig(getApplicationContext().getPackageName(), countryId);
        } else {
            showNoInternetDialog();
        }


    }
}
