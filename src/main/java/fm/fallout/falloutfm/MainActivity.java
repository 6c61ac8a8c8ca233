/*
 * Hosts the radio player's single screen. onCreate picks a layout by screen aspect ratio, builds
 * the Model, and wires a partial wake lock, a Facebook share button, an ad banner and music-stream
 * volume keys. A static instance field, set early in onCreate, lets other classes such as
 * ButtonController reach the activity to find views, register click listeners and change the play
 * button background. After the root layout's first layout pass the model is told views have
 * dimensions. onResume repeats that call, refreshes stream info, takes the wake lock and
 * re-applies fullscreen, and onPause releases the lock.
 */
package fm.fallout.falloutfm;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import fm.fallout.falloutfm.controls.ButtonController;
import fm.fallout.falloutfm.core.Model;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and never cleared, so getInstance returns the activity that last ran
     * onCreate, and null before any has.
     */
    private static MainActivity instance;

    /**
     * Created in onCreate, acquired on each resume and released on each pause, so every acquire is
     * matched by one release.
     */
    private PowerManager.WakeLock wakeLock;
    private Model model;
    private View rootLayout;
    private static final String APP_ADS_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every detectable thread and VM violation is checked. No penalty is set on either
        // builder, so the builder's default of logging applies.
        StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder()
                        .detectAll()
                        .build());
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .detectAll()
                        .build());

        // Published before super.onCreate so code run during creation can already reach the
        // activity through getInstance.
        instance = this;
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());


        Display disp = getWindowManager().getDefaultDisplay();
        int dispHeight;
        int dispWidth;

        Point size = new Point();
        // getRealSize counts the system bar areas too. Where that method is missing, the
        // NoSuchMethodError fallback uses the older getHeight and getWidth.
        try {
            disp.getRealSize(size);
            dispHeight = size.y;
            dispWidth = size.x;
        } catch (java.lang.NoSuchMethodError err) {
            dispHeight = disp.getHeight();
            dispWidth = disp.getWidth();
        }

        // Height over width. A 1920x1080 portrait screen gives 1.7778 and takes activity_main2. A
        // 2160x1080 screen gives 2.0, which is 0.22 away, and takes activity_main. Only ratios
        // from about 1.678 to 1.878 choose the second layout, so landscape (about 0.56) never
        // does.
        float aspect = (float)dispHeight / dispWidth;

        // Screens close to 16:9 get their own layout
        if (Math.abs(aspect - 1.7778)  <= 0.1)
            {
                setContentView(R.layout.activity_main2);
            }
        else
            {
                setContentView(R.layout.activity_main);
            }


        // Must follow setContentView, and both layouts must contain a view with this id, because
        // it is dereferenced below.
        rootLayout = findViewById(R.id.rootLayout);

        // If Model.initialize throws, the message is only logged and model is left unassigned.
        try{
            model = Model.initialize();
        }
        catch (Exception e){
            Log.d("MAIN_ACTIVITY", e.getMessage());
        }
        if(wakeLock == null){
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock  = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainPartialWakeLock");
        }



        ViewTreeObserver vto = rootLayout.getViewTreeObserver();

        // The listener removes itself after its first call, so viewsHaveDimensions runs once here,
        // at the first moment view sizes are known. Later layout passes do not trigger it;
        // onResume calls it separately.
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
            @Override
            public void onGlobalLayout () {
                model.viewsHaveDimensions();
                rootLayout.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
            }
        });

        ShareButton fbShareButton = findViewById(R.id.button_fb);

        // The share button gets fixed link content with a localized description, and the Facebook
        // widget does the sharing when pressed.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://www.facebook.com/exampleradio/"))
                .setContentDescription(getResources().getString(R.string.fbDescription))
                .build();

        fbShareButton.setShareContent(content);

        // Hardware volume keys adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        MobileAds.initialize(getApplicationContext(), APP_ADS_ID);
        AdView adView = findViewById(R.id.adView);
        // Each ad request lists this device's ANDROID_ID string as a test device.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AdRequest adRequest  = new AdRequest.Builder().addTestDevice(androidId).build();
        // A NullPointerException from loading the ad, for example when adView is missing from the
        // chosen layout, is logged instead of ending onCreate.
        try{
            adView.loadAd(adRequest);
        }catch (NullPointerException e){
            Log.d("MAIN_ACTIVITY", e.getMessage());
        }


        // Stream rows are built only once the Model reports its configuration as loaded.
        if(model.isConfigLoaded()){
            model.setupStreamLayout(model.getStreams(), true);
		}


    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the activity and
        // its model stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Held from resume to pause only.
        if(wakeLock != null)
            wakeLock.acquire();

        // Each return to the foreground refreshes stream info and re-reports view sizes.
        // Fullscreen flags are re-applied because leaving the activity can bring the system bars
        // back.
        model.updateStreamsInfo();

        model.viewsHaveDimensions();
        AppEventsLogger.activateApp(this);
        setFullscreen();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(wakeLock != null){
            wakeLock.release();
        }
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        // Stream rows are cleared from stream_layout before the activity is torn down.
        LinearLayout streamsLayout = findViewById(R.id.stream_layout);
        streamsLayout.removeAllViews();
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // Volume keys go to the model but are not consumed: falling through to super still
            // passes the event to default handling.
            switch (keyCode) {

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    model.onVolumeKey(keyCode);
            }

            return super.onKeyDown(keyCode, event);
        }

    /**
     * Uses the fullest fullscreen mode the platform offers. From KitKat on this is sticky
     * immersive with navigation hidden. From Honeycomb it hides the status bar and lays out behind
     * it. Before Honeycomb it sets the window's FLAG_FULLSCREEN.
     */
    public void setFullscreen(){

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
        else{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    /**
     * One controller serves all seven buttons and tells them apart by view id in its onClick.
     */
    public void registerButtonsListener(ButtonController controller){
        findViewById(R.id.button_back).setOnClickListener(controller);
        findViewById(R.id.button_share).setOnClickListener(controller);
        findViewById(R.id.button_prev).setOnClickListener(controller);
        findViewById(R.id.button_play).setOnClickListener(controller);
        findViewById(R.id.button_next).setOnClickListener(controller);
        findViewById(R.id.min_volume_button).setOnClickListener(controller);
        findViewById(R.id.max_volume_button).setOnClickListener(controller);
    }

    /**
     * BG is a drawable resource id; ButtonController passes play_pressed or button_play according
     * to the player state.
     */
    public void setButtonPlayBG(int BG){
        Button button = findViewById(R.id.button_play);
        button.setBackgroundResource(BG);
    }
}
