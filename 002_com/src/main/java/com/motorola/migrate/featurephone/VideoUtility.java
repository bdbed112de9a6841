package com.motorola.migrate.featurephone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;

import java.util.Locale;

/**
 * Class Name: VideoUtility
 * Extends: Object
 * Interface: none
 *
 * Description: This class has common functionality for playing videos
 *
 */
public class VideoUtility
{
    protected static final int PAIRING_VIDEO_ID = 3;
    protected static final int MIDLET_VIDEO_ID = 4;
    protected static final int QR_VIDEO_ID = 5;
    protected static final int BT_VIDEO_ID = 1;
    protected static final int VIS_VIDEO_ID = 2;
    protected static final int START_DELAY = 200;
    protected static final int PAUSE_START_DELAY = 500;
    protected static final int START_MESSAGE = 200;
    protected static final int PAUSE_MESSAGE = 100;
    private static String TAG = VideoUtility.class.getSimpleName();
    private static PackageInfo pInfo = null;

    private static String serverUri = "https://help.example/hc/apps/migrate/index.php?av=";

    private static int sPairingVideoState = 0;
    private static int sMidletVideoState = 0;
    private static int sQrVideoState = 0;
    private static int sBtVideoState = 0;
    private static int sVisibilityVideoState = 0;

    private static Handler sHandler = new Handler(){

        @Override
        public void handleMessage (Message msg){

            switch(msg.what){

                case START_MESSAGE:
                {
                    ImageView pauseIcon = (ImageView) msg.obj;
                    pauseIcon.setImageResource(R.drawable.playicon);
                    pauseIcon.setVisibility(View.VISIBLE);
                    break;
                }

                case PAUSE_MESSAGE:
                {
                    ((ImageView)msg.obj).setVisibility(View.INVISIBLE);
                    Message msgg = Message.obtain(null, START_MESSAGE, 0, 0, msg.obj);
                    sHandler.sendMessageDelayed(msgg, START_DELAY);
                    break;
                }
                default:
                break;
            }

        }
    };

    /**
     * checks whether there is any connectivity to the server
     *
     * @param context context from Video class which invoked this method
     * @return True if there is connection, False if no connectivity
     */
    private static boolean isConnected(Context context) {

        context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Shows a toast saying there is a network error
     *
     * @param context Video Class from which this method is called
     */
    private static void showNetworkErrorDialog(Context context) {

        Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
    }

    private static Uri buildUrl(Context context,String video_id) {

        String strBrand = FLSPreferences.getFpBrandName(context);
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String migrateVersion = pInfo.versionName;
        String locale = Locale.getDefault().getLanguage()+"-"+ Locale.getDefault().getCountry();
        // now create uri with language to be passed with uri to videoview
        Uri videoUri = Uri.parse(serverUri+migrateVersion+"&video="+video_id+"&oem="+strBrand+"&hl="+
                locale);
        FLSUtils.v(TAG,"uri passed to Videoview=" + videoUri);
        return videoUri;
    }

    /**
     * Saves state of Midlet Video when onPause is called
     *
     * @param midlet handler to midlet videoview
     */
    public static void saveMidletVideoState(VideoView midlet) {

        // store current position where video stopped
        sMidletVideoState = midlet.getCurrentPosition();
        // never store zero as the saved position
        if(sMidletVideoState == 0) {
            sMidletVideoState+=1;
        }

    }

    /**
     * gets state of Midlet Video when onResume is called
     *
     * @param midlet handler to midlet videoview
     */
    public static void getMidletVideoState(VideoView midlet) {

        // seek to previous position of video
        midlet.seekTo(sMidletVideoState);
    }

    /**
     * Saves state of QR Video when onPause is called
     *
     * @param qr handler to qr videoview
     */
    public static void saveQrVideoState(VideoView qr) {

        // store current position where video stopped
        sQrVideoState = qr.getCurrentPosition();
        // never store zero as the saved position
        if(sQrVideoState == 0) {
            sQrVideoState+=1;
        }
    }

    /**
     * gets state of QR Video when onResume is called
     *
     * @param qr handler to qr videoview
     */
    public static void getQrVideoState(VideoView qr) {

        // seek to previous position of video
        qr.seekTo(sQrVideoState);

    }

    /**
     * Saves state of BT Video when onPause is called
     *
     * @param BT handler to BT videoview
     */
    public static void saveBtVideoState(VideoView BT) {

        // store current position where video stopped
        sBtVideoState = BT.getCurrentPosition();
        // never store zero as the saved position
        if(sBtVideoState == 0) {
            sBtVideoState+=1;
        }
    }

    /**
     * gets state of BT Video when onResume is called
     *
     * @param BT handler to BT videoview
     */
    public static void getBtState(VideoView BT) {

        // seek to previous position of video
        BT.seekTo(sBtVideoState);
    }

    /**
     * Saves state of Visibility Video when onPause is called
     *
     * @param visibility handler to visibility videoview
     */
    public static void saveVisibilityVideoState(VideoView visibility) {

        // store current position where video stopped
        sVisibilityVideoState = visibility.getCurrentPosition();

        // never store zero as the saved position
        if(sVisibilityVideoState == 0) {
            sVisibilityVideoState+=1;
        }
    }

    /**
     * gets state of Visibility Video when onResume is called
     *
     * @param visibility handler to visibility videoview
     */
    public static void getVisibilityVideoState(VideoView visibility) {

        // seek to previous position of video
        visibility.seekTo(sVisibilityVideoState);
    }


    /**
     * Saves state of Pairing Video when onPause is called
     *
     * @param pairing handler to pairing videoview
     */
    public static void savePairingVideoState(VideoView pairing) {

        // store current position where video stopped
        sPairingVideoState = pairing.getCurrentPosition();
        // never store zero as the saved position
        if(sPairingVideoState == 0){
            sPairingVideoState+=1;
        }
    }

    /**
     * gets state of Pairing Video when onResume is called
     *
     * @param pairing handler to pairing videoview
     */
    public static void getPairingVideoState(VideoView pairing) {

        // seek to previous position of video
        pairing.seekTo(sPairingVideoState);
    }

    /**
     * plays/pauses video logic based on current state of playing anf pause button animation
     *
     * @param video handler to current playing video
     * @param start handler to pause image
     */
    public static void pauseVideo(VideoView video, ImageView start) {

        if(video.isPlaying()){
            start.setImageResource(R.drawable.pause);
            start.setVisibility(View.VISIBLE);

            Message msg = Message.obtain(null, PAUSE_MESSAGE, 0, 0, start);
            sHandler.sendMessageDelayed(msg, PAUSE_START_DELAY);
            video.pause();
        }
        else {

            if(sHandler != null) {
                sHandler.removeMessages(PAUSE_MESSAGE);
                sHandler.removeMessages(START_MESSAGE);
            }
            start.setImageResource(R.drawable.playicon);
            start.setVisibility(View.INVISIBLE);
            video.start();
        }
    }

    /**
     * make all components visible and invisible when onStop called
     *
     * @param videoView handler to video article
     * @param startVideo handler to pause button
     * @param videoProgress handler to progress dial
     * @param thumbView handler to video thumbnail image
     */
    public static void makeVideoVisible(VideoView videoView, ImageView startVideo,
            ProgressBar videoProgress, ImageView thumbView, Context context, int videoId) {

        thumbView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        videoProgress.setVisibility(View.INVISIBLE);
        switch (videoId) {

            case BT_VIDEO_ID:
                getBtState(videoView);
                break;

            case VIS_VIDEO_ID:
                getVisibilityVideoState(videoView);
                break;

            case PAIRING_VIDEO_ID:
                getPairingVideoState(videoView);
                break;

            case MIDLET_VIDEO_ID:
                getMidletVideoState(videoView);
                break;

            case QR_VIDEO_ID:
                getQrVideoState(videoView);
                break;

            default:
                break;
        }

        startVideo.setImageResource(R.drawable.playicon);
        startVideo.setVisibility(View.VISIBLE);
    }

    /**
     * play logic for video with and without pause state
     *
     * @param video handler to video article
     * @param context handler to activity
     * @param videoId server requires this video id to decide which video to play
     * @param startButton handler to pause button
     * @param thumbView handler to video thumbnail image
     * @param progress handler to progress dial
     * @param isPaused logic to check if video was previously paused
     */
    public static void startVideoPlay(final VideoView video, Context context,String videoId,
            final ImageView startButton,final ImageView thumbView,final ProgressBar progress,
            boolean isPaused) {

        if (isConnected(context)) {
            if (!isPaused) {

                progress.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.INVISIBLE);

                video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        progress.setVisibility(View.INVISIBLE);
                        thumbView.setVisibility(View.GONE);
                        video.setVisibility(View.VISIBLE);
                    }
                });

                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        video.setVisibility(View.INVISIBLE);
                        thumbView.setVisibility(View.VISIBLE);
                        startButton.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        return true;
                    }
                });

                video.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            video.setVisibility(View.INVISIBLE);
                            thumbView.setVisibility(View.VISIBLE);
                            startButton.setImageResource(R.drawable.playicon);
                            startButton.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.INVISIBLE);
                        }
                    });

                video.setVisibility(View.VISIBLE);
                video.setVideoURI(buildUrl(context,videoId));
                video.requestFocus();
                video.start();
            } else {
                if(sHandler != null) {
                    sHandler.removeMessages(PAUSE_MESSAGE);
                    sHandler.removeMessages(START_MESSAGE);
                }
                video.start();
                startButton.setVisibility(View.INVISIBLE);
            }
        } else {

            showNetworkErrorDialog(context);
            video.setVisibility(View.INVISIBLE);
            thumbView.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }
    }
}
