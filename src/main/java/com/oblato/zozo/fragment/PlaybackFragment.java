package com.oblato.zozo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.handler.AudioPlayerHandler;

import java.io.File;
import java.util.Locale;

/**
 * Small dialog that plays a recorded voice file (the voice note of a shifu order) through the
 * app's audio player: the file's name, the time played, and a play / stop button. It starts
 * playing when shown and stops when closed.
 */
public class PlaybackFragment extends DialogFragment {

    private static final String ARG_PATH = "path";

    private String mPath;
    private TextView mTimeText;
    private ImageView mPlayButton;
    private boolean mPlaying = false;
    /** Numbers each playback, so that the end of an earlier one does not touch a later one. */
    private int mPlayToken = 0;
    private long mStartTime;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mPlaying) {
                showTime(SystemClock.elapsedRealtime() - mStartTime);
                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Called on a new instance (new PlaybackFragment().newInstance(path)); returns a fragment
     * that plays path.
     */
    public static PlaybackFragment newInstance(String path) {
        PlaybackFragment f = new PlaybackFragment();
        Bundle b = new Bundle();
        b.putString(ARG_PATH, path);
        f.setArguments(b);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPath = getArguments() != null ? getArguments().getString(ARG_PATH) : null;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.playback_fragment, null);
        TextView nameText = (TextView) view.findViewById(R.id.playback_name);
        mTimeText = (TextView) view.findViewById(R.id.playback_time);
        mPlayButton = (ImageView) view.findViewById(R.id.playback_button);
        nameText.setText(mPath != null ? new File(mPath).getName() : "");
        showTime(0);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlaying) {
                    stopPlay();
                } else {
                    startPlay();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setNegativeButton(R.string.btn_dialog_cancel, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mPlaying) {
            startPlay();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stopPlay();
        // The player outlives the dialog; it lets go of the dialog's listener.
        AudioPlayerHandler.getInstance().setAudioListener(null);
        super.onDismiss(dialog);
    }

    private void startPlay() {
        if (mPath == null || !new File(mPath).exists()) {
            return;
        }
        AudioPlayerHandler player = AudioPlayerHandler.getInstance();
        final int token = ++mPlayToken;
        player.setAudioListener(new AudioPlayerHandler.AudioListener() {
            @Override
            public void onStop() {
                // The player tells its listener on the main thread.
                if (token == mPlayToken) {
                    onPlayStopped();
                }
            }
        });
        mPlaying = true;
        mStartTime = SystemClock.elapsedRealtime();
        mPlayButton.setImageResource(R.drawable.ic_media_stop);
        player.startPlay(mPath);
        mHandler.post(mTick);
    }

    private void stopPlay() {
        if (mPlaying) {
            mPlayToken++;
            AudioPlayerHandler.getInstance().stopPlayer();
        }
        onPlayStopped();
    }

    private void onPlayStopped() {
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
        if (mPlayButton != null) {
            mPlayButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    private void showTime(long millis) {
        long seconds = millis / 1000;
        mTimeText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
