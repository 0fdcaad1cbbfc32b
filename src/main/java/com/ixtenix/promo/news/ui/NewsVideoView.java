/*
 * Plays one video URL into this TextureView's surface through a MediaPlayer and reports start,
 * completion, errors, progress and mute state to an OnNewsVideoController. start(url, c) stores
 * the URL and controller, then openVideo builds a player either at once or when the surface
 * texture becomes available. The player prepares asynchronously, and onPrepared starts playback
 * because start() has already set the target state to playing. mCurrentState follows the player
 * while mTargetState records what the caller asked for, so a start requested during preparation
 * runs once preparation ends. pause releases the player and keeps the position, resume rebuilds
 * the player and seeks back, and once the completed flag is set the surface callback, start(url,
 * c), pause and resume no longer open or release the player.
 */
package com.ixtenix.promo.news.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.OnNewsVideoController;

public class NewsVideoView extends TextureView {

	private static final String TAG = "NewsVideoView";
	
	// all possible internal states
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;

	/*
	    STATE_ERROR                operation failed. Cannot resume playing.

	    STATE_IDLE
	    setDataSource ()           STATE_IDLE -> STATE_PREPARING
	    prepareAsync ()            STATE_PREPARING -> STATE_PREPARED

	    STATE_PREPARED
	    start ()                   STATE_PLAYING
	    seekTo (0)                 STATE_PREPARED
	    prepare ()                 STATE_PREPARING

	    STATE_PLAYING
	    pause ()                   STATE_PAUSED
	    start ()                   STATE_PLAYING
	    stop ()                    STATE_PREPARED
	    seekTo ()                  STATE_PLAYING
	    onCompletion ()            STATE_COMPLETED

	    STATE_PAUSED
	    start ()                   STATE_PLAYING
	    pause ()                   STATE_PAUSED
	    stop ()                    STATE_PREPARED
	    seekTo ()                  STATE_PAUSED;

	    STATE_COMPLETED
	    start ()                   STATE_PLAYING
	    setDataSource ()           STATE_IDLE
	    prepare ()                 STATE_PREPARING
	    stop ()                    STATE_PREPARED Stop can be called in any state */
	
	private MediaPlayer mediaPlayer;
	private Surface surface;

	/**
	 * Last state reached by the player; release resets it to STATE_IDLE, and pause then overrides
	 * that with STATE_PAUSED even though no player remains.
	 */
	private int mCurrentState = STATE_IDLE;
	/**
	 * State the caller wants; onPrepared reads it to decide whether to start, so a start() issued
	 * while STATE_PREPARING is replayed once preparation finishes.
	 */
	private int mTargetState = STATE_IDLE;

    private String videoUri;

    private OnNewsVideoController callbacks;

	// indicates current actual video size
	private int videoWidth;
	private int videoHeight;

	// video duration in seconds
	private int duration;

    // handle video mute
    private boolean muted;

    // handle video completed
     private boolean completed;

     // suspend/resume
     private int seekWhenPrepared; // in ms

	public NewsVideoView(Context context) 
	{
        super(context);
    }
	
	public NewsVideoView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
	public NewsVideoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Resets the duration to -1 and the video size to 0x0, so measureVideo adopts the parent's
	 * spec sizes until a real size arrives, and installs the surface listener; the constructors do
	 * not call it, so the listener exists only after start(url, c) or resume().
	 */
	private void initVideoView() 
	{
        Log.d(TAG, "initVideoView");
        duration = -1;
		setVideoSize(0, 0);
		setSurfaceTextureListener(surfaceTextureListener);
	}

    /**
     * Following listener handles SurfaceTexture states.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener()
    {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            Log.d(TAG, "available");
            // A completed video is not reopened when the surface comes back, for instance after
            // the view is made visible again.
            if (!completed) openVideo();
        }
        
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
            Log.d(TAG, "size changed");
            // A relayout lets measureVideo fit the stored video size again.
            requestLayout();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            // Returning true lets the TextureView release the SurfaceTexture itself; the Surface
            // wrapper made in openVideo is freed separately in release.
            Log.d(TAG, "destroyed");
            // after we return from this we can't use the surface texture anymore
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
        }
    };

	private void openVideo() 
    {
        Log.d(TAG, "openVideo");
	    // Without a SurfaceTexture there is nothing to render into, so the call does nothing and
	    // onSurfaceTextureAvailable opens the video later.
	    if (isAvailable())
	    {
	        Log.d(TAG, "openVideo - available");
	        // release media player of previous instantiation
	        release(false);
	        try    
	        {
	            mediaPlayer = new MediaPlayer();
	            mediaPlayer.setOnPreparedListener(mPreparedListener);
	            mediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
	            mediaPlayer.setOnCompletionListener(mCompletionListener);
	            mediaPlayer.setOnErrorListener(mErrorListener);
	            mediaPlayer.setDataSource(videoUri);
	            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                // The Surface wraps the current SurfaceTexture and is kept in a field so release
                // can free it together with the player.
                surface = new Surface(getSurfaceTexture());
                mediaPlayer.setSurface(surface);
	            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // mPreparedListener moves the state to STATE_PREPARED when preparation ends and
                // starts playback if mTargetState asks for it.
                mediaPlayer.prepareAsync();
                mCurrentState = STATE_PREPARING;
                // Volume is applied from the stored preference as soon as the player exists,
                // before it is prepared.
                setVideoSound();
	        }
	        catch (Exception ex)
	        {
	            Log.d(TAG, "openVideo", ex);
	            // Any exception thrown while building or configuring the player is reported to the
	            // controller with the current progress.
	            if (callbacks != null) callbacks.onError(getCurrentProgress());
	        }
	    }
	}

	/**
	 * Resets and releases the player, frees its Surface and returns to STATE_IDLE, but only when a
	 * player exists; with clearTargetState false the caller's intent survives, so openVideo can
	 * replace the player without losing a pending start.
	 */
	private void release(boolean clearTargetState)
	{
	    Log.d(TAG, "release");
	    if (mediaPlayer != null)
	    {
	        try
            {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            catch (Exception e)
            {
                Log.d(TAG, "release", e);
            }
            finally
            {
                // Cleared in finally so a failing reset or release still leaves no stale player
                // for later calls.
                mediaPlayer = null;
            }
            if (surface != null) surface.release();
            surface = null;
	        mCurrentState = STATE_IDLE;
	        if (clearTargetState) mTargetState = STATE_IDLE;
	    }
	}
	
    /**
     * When onPrepared is called the surface is there. Lets start playing.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        public void onPrepared(MediaPlayer mp)
        {
            Log.d(TAG, "prepared");
            mCurrentState = STATE_PREPARED;
            
            setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());

            // Runs the start deferred by start(url, c) or resume; without a playing target the
            // player stays prepared and does not start.
            if(mTargetState == STATE_PLAYING) start();
        }
    };

    /**
     * Notifies the controller once, with the last frame, when playback completes.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() 
    {
        public void onCompletion(MediaPlayer mp) 
        {
            // Only a completion during STATE_PLAYING counts; a completion reported in any other
            // state is ignored.
            if (mCurrentState == STATE_PLAYING) 
            {
                Log.d(TAG, "completed");
            	mCurrentState = STATE_COMPLETED;
            	mTargetState = STATE_COMPLETED;
            	if (!completed && callbacks != null) callbacks.onCompleted(getBitmap());
            	completed = true;
            }
        }
    };

    /**
     * Reports errors that occur before playback has started and marks the error as handled.
     */
    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener()
    {
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
        {
            Log.d(TAG, "error " + framework_err + " " + impl_err);
            if (mCurrentState != STATE_ERROR)
            {
                // Errors after playback began are only logged, and repeat errors are not reported
                // because the state stays STATE_ERROR until the next release.
                if ((mCurrentState != STATE_PLAYING && mCurrentState != STATE_COMPLETED) && (callbacks != null))
                    callbacks.onError(getCurrentProgress());
                mCurrentState = STATE_ERROR;
                mTargetState = STATE_ERROR;
            }
            // Returning true marks the error as handled, so the player does not also call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener()
    {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
		{
	        Log.d(TAG, "video size changed");
			setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
			// Layout is requested only once both dimensions are positive; a 0x0 report just clears
			// the stored size.
			if (hasASizeYet()) requestLayout();
		}
    };

    /**
     * Public entry point; the start() at its end usually finds the player still preparing, so its
     * real effect is to set mTargetState to STATE_PLAYING, and it also clears any position saved
     * by an earlier pause.
     */
    public void start(String url, OnNewsVideoController c)
    {
        Log.d(TAG, "start video");
        videoUri = url;
        callbacks = c;
        initVideoView();
        setVisibility(View.VISIBLE);
        // A surface that already exists fires no onSurfaceTextureAvailable, so it is opened here.
        if (!completed) openVideo();
        start();
    }

    private void start() 
    {
        Log.d(TAG, "start");
        try
        {
            // Does nothing while the player is missing, failed or still preparing; the target
            // state set below lets onPrepared call this method again later.
            if (isInPlaybackState())
            {
                // Duration is kept in whole seconds, e.g. 95,400 ms becomes 95.
                duration = mediaPlayer.getDuration() / 1000;
                // A position saved by pause (in ms) means this is a resume: seek there first and
                // start 250 ms later, without calling onStarted again.
                if (seekWhenPrepared > 0)
                {
                    mediaPlayer.seekTo(seekWhenPrepared);
                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The player may have been released by pause or close during the
                            // delay.
                            if (mediaPlayer != null) 
                            {
                                mediaPlayer.start();
                            }
                        }
                    }, 250);
                }
                else
                {
                    if (callbacks != null) callbacks.onStarted();
                    mediaPlayer.start();
                }
                // Set immediately, even though a resumed player only starts after the delay.
                mCurrentState = STATE_PLAYING;
                Log.d(TAG, "started");
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "start", e);
            if (callbacks != null) callbacks.onError(getCurrentProgress());
        }
    	// Cleared on every call, whether or not playback started.
    	seekWhenPrepared = 0;
        mTargetState = STATE_PLAYING;
    }

    /**
     * Stops by releasing the player rather than pausing it, saves the position in ms for resume
     * and hides the view; a completed video is left as it is.
     */
    public void pause() 
    {
        Log.d(TAG, "pause");
        if (!completed)
        {
            try
            {
                if (mediaPlayer != null) seekWhenPrepared = mediaPlayer.getCurrentPosition();
                release(false);
                // Set after release, which had reset the state to STATE_IDLE.
                mCurrentState = STATE_PAUSED;
                Log.d(TAG, "paused");
                setVisibility(View.GONE);
            } catch (Exception e)
            {
                Log.d(TAG, "pause", e);
                if (callbacks != null) callbacks.onError(getCurrentProgress());
            }
            mTargetState = STATE_PAUSED;
        }
    }

    /**
     * Rebuilds the player from videoUri; the position saved by pause is applied when onPrepared
     * calls start().
     */
    public void resume()
    {
        Log.d(TAG, "resume");
        if (!completed)
        {
            initVideoView();
            // Only a paused target turns into playing; other targets such as STATE_ERROR stay, so
            // the reopened player is prepared but not started.
            if(mTargetState == STATE_PAUSED) mTargetState = STATE_PLAYING;
            setVisibility(View.VISIBLE);
            openVideo();
        }
    }
	
	public void close()
	{
        Log.d(TAG, "close");
		// Unlike pause, this also resets the target state, so no pending start survives.
		release(true);
	}

    /**
     * Returns seconds: the full duration once completed, the player's position otherwise, or -1
     * when there is no player; e.g. 12,700 ms gives 12.
     */
    public int getCurrentProgress()
    {
        int res = completed ? duration : -1;
        if (!completed)
        {
            if (mediaPlayer != null)
            {
                res = mediaPlayer.getCurrentPosition() / 1000;
            }
            Log.d(TAG, "current progress " + res);
        }
        return res;
    }

    /**
     * True for PREPARED, PLAYING, PAUSED and COMPLETED with a live player; pause leaves no player,
     * so a paused view is not in playback state.
     */
    private boolean isInPlaybackState()
    {
        return mediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    public void setVideoSize(int width, int height) 
    {
    	videoWidth = width;
    	videoHeight = height;
    }
    
    public boolean hasASizeYet()
    {
    	return videoWidth > 0 && videoHeight > 0;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        measureVideo(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fits the video's aspect ratio into the parent's MeasureSpec; e.g. a 1280x720 video given
     * EXACTLY 1000x1000 takes the too-high branch and measures 1000x562.
     */
    protected void measureVideo(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// without a video size the given spec sizes are adopted
    	int width = getDefaultSize(videoWidth, widthMeasureSpec);
    	int height = getDefaultSize(videoHeight, heightMeasureSpec);

    	if (hasASizeYet())
    	{
    		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    		if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) 
    		{
    			// the parent has told us how big to be. So be it.
    			width = widthSpecSize;
    			height = heightSpecSize;
    			// Cross-multiplication compares the aspect ratios without dividing; the shrunk
    			// side is then truncated by integer division.
    			if (videoWidth * height < videoHeight * width) 
    			{
    				// too wide
    				width = videoWidth * height / videoHeight;
    			} 
    			else if (videoWidth * height > videoHeight * width) 
    			{
    				// too high
    				height = videoHeight * width / videoWidth;
    			}
    		} 
    		else if (widthSpecMode == MeasureSpec.EXACTLY) 
    		{
    			// only the width is fixed, adjust the height to match aspect ratio if possible
    			width = widthSpecSize;
    			// E.g. a width of 600 for a 1280x720 video gives a height of 337, which an AT_MOST
    			// height may then cap.
    			height = videoHeight * width / videoWidth;
    			if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
    				// too tall, decrease the height
    				height = heightSpecSize;
    			}
    		} 
    		else if (heightSpecMode == MeasureSpec.EXACTLY) 
    		{
    			// only the height is fixed, adjust the width to match aspect ratio if possible
    			height = heightSpecSize;
    			width = videoWidth * height / videoHeight;
    			if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) 
    			{
    				// too wide, decrease the width
    				width = widthSpecSize;
    			}
    		} 
    		else 
    		{
    			// neither the width nor the height are fixed, try to use actual video size
    			width = videoWidth;
    			height = videoHeight;
    			// Both checks run in order, so a size shrunk for height can be shrunk again for
    			// width, keeping the ratio each time.
    			if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) 
    			{
    				// too tall, decrease both width and height
    				height = heightSpecSize;
    				width = videoWidth * height / videoHeight;
    			}
    			if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) 
    			{
    				// too wide, decrease both width and height
    				width = widthSpecSize;
    				height = videoHeight * width / videoWidth;
    			}
    		}
    	} 
    	setMeasuredDimension(width, height);
    }
    
    public boolean currentSizeIs(int w, int h)
    {
    	return videoWidth == w && videoHeight == h;
    }
    
    public void updateHolder(SurfaceHolder holder)
    {
    	// Sets the holder's buffer to the stored video size, which is 0x0 before any size is
    	// known.
    	holder.setFixedSize(videoWidth, videoHeight);
    }

    /**
     * Following two methods handle video sound.
     */

    private void setVideoSound()
    {
        // Reads the persisted mute choice (unmuted by default), tells the controller and applies
        // it as zero or full volume.
        muted = getContext().getSharedPreferences("NewsVideoSound", Context.MODE_PRIVATE).getBoolean("muted", false);
        if (callbacks != null) callbacks.onSound(muted);
        if (!completed && mediaPlayer != null)
        {
            if (muted) mediaPlayer.setVolume(0.0f, 0.0f);
            else mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }
    
    public void handleVideoSound()
    {
        muted = !muted;
        // commit() writes synchronously, so the choice is stored before the next openVideo reads
        // it through setVideoSound.
        getContext().getSharedPreferences("NewsVideoSound", Context.MODE_PRIVATE).edit().putBoolean("muted", muted).commit();
        if (callbacks != null) callbacks.onSound(muted);
        if (!completed && mediaPlayer != null)
        {
            if (muted) mediaPlayer.setVolume(0.0f, 0.0f);
            else mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    public int getDuration()
    {
        // Seconds, or -1 until start() has read the duration from a prepared player.
        return duration;
    }

}
