/*
 * Remote control screen for a media player reached through the shared Connection: taps, seek-bar
 * drags and hardware keys are sent as short commands starting with "n", and incoming "n" messages
 * arrive in tcpreceiver, which updates flags such as playState, trackLength and supportsSeek and
 * passes view changes to the UI thread through runOnUiThread. Cover art comes over a separate data
 * socket opened on an "nd" message and is read on its own thread by readFromCoverSocket as framed
 * records. onCreate must register tcpreceiver before sending "in", and onDestroy closes the cover
 * socket and unregisters the listener before clearing the view and drawable fields.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MediaControlActivity extends Activity{		

	//Views
	ImageView coverView;
	/**
	 * seekBar counts milliseconds: the "nl" length is multiplied by 1000, and the timer task adds
	 * 250 every 250 ms.
	 */
	SeekBar volumeBar, seekBar;
	
	/**
	 * Exists only while supportsSeek is true; created on an "ny" change to 1 and cancelled by
	 * DeInitLayout, by an "ny" change to 0 and by onDestroy.
	 */
	TimerTask seekBarTask;
	
	TextView textTitle, textArtist;
	ImageView shuffleButton, repeatButton;
	ImageView muteButton;
	ImageView previousButton, playpauseButton, nextButton;
	
	//Shuffle/repeat images
	Drawable imgShuffleOn;
	/**
	 * These five stay null until the first "nx" message that reports shuffle/repeat support.
	 */
	Drawable imgShuffleOff;
	Drawable imgRepeatOn;
	Drawable imgRepeatOff;
	Drawable imgRepeatOne;
	
	//Mute images
	Drawable imgMuteOn;
	/**
	 * Loaded only when an "nn" message first reports mute support.
	 */
	Drawable imgMuteOff;
	
	Resources res;
	Drawable radioIcon;
	Drawable dummycoverIcon;
	Drawable playIcon;
	Drawable pauseIcon;
	Drawable stopIcon;
	

	/**
	 * Last drawable put in coverView, kept so ReInitLayout can restore it; compared by identity
	 * with radioIcon and dummycoverIcon to tell a placeholder from a real cover.
	 */
	Drawable currentCover;
	
	/**
	 * Set by an "nd" message and cleared by closeConnection.
	 */
	Thread coverReadThread;
	Socket coversock;
	InputStream coverinput;
		
	private boolean supportsVolume;
	private boolean supportsShuffleRepeat;
	/**
	 * 2 shows imgRepeatOn, 1 imgRepeatOne, any other value imgRepeatOff.
	 */
	int repeatState;
	boolean shuffleEnabled;
	private boolean supportsMute;
	boolean muteEnabled;
	private boolean supportsSeek;
	
	/**
	 * One timer for the activity's whole life; it runs seekBarTask and is cancelled in onDestroy.
	 */
	private Timer tmr = new Timer();
	
	//1 = playing, 2 = live stream, 3 = paused
	private int playState = 0;
	/**
	 * True while the error layout replaces the controls; onTabSelected and startAppListener clear
	 * it.
	 */
	private boolean showingErrorMessage = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		InitLayout();
		
		
		res = getResources();
		
		radioIcon      = res.getDrawable(R.drawable.radio);
		dummycoverIcon = res.getDrawable(R.drawable.dummycover);
		
		playIcon  = res.getDrawable(R.drawable.med_play2);
		pauseIcon = res.getDrawable(R.drawable.med_pause2);
		stopIcon  = res.getDrawable(R.drawable.med_stop2);
		
		
		// Registered before "in" is sent, so any reply reaches tcpreceiver.
		Connection.addEventListener(tcpreceiver);
		Connection.sendData("in");
	}
	
	/**
	 * Inflates a fresh layout and points every view field at the new views, so values held by the
	 * old views are lost; the volume bar stays disabled until an "nw" message gives a maximum.
	 */
	private void InitLayout(){
		setContentView(R.layout.mediacontrol);
		
		volumeBar = (SeekBar)findViewById(R.id.volumebar);
		volumeBar.setOnSeekBarChangeListener(volumeListener);
		volumeBar.setEnabled(false);
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(seekListener);
		
		coverView = (ImageView)findViewById(R.id.coverview);
		textTitle  = (TextView)findViewById(R.id.texttitle);
		textArtist = (TextView)findViewById(R.id.textartist);
		
		playpauseButton = (ImageView)findViewById(R.id.playpause);
		playpauseButton.setOnClickListener(playpauseListener);
		
		nextButton     = (ImageView)findViewById(R.id.next);
		nextButton.setOnClickListener(nextListener);
		previousButton = (ImageView)findViewById(R.id.previous);
		previousButton.setOnClickListener(previousListener);
		
		shuffleButton  = (ImageView)findViewById(R.id.shufflebutton);
		shuffleButton.setOnClickListener(shuffleListener);
		repeatButton   = (ImageView)findViewById(R.id.repeatbutton);
		repeatButton.setOnClickListener(repeatListener);
		muteButton     = (ImageView)findViewById(R.id.mutebutton);
		muteButton.setOnClickListener(muteListener);
	}
	
	
	/**
	 * Callers must read these values from the old views before the call, because InitLayout
	 * replaces the views they came from.
	 */
	private void ReInitLayout(int volumeMax, int volumeProgress, CharSequence artist, CharSequence title, int seekMax, int seekProgress){
		InitLayout();
		
		coverView.setImageDrawable(currentCover);
		if (supportsVolume){
			volumeBar.setEnabled(true);
			volumeBar.setMax(volumeMax);
			volumeBar.setProgress(volumeProgress);
		}
		// 1 shows the pause icon, 2 (live stream) the stop icon, and 0 or 3 the play icon.
		if (playState == 1) playpauseButton.setImageDrawable(pauseIcon);
		else if (playState == 2) playpauseButton.setImageDrawable(stopIcon);
		else playpauseButton.setImageDrawable(playIcon);
		textArtist.setText(artist);
		textTitle.setText(title);
		if (supportsSeek) seekBar.setVisibility(View.VISIBLE);
		seekBar.setMax(seekMax);
		seekBar.setProgress(seekProgress);
		
		if (supportsShuffleRepeat){
			repeatButton.setVisibility(View.VISIBLE);
			shuffleButton.setVisibility(View.VISIBLE);
			
			if      (repeatState == 2) repeatButton.setImageDrawable(imgRepeatOn);
			else if (repeatState == 1) repeatButton.setImageDrawable(imgRepeatOne);
			else                       repeatButton.setImageDrawable(imgRepeatOff);
			
			if (shuffleEnabled) shuffleButton.setImageDrawable(imgShuffleOn);
			else                shuffleButton.setImageDrawable(imgShuffleOff);
		}
		
		if (supportsMute){
			muteButton.setVisibility(View.VISIBLE);
			if (muteEnabled) muteButton.setImageDrawable(imgMuteOn);
			else muteButton.setImageDrawable(imgMuteOff);
		}
		
		// Sends the cover view's size, the same pair sent in answer to an "nz" message.
		Connection.sendData("y" + coverView.getWidth());
		Connection.sendData("z" + coverView.getHeight());
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Closing the cover socket first ends the reading thread, which would otherwise keep
		// posting covers to cleared views.
		closeConnection();
		
		Connection.removeEventListener(tcpreceiver);

		coverView = null;
		volumeBar = null;
		seekBar = null;
		if (seekBarTask != null) seekBarTask.cancel();
		seekBarTask = null;
		
		repeatButton = null;
		shuffleButton = null;
		previousButton = null;
		nextButton = null;
		playpauseButton = null;
		
		// Removing each drawable's callback drops its reference to the destroyed views.
		if (imgShuffleOn  != null) imgShuffleOn.setCallback(null);
		imgShuffleOn  = null;
		if (imgShuffleOff != null) imgShuffleOff.setCallback(null);
		imgShuffleOff = null;
		if (imgRepeatOn   != null) imgRepeatOn.setCallback(null);
		imgRepeatOn   = null;
		if (imgRepeatOff  != null) imgRepeatOff.setCallback(null);
		imgRepeatOff  = null;
		if (imgRepeatOne  != null) imgRepeatOne.setCallback(null);
		imgRepeatOne  = null;
		
		if (imgMuteOn  != null) imgMuteOn.setCallback(null);
		imgMuteOn  = null;
		if (imgMuteOff != null) imgMuteOff.setCallback(null);
		imgMuteOff = null;
		
		if (tmr != null) tmr.cancel();
		
		textArtist = null;
		textTitle  = null;
		
		if (currentCover != null) currentCover.setCallback(null);
		currentCover = null;
		if (radioIcon != null) radioIcon.setCallback(null);
		radioIcon = null;
		if (dummycoverIcon != null) dummycoverIcon.setCallback(null);
		dummycoverIcon = null;
		if (playIcon != null) playIcon.setCallback(null);
		playIcon = null;
		if (pauseIcon != null) pauseIcon.setCallback(null);
		pauseIcon = null;
		if (stopIcon != null) stopIcon.setCallback(null);
		stopIcon = null;
		res = null;
	}
	
	/**
	 * Used before an error screen replaces the controls.
	 */
	private void DeInitLayout(){
		if (seekBarTask != null) seekBarTask.cancel();
		seekBarTask = null;
		// Seeking goes with its task: the player's next ny message sets both again
		supportsSeek = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The arguments are read from the current views before ReInitLayout swaps them for new
		// ones.
		ReInitLayout(volumeBar.getMax(), volumeBar.getProgress(), textArtist.getText(), textTitle.getText(), seekBar.getMax(), seekBar.getProgress());
		
    }
	
	
	/**
	 * Acts only after an error screen; rebuilds the plain layout without restoring values and asks
	 * again with "in".
	 */
	public void onTabSelected(){
		if (showingErrorMessage){
			showingErrorMessage = false;
			InitLayout();
			Connection.sendData("in");
		}
	}
	
	private void ShowErrorMessage(String errortext, final boolean startOnClick){
		showingErrorMessage = true;
		// The view fields still point at the detached control views, which keep their values for
		// startAppListener.
		setContentView(R.layout.playererrormessage);
		((TextView)findViewById(R.id.errortext)).setText(errortext);
		if (startOnClick){
			((TextView)findViewById(R.id.errortext)).setOnClickListener(startAppListener);
			((ImageView)findViewById(R.id.erroricon)).setOnClickListener(startAppListener);
		}
	}
	
	
	/**
	 * Attached only when the error was raised by an "nc" message.
	 */
	private View.OnClickListener startAppListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Save currently shown values
			ReInitLayout(volumeBar.getMax(), volumeBar.getProgress(), textArtist.getText(), textTitle.getText(), seekBar.getMax(), seekBar.getProgress());
			showingErrorMessage = false;
			closeConnection();
			// Unlike onCreate, this request is sent as "in1".
			Connection.sendData("in1");
		}
	};
	
	SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			//SeekBar change isnt done by code here
			if (fromUser) Connection.sendData("nv" + progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};
	
	SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		// Holds back a command for each step of a drag, so one drag sends a single "np" with the
		// final position from onStopTrackingTouch.
		private boolean trackingTouch = false;
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			//SeekBar change isnt done by code here
			if (!trackingTouch && fromUser)Connection.sendData("np" + seekBar.getProgress());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			trackingTouch = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			trackingTouch = false;
			Connection.sendData("np" + seekBar.getProgress());
		}
	};
	
	View.OnClickListener playpauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// During a live stream the button acts as stop ("ns"); otherwise "nq" is sent, as in
			// dispatchKeyEvent.
			if (playState == 2) Connection.sendData("ns");
			else Connection.sendData("nq");
		}
	};
	
	View.OnClickListener previousListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Connection.sendData("no");
		}
	};
	
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Connection.sendData("nn");
		}
	};
	
	View.OnClickListener shuffleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Connection.sendData("nu");
		}
	};
	
	View.OnClickListener repeatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Connection.sendData("nr");
		}
	};
	
	View.OnClickListener muteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Connection.sendData("nm");
		}
	};
	
	
	private tcpReceiver tcpreceiver = new tcpReceiver() {
		@Override
		public void tcpReceived(char prefix, final String data) {
			//Media messages start with 'n', the second char selects the value
			if (prefix == 'n'){
				// data still starts with the prefix, so index 1 picks the field and substring(2)
				// is its value; for example, "nw100" sets a volume maximum of 100.
				switch (data.charAt(1)){
				// Ends the cover transfer and shows an error screen with no click action.
				case '-':
					closeConnection();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							DeInitLayout();
							ShowErrorMessage(getString(R.string.mediacontrol_msg1), false);
						}
					});
					break;
					
				case 'c':
					closeConnection();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							DeInitLayout();
							// The rest of the message is formatted into the text, and tapping the
							// error starts again through startAppListener.
							ShowErrorMessage(getString(R.string.mediacontrol_msg2, data.substring(2)), true);
						}
					});
					break;
					
				case 'w':
				{
					final int maxVol = Integer.parseInt(data.substring(2));
					// -1 means the player has no volume control: the bar is reset to 0 and
					// disabled and the mute button hidden.
					supportsVolume = maxVol != -1;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (!supportsVolume){
								volumeBar.setProgress(0);
								muteButton.setVisibility(View.GONE);
							}
							else volumeBar.setMax(maxVol);
							volumeBar.setEnabled(supportsVolume);
						}
					});
					break;
				}
				
				case 'd':
					// The value is passed to Connection.getDataSocket, and a reader thread starts
					// only when a socket comes back.
					coversock = Connection.getDataSocket(Integer.parseInt(data.substring(2)));
					//make sure we got a connection
					if (coversock != null){
						coverReadThread = new Thread(new Runnable(){

							@Override
							public void run() {
								readFromCoverSocket();
							}
							
						});
						
						coverReadThread.start();
					}
					break;
					
				case 'f':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Empties the cover: the radio placeholder for a live stream, the
							// dummy cover otherwise.
							if (playState == 2){
								coverView.setImageDrawable(currentCover = radioIcon);
							}
							else coverView.setImageDrawable(currentCover = dummycoverIcon);
						}
					});
					break;
					
				case 'b':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Like "nf", but also blanks artist and title.
							textArtist.setText("");
							textTitle.setText("");
							if (playState == 2){
								coverView.setImageDrawable(currentCover = radioIcon);
							}
							else coverView.setImageDrawable(currentCover = dummycoverIcon);
						}
					});
					break;
					
				case 'x':
					supportsShuffleRepeat = Integer.parseInt(data.substring(2)) == 1;
					// The images are loaded once, on the first message that reports support.
					if (supportsShuffleRepeat && imgShuffleOn == null){
						imgShuffleOn  = res.getDrawable(R.drawable.shuffle_on);
						imgShuffleOff = res.getDrawable(R.drawable.shuffle_off);
						
						imgRepeatOn   = res.getDrawable(R.drawable.repeat_on);
						imgRepeatOff  = res.getDrawable(R.drawable.repeat_off);
						imgRepeatOne  = res.getDrawable(R.drawable.repeat_one);
					}
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							shuffleButton.setVisibility(supportsShuffleRepeat ? View.VISIBLE : View.GONE);
							repeatButton.setVisibility(!supportsShuffleRepeat ? View.GONE : View.VISIBLE);
						}
					});
					break;
					
				case 'n':
					supportsMute = Integer.parseInt(data.substring(2)) == 1;
					if (supportsMute && imgMuteOn == null){
						imgMuteOn   = res.getDrawable(R.drawable.mute_on);
						imgMuteOff  = res.getDrawable(R.drawable.mute_off);
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							muteButton.setVisibility(supportsMute ? View.VISIBLE : View.GONE);
						}
					});
					break;
					
				case 'y':
				{
					boolean newState = Integer.parseInt(data.substring(2)) == 1;
					// Acting only on a change keeps repeated "ny1" messages from scheduling a
					// second task.
					if (newState != supportsSeek){
						supportsSeek = newState;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (supportsSeek){
									if (playState != 2) seekBar.setEnabled(true);
									seekBar.setVisibility(View.VISIBLE);
									// Every 250 ms while playing, the bar moves 250 ms ahead; for
									// live media the maximum also grows by 250, so progress keeps
									// running.
									seekBarTask = new TimerTask() {
										@Override
										public void run() {
											if (IsLiveMedia) seekBar.setMax(seekBar.getMax() + 250);
											if (playState == 1) seekBar.incrementProgressBy(250);
										}
									};
									tmr.scheduleAtFixedRate(seekBarTask, 250L, 250L);
								}
								else{
									seekBar.setEnabled(false);
									seekBar.setVisibility(View.GONE);
									seekBarTask.cancel();
									seekBarTask = null;
								}
							}
						});
					}
					break;
				}
					
				case 'z':
					// Answers a request for the cover view's size in pixels.
					Connection.sendData("y" + coverView.getWidth());
					Connection.sendData("z" + coverView.getHeight());
					break;
					
				case 'v':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// fromUser is false here, so volumeListener does not send it back.
							volumeBar.setProgress(Integer.parseInt(data.substring(2)));
						}
					});
					break;

				case 'p':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							seekBar.setProgress(Integer.parseInt(data.substring(2)));
						}
					});
					break;
				
				case 'l':
					// The value is in seconds and -1 means no length; other negative values mark
					// live media with a known length, which "nl-90" turns into IsLiveMedia true
					// and 90000 ms, while "nl200" gives 200000 ms.
					trackLength = Integer.parseInt(data.substring(2));
					
					if (trackLength != -1) trackLength *= 1000;
					IsLiveMedia = trackLength < -1;
					if (IsLiveMedia) trackLength *= -1;
				
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							seekBar.setMax(trackLength);
							// A length of -1 while playing turns playback into a live stream
							// (state 2) with seeking off; a real length in state 2 turns it back
							// to state 1.
							if (trackLength == -1 && playState == 1){
								playState = 2;
								playpauseButton.setImageDrawable(stopIcon);
								if (currentCover == dummycoverIcon) coverView.setImageDrawable(currentCover = radioIcon);
								seekBar.setEnabled(false);
							}
							else if (trackLength != -1 && playState == 2){
								playState = 1;
								playpauseButton.setImageDrawable(pauseIcon);
								if (currentCover == radioIcon) coverView.setImageDrawable(currentCover = dummycoverIcon);
								seekBar.setEnabled(true);
							}
						}
					});
					break;
					
				case 's':
					playState = Integer.parseInt(data.substring(2));
					
					// trackLength starts at 0, so before any "nl" message a state of 1 is kept.
					if (playState == 1 && trackLength == -1) playState = 2;
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (playState == 1){
								playpauseButton.setImageDrawable(pauseIcon);
								// Placeholders are swapped only for each other, so a real cover
								// stays.
								if (currentCover == radioIcon) coverView.setImageDrawable(currentCover = dummycoverIcon);
								seekBar.setEnabled(true);
							} else if (playState == 2){
								playpauseButton.setImageDrawable(stopIcon);
								if (currentCover == dummycoverIcon) coverView.setImageDrawable(currentCover = radioIcon);
								seekBar.setEnabled(false);
							} else {
								playpauseButton.setImageDrawable(playIcon);
								// States 1 and 3 enable the seek bar and state 2 disables it;
								// state 0 leaves it unchanged.
								if (playState == 3) seekBar.setEnabled(true);
							}
						}
					});
					break;
					
				case 'u':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The third character is the flag, as in "nu1" for shuffle on.
							shuffleEnabled = data.charAt(2) == '1';
							if (shuffleEnabled) shuffleButton.setImageDrawable(imgShuffleOn);
							else                shuffleButton.setImageDrawable(imgShuffleOff);
						}
					});
					
					break;
					
				case 'a':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							textArtist.setText(data.substring(2));
						}
					});
					break;
					
				case 't':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							textTitle.setText(data.substring(2));
						}
					});
					break;
					
				case 'm':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							muteEnabled = data.charAt(2) == '1';
							if (muteEnabled) muteButton.setImageDrawable(imgMuteOn);
							else muteButton.setImageDrawable(imgMuteOff);
						}
					});
					break;
				
				case 'r':
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// 2 shows repeat all, 1 repeat one and any other number repeat off.
							repeatState = Integer.parseInt(data.substring(2));
							if (repeatState == 2) repeatButton.setImageDrawable(imgRepeatOn);
							else if (repeatState == 1)  repeatButton.setImageDrawable(imgRepeatOne);
							else repeatButton.setImageDrawable(imgRepeatOff);
						}
					});
					break;
					
				default:
					// Unknown selectors are ignored.
					break;
				}
			}
		}
	};
	
	/**
	 * Each step has its own try because any field may be null or already closed; clearing the
	 * fields afterwards lets the next "nd" message start a new transfer.
	 */
	private void closeConnection(){
		//close the socket
		try {
			coverReadThread.interrupt();
		} catch (Exception e) {}
		
		try {
			// After this, reads on the socket report end of stream, which ends
			// readFromCoverSocket's loop.
			coversock.shutdownInput();
		} catch (Exception e) {}
		
		try {
			coversock.shutdownOutput();
		} catch (Exception e) {}
		
		try {
			coverinput.close();
		} catch (Exception e) {}
		
		try {
			coversock.close();
		} catch (Exception e) {}
		
		coverReadThread = null;
		coversock = null;
		coverinput = null;
	}
	
	boolean IsLiveMedia = false;
	private int trackLength;
	
	/**
	 * Each record is two 4-byte sizes followed by a payload: a 5000-byte image comes as 5000 and
	 * 5100, a 40-byte URL as 40 and 150, and no cover as 0 and 100.
	 */
	private void readFromCoverSocket(){
		try {
			coverinput = new BufferedInputStream(coversock.getInputStream());

			
			while (true){
				int iconsize1 = read4ByteInt();
				int iconsize2 = read4ByteInt() - 100;
				Drawable cover;
				
				//A negative size means the stream is broken
				if (iconsize1 < 0) return;
			
				//Second size 10 larger than the first: the data is a URL to load the cover from
				if (iconsize1 + 10 == iconsize2){
					try {
						String url = new String(readBytes(iconsize1), "utf8");
						InputStream is = (InputStream)new URL(url).getContent();
						// createFromStream returns null when the data cannot be decoded, and the
						// null check below then skips the delivery.
						cover = Drawable.createFromStream(is, "cover");
						is.close();
					} catch (IOException e) {
						cover = dummycoverIcon;
					}
				}
				else{
					//Check whether there was an error
					if (iconsize1 != iconsize2) return;
					//No cover available
					if (iconsize1 == 0) continue;
					cover = new BitmapDrawable(res, BitmapFactory.decodeByteArray(readBytes(iconsize1), 0, iconsize1));
				}
				
				//deliver the cover
				final Drawable fcover = cover;
				if (fcover != null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// coverView is checked because onDestroy may have cleared it after
							// this was posted.
							if (coverView != null) coverView.setImageDrawable(currentCover = fcover);
						}
					});
				}
			}
		} catch (IOException e) {
		} catch (NullPointerException e) {
			
		}
		
	}
	
	/**
	 * Big-endian: bytes 0x01 and 0x2C give 300; at end of stream each read returns -1, giving
	 * -257.
	 */
	private int read2ByteInt() throws IOException{
		return (coverinput.read() << 8) + coverinput.read();
	}
	
	private int read4ByteInt() throws IOException{
		// High half first: bytes 00 00 13 88 give 5000; at end of stream the result is -16843009,
		// which readFromCoverSocket treats as a broken stream.
		return (read2ByteInt() << 16) + read2ByteInt();
	}
	
	/**
	 * Returns exactly numBytes bytes or throws; 20000 bytes arrive in reads of at most 8192, 8192
	 * and 3616 bytes, and fewer when the socket delivers less.
	 */
	public byte[] readBytes(int numBytes) throws IOException {
	    if (numBytes < 0) throw new IOException("invalid length " + numBytes);
	    //Grow the buffer as the data arrives instead of allocating the announced size up front
	    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(Math.min(numBytes, 8192));
	    byte[] chunk = new byte[8192];
	    int recv=0;

	    while (recv<numBytes) { 
	        int actrecv = coverinput.read(chunk, 0, Math.min(chunk.length, numBytes-recv));
	        if (actrecv == -1) throw new IOException("last read returned -1");
	        byteStream.write(chunk, 0, actrecv);
	        recv += actrecv;
	    }

	    return byteStream.toByteArray();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Starts as true, so the keys listed below are consumed, including their up events, and
		// the system does not act on them as well.
		boolean handled = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			if (event.getAction() == KeyEvent.ACTION_DOWN) Connection.sendData("no");
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			if (event.getAction() == KeyEvent.ACTION_DOWN) Connection.sendData("nn");
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if (supportsSeek && event.getAction() != KeyEvent.ACTION_UP){
				// Each press or key repeat moves 3 seconds; the new position is sent at once.
				seekBar.incrementProgressBy(-3000);
				Connection.sendData("np" + seekBar.getProgress());
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if (supportsSeek && event.getAction() != KeyEvent.ACTION_UP){
				seekBar.incrementProgressBy(3000);
				Connection.sendData("np" + seekBar.getProgress());
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				if (playState == 2) Connection.sendData("ns");
				else Connection.sendData("nq");
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (!supportsVolume){
				handled = super.dispatchKeyEvent(event);
			}
			else if (event.getAction() != KeyEvent.ACTION_UP){
				// A step is one fiftieth of the range, so a maximum of 100 moves by 2 per press.
				volumeBar.incrementProgressBy(volumeBar.getMax() / 50);
				Connection.sendData("nv" + volumeBar.getProgress());
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (!supportsVolume){
				handled = super.dispatchKeyEvent(event);
			}
			else if (event.getAction() != KeyEvent.ACTION_UP){
				volumeBar.incrementProgressBy(volumeBar.getMax() / -50);
				Connection.sendData("nv" + volumeBar.getProgress());
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			if (event.getAction() == KeyEvent.ACTION_DOWN) Connection.sendData("ns");
			break;
			
		
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		
		return handled;
	}
}
