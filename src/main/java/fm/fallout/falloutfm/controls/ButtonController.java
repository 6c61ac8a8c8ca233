/*
 * Turns taps on the player's buttons into Model calls and keeps the play button's look in step
 * with the player. onClick dispatches by view id, and the play button sends playClicked(false)
 * when the player is PLAYING and playClicked(true) otherwise. As a PlayerService state listener,
 * OnStateChange ignores its arguments, reads the state from the Model, and switches the play
 * background and the light_refl image on the UI thread. The constructor calls it once so the
 * buttons match the state at once.
 */
package fm.fallout.falloutfm.controls;

import android.view.View;
import android.widget.ImageView;

import fm.fallout.falloutfm.MainActivity;
import fm.fallout.falloutfm.R;
import fm.fallout.falloutfm.core.Model;
import fm.fallout.falloutfm.core.PlayerService;

public class ButtonController implements View.OnClickListener, PlayerService.OnStateChangeListener {
    private final static String TAG = "ButtonController";
    /**
     * Taken from Model.getInstance, so the Model must be initialized before a controller is built.
     */
    private Model model;

    public ButtonController() {
        model = Model.getInstance();
        // Null arguments do no harm because the handler reads the state from the model, but
        // MainActivity.getInstance must already be set.
        OnStateChange(null, null);


    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.button_back:
                backClick();
                break;

            case R.id.button_share:
                model.shareClicked();
                break;

            case R.id.button_prev:
                prevClick();
                break;

            case R.id.button_play:
                playClick();
                break;

            case R.id.button_next:
                nextClick();
                break;

            case R.id.min_volume_button:
                minVolumeClick();
                break;

            case R.id.max_volume_button:
                maxVolumeClick();
                break;
        }
    }

    private void backClick(){
        // Same effect as the hardware back key: the task moves to the background.
        MainActivity.getInstance().onBackPressed();
    }

    private void shareClick(){
    }

    private void prevClick(){
        model.prevClicked();
    }

    private void playClick(){
        // Any state other than PLAYING, including a stopped or idle player, asks the model to
        // start playing.
        if(model.getPlayerState() == PlayerService.State.PLAYING)
		{
			model.playClicked(false);
		}
        else
		{
			model.playClicked(true);
		}
	}

    private void nextClick(){
        model.nextClicked();
    }

    private void minVolumeClick(){
        // 0f and 1f are the two ends of the range that VolumeControl also clamps to.
        model.setVolume(0f);
    }

    private void maxVolumeClick(){
        model.setVolume(1f);
    }


    @Override
    public void OnStateChange(final PlayerService.State newState, final PlayerService.State oldState) {

            // View changes are posted to the UI thread, since the state change can arrive from
            // another thread.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ImageView image =  MainActivity.getInstance().findViewById(R.id.light_refl);
                    // States other than PLAYING, STOP and IDLE leave the button background and the
                    // reflection image as they are.
                    if(model.getPlayerState() == PlayerService.State.PLAYING){
                        MainActivity.getInstance().setButtonPlayBG(R.drawable.play_pressed);
                        image.setVisibility(View.VISIBLE);
                    }
                    else if(model.getPlayerState() == PlayerService.State.STOP || model.getPlayerState() == PlayerService.State.IDLE){
                        MainActivity.getInstance().setButtonPlayBG(R.drawable.button_play);
                        image.setVisibility(View.INVISIBLE);
                    }
                }
            });

}
}
