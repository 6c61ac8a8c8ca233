/*
 * Coordinates the app's UI and playback as a singleton. initialize creates the controls and asks
 * Config to load; when the config arrives, one StreamView per stream is added to the layout, the
 * first is selected, track info is fetched for each, and PlayerService is started and bound. Once
 * bound, the service gets the selected URL, and this class, the button controller and the volume
 * manager are registered as its state listeners. Clicks, next and previous, and play requests from
 * the activity go through this class to the service, and each switch to PLAYING refreshes the
 * track info of every stream.
 */
package fm.fallout.falloutfm.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;

import fm.fallout.falloutfm.MainActivity;
import fm.fallout.falloutfm.R;
import fm.fallout.falloutfm.controls.ButtonController;
import fm.fallout.falloutfm.controls.StreamView;
import fm.fallout.falloutfm.controls.VolumeControl;

import java.util.ArrayList;

/**
 * Контролирует состояние приложения
 */
public class Model implements View.OnClickListener, PlayerService.OnStateChangeListener {

    public static final String SHARE_LINK = "https://social.example/radio-app/";

    private static Model instance = null;
    /**
     * Starts true so the public constructor throws; initialize clears it only while it creates the
     * instance.
     */
    private static boolean lock = true;

    private MainActivity mainActivity;
    private PlayerService playerService;
    private VolumeControl volumeControl;
    private VolumeManager volumeManager;
    private ButtonController buttonController;
    private StreamView selectedStreamView;

    private ArrayList<Stream> streams;
    private ArrayList<StreamView> streamViews;
    /**
     * Position of the selected view within streamViews; nextClicked and prevClicked wrap it
     * around.
     */
    private int currentStreamIndex;
    private boolean configLoaded;

    /**
     * On first load the service is not bound yet, so selecting the first view only marks it
     * active; its URL reaches the service in onServiceConnected. OnConfigError does nothing, so no
     * views are built.
     */
    private Config.ConfigListener configListener = new Config.ConfigListener() {

        public void OnConfigLoaded() {
            configLoaded = true;
            streams = Config.getInstance().getStreams();
            setupStreamLayout(streams, false);
            startPlayerService();
        }

        public void OnConfigError() {

        }

    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The cast relies on startPlayerService binding to PlayerService, whose onBind returns
            // a PlayerServiceBinder.
            playerService = ((PlayerService.PlayerServiceBinder) iBinder).getService();

            if (playerService != null){

                playerService.addOnStateChangeListener(buttonController);
                // Model itself is added only here because the instance persists, while the
                // controller and volume manager are re-added by _initialize each time they are
                // replaced.
                playerService.addOnStateChangeListener(Model.this);
                playerService.addOnStateChangeListener(volumeManager);

                if(selectedStreamView != null)
                    playerService.setStreamURL(selectedStreamView.getStreamURL());

            }

        }

        public void onServiceDisconnected(ComponentName componentName) {

        }

    };


    public Model() throws Exception {
        if(Model.lock)
            throw new Exception("Use getInstance() method");
    }

    public static Model getInstance(){
        return instance;
    }

    /**
     * A second call reruns _initialize on the existing instance, which creates fresh controls and
     * hands them to a connected service in place of the old ones. Config.initialize is then a
     * no-op unless the config failed to load, so the config listener does not fire again.
     */
    public static Model initialize() throws Exception {
        if(instance == null){
            Model.lock = false;
            instance = new Model();
            instance._initialize();
            Model.lock = true;
        }else {
            instance._initialize();
        }

        return instance;
    }

    private void _initialize(){
        // The old controller and volume manager are removed before the fields are replaced, as
        // removal needs the same objects that were added.
        if(playerService != null){
            playerService.removeOnStateChangeListener(buttonController);
            playerService.removeOnStateChangeListener(volumeManager);
        }
        // MainActivity.getInstance must already return the activity, since it is used for Config
        // and for button registration.
        mainActivity = MainActivity.getInstance();
        volumeControl = new VolumeControl();
        buttonController = new ButtonController();
        volumeManager = new VolumeManager();
        Config.initialize(mainActivity, configListener);
        mainActivity.registerButtonsListener(buttonController);
        if(playerService != null){
            playerService.addOnStateChangeListener(buttonController);
            playerService.addOnStateChangeListener(volumeManager);
        }
    }

    /**
     * onBind returns only the binder made in onStartCommand for ACTION_PLAY, so the service is
     * started with that action before it is bound, through the application, as the binding
     * outlives the activity.
     */
    private void startPlayerService(){
        Intent intent = new Intent(mainActivity, PlayerService.class);
        intent.setAction(PlayerService.ACTION_PLAY);
        mainActivity.startService(intent);
        mainActivity.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_IMPORTANT);
    }

    public void viewsHaveDimensions(){
        volumeManager.setInitVolume();
    }

    public void onVolumeKey(int keyCode){
        volumeManager.onVolumeKey(keyCode);
    }

    public void playClicked(boolean play){
        if(playerService != null){
            if(play){
                playerService.play();
            }else{
                playerService.stop();
            }
        }
    }

    public void nextClicked(){
        int count = getStreamViewsCount();
        // Example: three views and index 2; next makes it 3, which wraps to 0, and that view is
        // selected and played through onClick. With no views nothing happens.
        if(count > 0){
            ++currentStreamIndex;
            if(currentStreamIndex >= count) currentStreamIndex = 0;
            StreamView streamView = getStreamView(currentStreamIndex);
            if(streamView != null){
                onClick(streamView);
            }
        }
    }

    public void prevClicked(){
        int count = getStreamViewsCount();
        if(count > 0){
            --currentStreamIndex;
            // Example: index 0 with three views becomes -1 and wraps to 2.
            if(currentStreamIndex < 0) currentStreamIndex = count - 1;
            StreamView streamView = getStreamView(currentStreamIndex);
            if(streamView != null){
                onClick(streamView);
            }
        }
    }

    public void shareClicked(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_LINK);
        shareIntent.setType("text/plain");
        String title = mainActivity.getResources().getString(R.string.share_choser_title);
        Intent chooser = Intent.createChooser(shareIntent, title);
        // Verify the intent will resole to at least one activity
        if (shareIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
            mainActivity.startActivity(chooser);
        }
    }

    public void setVolume(float volume){
        volumeManager.setVolume(volume, true);
    }

    public void audioBecomingNoisy() {
        if(playerService != null)
            playerService.stop();
    }

    public ArrayList<Stream> getStreams() {
        return streams;
    }

    /**
     * streamView must not be null. Picking a different view calls stopForStreamChange, which,
     * unlike stop, keeps needToUnregisterAll unset. Re-picking the same view stops nothing.
     */
    public void setSelectedStreamView(StreamView streamView) {
        if(selectedStreamView != null && selectedStreamView != streamView){
            selectedStreamView.setActive(false);
            if(playerService != null) playerService.stopForStreamChange();
        }

        selectedStreamView = streamView;
        selectedStreamView.setActive(true);

        // setStreamURL replaces the service's player and sets READY_TO_PLAY, so a following play
        // starts the new stream.
        if(playerService != null)
            playerService.setStreamURL(selectedStreamView.getStreamURL());

        // changing index
        currentStreamIndex = selectedStreamView.getStreamIndex();
    }

    public void setupStreamLayout(ArrayList<Stream> streams, boolean updateOnly) {
        // streamViews is replaced on every call, but views are only built when the layout has no
        // children, so otherwise it stays empty.
        streamViews = new ArrayList<StreamView>();
        LinearLayout streamLayout = mainActivity.findViewById(R.id.stream_layout);

        if(streamLayout.getChildCount() == 0){
            int l = streams.size();
            for(int i = 0; i < l; ++i){
                StreamView streamView = new StreamView(mainActivity.getApplicationContext());
                streamView.setOnClickListener(this);
                streamView.setStream(streams.get(i));
                streamView.setStreamIndex(i);
                streamLayout.addView(streamView);
                streamViews.add(streamView);

                // With updateOnly, the view whose URL matches the earlier selection is marked
                // active and becomes selectedStreamView; nothing is selected afresh and no track
                // info is fetched.
                if(updateOnly && selectedStreamView != null){
                    if(streams.get(i).getStreamURL().equals(selectedStreamView.getStreamURL())){
                        streamView.setActive(true);
                        selectedStreamView = streamView;
                    }
                }
            }

            if(!updateOnly){
                if(streamViews.size() > 0){
                    setSelectedStreamView(streamViews.get(0));
                }

                setStreamInfo(streamViews);
            }
        }
    }

    public void updateStreamsInfo() {
        if(streamViews != null && streamViews.size() > 0){
            setStreamInfo(streamViews);
        }
    }

    private void setStreamInfo(ArrayList<StreamView> streamViews){
        int l = streamViews.size();
        for(int i = 0; i < l; ++i){
            StreamView streamView = streamViews.get(i);

            // Defaults shown when the URL is empty or processing fails, giving for example
            // "Unknown Artist - Title".
            class StreamInfo { StreamView view; String url; String title = "Title"; String artist = "Unknown Artist"; String trackNumber = ""; }
            StreamInfo streamInfo = new StreamInfo();
            streamInfo.view = streamView;
            streamInfo.url = streamView.getStreamURL();

            // One task per view, each carrying its own StreamInfo; doInBackground queries
            // TrackInfoProcessor off the main thread and onPostExecute writes the text to the view
            // and its Stream on the main thread.
            class TrackInfoTask extends AsyncTask<StreamInfo, Void, StreamInfo> {

                protected StreamInfo doInBackground(StreamInfo... params) {

                    StreamInfo result = null;

                    if(params.length > 0){
                        result = params[0];

                        TrackInfoProcessor tiProcessor = new TrackInfoProcessor();

                        if(result.url != null && !result.url.equals("")){
                            if(tiProcessor.process(result.url)){
                                result.artist = tiProcessor.getArtist();
                                result.title = tiProcessor.getTitle();
                                result.trackNumber = tiProcessor.getTrackNumber();
                                // cleanUp runs only after a successful process call.
                                tiProcessor.cleanUp();
                            }
                        }
                    }


                    return result;
                }

                protected void onPostExecute(StreamInfo result) {

                    if(result != null){
                        StreamView view = result.view;
                        view.setDescriptionText(result.artist + " - " + result.title);
                        Stream stream = view.getStream();
                        stream.setCurrentArtist(result.artist);
                        stream.setCurrentTitle(result.title);
                    }

                }
            }

            TrackInfoTask task = new TrackInfoTask();
            task.execute(streamInfo);
        }
    }

    public StreamView getStreamView(int index) {
        // Returns null before any views are built or for an index out of range.
        return (streamViews != null && index >= 0 && index < streamViews.size()) ? streamViews.get(index) : null;
    }

    public int getStreamViewsCount() {
        return streamViews != null ? streamViews.size() : 0;
    }

    public void onClick(View v) {
        // v must be a StreamView; setupStreamLayout sets this listener only on those views, and
        // next and previous pass them in too.
        setSelectedStreamView((StreamView)v);
        // Without a bound service a tap only changes the selection.
        if(playerService != null) playerService.play();
    }

    public VolumeManager getVolumeManager(){
        return volumeManager;
    }

    public void OnStateChange(PlayerService.State newState, PlayerService.State oldState) {

        // Each change into PLAYING refetches track info for every stream.
        if(newState == PlayerService.State.PLAYING){
            updateStreamsInfo();
        }

    }

    public boolean isConfigLoaded(){
        return configLoaded;
    }

    public PlayerService.State getPlayerState(){
        // Null until the service is bound.
        return playerService != null ? playerService.getState() : null;
    }

}
