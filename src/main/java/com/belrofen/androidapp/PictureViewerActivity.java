/*
 * A full-screen pager shows pictures from one server folder and loads them over Connection.
 * onCreate sends a "pg" request with the path and screen size. tcpreceiver handles the replies: a
 * file list that builds one empty page per file, two ports for the thumbnail and large-image data
 * sockets, and an end message. Each socket is read on its own thread, which decodes framed images,
 * acknowledges each frame with a zero byte and posts the bitmap to the UI thread. The UI thread
 * caches bitmaps by page index and fills pages near the current one. Page changes request nearby
 * images and recycle distant ones, and connectionClosed stops both reader loops.
 */
package com.belrofen.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class PictureViewerActivity extends Activity {

	private String path;
	private String startfile;
	private int filecount;
	private ArrayList<String> filenames;
	private int desiredwidth, desiredheight;
	/**
	 * Set by closeConnection and checked by both reader threads and the lifecycle methods;
	 * onRestart clears it when it reopens the session.
	 */
	private boolean connectionClosed = false;
	/**
	 * Index of the page being shown, or -1 until startfile is found in a file list.
	 */
	private int currentIndex = -1;
	
	Socket thumbsock;
	Socket largesock;
	InputStream thumbinput;
	OutputStream thumboutput;
	InputStream largeinput;
	OutputStream largeoutput;
	
	Thread thumbReadThread;
	Thread largeReadThread;
	
	/**
	 * Static, so "ip" is sent once per process and not once per viewer.
	 */
	public static boolean sentInit = false;
	
	/**
	 * Bitmaps are keyed by page index and held softly, so the GC may clear them; loadImageToView
	 * drops such cleared keys.
	 */
	private HashMap<Integer, SoftReference<Bitmap> > thumbs;
	private HashMap<Integer, SoftReference<Bitmap> > larges;
	/**
	 * Indices the server reported as having no large version; their thumbnails may be zoomed.
	 */
	private ArrayList<Integer> needsnolarge;

	private SwipeView mSwipeView;
	
	private tcpReceiver tcpreceiver = new tcpReceiver() {
		public void tcpReceived(char controller, String data) {
			if (controller == 'p') {
				// The second character of data selects the message, and the text from the third
				// character on is its payload.
				switch (data.charAt(1)) {
				case 'l':
					runOnUiThread(new Runnable() {
						public void run() {
							// A new list resets every cache and adds one empty FrameLayout page
							// per name; for example, "a|b|c" with startfile "b" gives three pages
							// and currentIndex 1.
							filenames = new ArrayList<String>();
							thumbs = new HashMap<Integer, SoftReference<Bitmap> >();
							larges = new HashMap<Integer, SoftReference<Bitmap> >();
							needsnolarge = new ArrayList<Integer>();
							// split takes a regex, so the bar is escaped.
							for (String file : data.substring(2).split("\\|")) {
								if (file.equals(startfile)) {
									currentIndex = filenames.size();
								}
								
								filenames.add(file);
								mSwipeView.addView(new FrameLayout(PictureViewerActivity.this));
							}
							filecount = filenames.size();
							
							if (currentIndex != -1) {
								// For page 0 no scroll is made, so the listener is called directly
								// with (0, 0) to request the first images.
								if (currentIndex == 0) {
									pagechangedListener.onPageChanged(0, 0);
								}
								else {
									mSwipeView.smoothScrollToPage(currentIndex);
								}
							}
						}
					});
					break;
				case 'd':
					// The payload is a port number, and reading runs on a new thread because
					// readFromThumbSocket blocks until the session closes.
					thumbsock = Connection.getDataSocket(Integer.parseInt(data.substring(2)));
					thumbReadThread = new Thread(new Runnable() {
						public void run() {
							readFromThumbSocket();
						}
					});
					thumbReadThread.start();
					break;
				case 'f':
					largesock = Connection.getDataSocket(Integer.parseInt(data.substring(2)));
					largeReadThread = new Thread(new Runnable() {
						public void run() {
							readFromLargeSocket();
						}
					});
					largeReadThread.start();
					break;
				case 'e':
					runOnUiThread(new Runnable() {
						public void run() {
							closeConnection();
							finish();
						}
					});
					break;
				}
			}
		}
	};
	
	/**
	 * Only the shown page and its two neighbours hold views. Moving forward from 5 to 6 clears
	 * page 4, fills page 7, asks for thumbs 7, 8, 5, 9 and 10, and recycles pages 2 down to 0.
	 * Moving backward mirrors this.
	 */
	private SwipeView.OnPageChangedListener pagechangedListener = new SwipeView.OnPageChangedListener() {
		public void onPageChanged(int oldPage, int newPage) {
			currentIndex = newPage;
			if (newPage >= oldPage) {
				if (oldPage > 0) {
					removeImageFromView(oldPage-1);
				}
				if (newPage < mSwipeView.getPageCount()-1) {
					loadImageToView(newPage+1);
				}
				
				// "pu" and "pi" ask for the thumbnail and large version of the page just reached
				// when they are not cached.
				if (!thumbs.containsKey(newPage)) {
					Connection.sendData("pu"+newPage);
				}
				if (!larges.containsKey(newPage)) {
					Connection.sendData("pi"+newPage);
				}
				
				requestThumbIfNeeded(newPage+1);
				requestThumbIfNeeded(newPage+2);
				requestThumbIfNeeded(newPage-1);
				requestThumbIfNeeded(newPage+3);
				requestThumbIfNeeded(newPage+4);
				
				for (int i = newPage-4; i >= 0; --i) {
					unloadImageData(i);
				}
			}
			else {
				if (oldPage < mSwipeView.getPageCount()-1) {
					removeImageFromView(oldPage+1);
				}
				if (newPage > 0) {
					loadImageToView(newPage-1);
				}
				
				if (!thumbs.containsKey(newPage)) {
					Connection.sendData("pu"+newPage);
				}
				if (!larges.containsKey(newPage)) {
					Connection.sendData("pi"+newPage);
				}
				
				requestThumbIfNeeded(newPage-1);
				requestThumbIfNeeded(newPage-2);
				requestThumbIfNeeded(newPage+1);
				requestThumbIfNeeded(newPage-3);
				requestThumbIfNeeded(newPage-4);
				
				for (int i = newPage+4; i < filecount; ++i) {
					unloadImageData(i);
				}
			}
			// The spinner stays on until a reader thread delivers this page's thumbnail or large
			// image.
			if (!thumbs.containsKey(newPage)) {
				setProgressBarIndeterminateVisibility(true);
			}
			// Re-enables the arrow keys, which dispatchKeyEvent ignores while mIgnoreMoves is set.
			mSwipeView.mIgnoreMoves = false;
		}
		
		public void onZoomRequested() {
			setProgressBarIndeterminateVisibility(true);
		}
	};
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pictureviewer);
        
        mSwipeView = (SwipeView)findViewById(R.id.swipe_view);
        mSwipeView.setFocusable(false);
        mSwipeView.setFocusableInTouchMode(true);

        Connection.addEventListener(tcpreceiver);
        
        setProgressBarIndeterminateVisibility(true);

        if (!sentInit) {
        	Connection.sendData("ip");
        	sentInit = true;
        }
        
        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        startfile = intent.getStringExtra("startfile");

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        desiredwidth = metrics.widthPixels;
    	desiredheight = metrics.heightPixels;

        // The reply to this request is the 'l' file list, which creates the pages.
        Connection.sendData("pg"+path+"|"+desiredwidth+"|"+desiredheight);
        
        mSwipeView.setOnPageChangedListener(pagechangedListener);
    }
	
	public void onRestart() {
		super.onRestart();

		Connection.addEventListener(tcpreceiver);
        Connection.sendPing();
        // onStop closed the picture session: it opens again, at the picture shown, once the
        // pages are emptied and the pager is back at the first, as after onCreate
        if (connectionClosed) {
        	connectionClosed = false;
        	// Keeps the picture shown so that the next list scrolls back to it.
        	if (currentIndex != -1) startfile = filenames.get(currentIndex);
        	// The listener is detached so that it is not called while the old pages are reset.
        	mSwipeView.setOnPageChangedListener(null);
        	mSwipeView.smoothScrollToPage(0);
        	mSwipeView.getChildContainer().removeAllViews();
        	mSwipeView.setOnPageChangedListener(pagechangedListener);
        	Connection.sendData("pg"+path+"|"+desiredwidth+"|"+desiredheight);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A lost connection ends the viewer both now and, through the callback, later.
		if (Connection.connected == false) finish();
		Connection.disconnectedCallback = new simpleDelegate() {
			@Override
			public void call() {
				finish();
			}
		};
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// After an 'e' message the session is already closed, and onDestroy removes the listener.
		if (!connectionClosed) {
			closeConnection();
			Connection.removeEventListener(tcpreceiver);
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    closeConnection();
	    // onStop leaves the listener when the server's end message closed the viewer
	    Connection.removeEventListener(tcpreceiver);
	    
	    // References are dropped so that a destroyed activity holds no bitmaps or views.
	    startfile = null;
	    path = null;
	    if (filenames != null) filenames.clear();
	    filenames = null;
	    if (mSwipeView != null) mSwipeView.setOnPageChangedListener(null);
	    mSwipeView = null;
	    if (thumbs != null) thumbs.clear();
	    thumbs = null;
	    if (larges != null) larges.clear();
	    larges = null;
	    if (needsnolarge != null) needsnolarge.clear();
	    needsnolarge = null;
	}
	
	/**
	 * The flag makes repeated calls do nothing, and setting it first lets both reader loops stop
	 * at their next check. Every step swallows exceptions, so sockets, streams or threads that
	 * were never created are skipped.
	 */
	private void closeConnection() {
		if (!connectionClosed) {
			connectionClosed = true;

		    try { largeReadThread.interrupt(); } catch (Exception e) {}
		    try { thumbReadThread.interrupt(); } catch (Exception e) {}
		    
		    // "pc" with the path tells the server that this picture session has ended.
		    try { Connection.sendData("pc"+path); } catch (Exception e) {}
		    
		    try {
		    	thumbinput.close();
		    	thumboutput.close();
		    	thumbsock.close();
		    } catch (Exception e) {}
		    
		    try {
		    	largeinput.close();
		    	largesock.close();
		    } catch (Exception e) {}
		    
		    thumbinput = null;
		    thumboutput = null;
		    thumbsock = null;
		    largeinput = null;
		    largesock = null;
		}
	}
	
	/**
	 * Recycles bitmaps that are still referenced and removes both keys; an uncached index is a
	 * no-op.
	 */
	private void unloadImageData(int index) {
		if (thumbs.containsKey(index)) {
			Bitmap b = thumbs.get(index).get();
			if (b != null) b.recycle();
			thumbs.remove(index);
		}
		if (larges.containsKey(index)) {
			Bitmap b = larges.get(index).get();
			if (b != null) b.recycle();
			larges.remove(index);
		}
	}

	private void requestThumbIfNeeded(int index) {
		// Out-of-range neighbours are ignored; for example, with 10 files, indices -1 and 10 send
		// nothing.
		if (index >= 0 && index < filecount) {
			if (!thumbs.containsKey(index)) {
				Connection.sendData("pt"+index);
			}
		}
	}
	
	/**
	 * Prefers the large bitmap over the thumbnail. A cleared reference drops its key and retries,
	 * so a lost large image falls back to the thumbnail. The method returns false when neither is
	 * cached.
	 */
	private boolean loadImageToView(int index) {
		Bitmap b;
		if (larges.containsKey(index)) {
			b = larges.get(index).get();
			if (b == null) {
				// reclaimed by the GC: drop the key and fall back
				larges.remove(index);
				return loadImageToView(index);
			}
		}
		else
		if (thumbs.containsKey(index)) {
			b = thumbs.get(index).get();
			if (b == null) {
				thumbs.remove(index);
				return loadImageToView(index);
			}
		}
		else return false;
		
		TouchImageView touchImageView = new TouchImageView(this, mSwipeView);
		touchImageView.setImage(b, desiredwidth, desiredheight);
		if (needsnolarge.contains(index)) {
			touchImageView.allowZooming = true;
		}
        ((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).addView(touchImageView);
        return true;
	}
	
	private void removeImageFromView(int index) {
		((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).removeAllViews();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
        	if (!mSwipeView.mIgnoreMoves) {
	            mSwipeView.smoothScrollToPage(mSwipeView.getCurrentPage() - 1);
        	}
	        // Arrow keys are consumed even while moves are ignored, so they never reach the
	        // default handling.
	        return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
        	if (!mSwipeView.mIgnoreMoves) {
            	mSwipeView.smoothScrollToPage(mSwipeView.getCurrentPage() + 1);
        	}
            return true;
        }

        return super.dispatchKeyEvent(event);
	}
	
	private void readFromThumbSocket() {
		try {
			thumbinput = new BufferedInputStream(thumbsock.getInputStream());
			thumboutput = thumbsock.getOutputStream();
			while (!connectionClosed) {
				// Each frame has a 2-byte index, a 4-byte length and the same length plus 100,
				// followed by that many image bytes.
				final int fileindex = thumbRead2ByteInt();
				if (connectionClosed) return;
				int length = thumbRead4ByteInt();
				int length2 = thumbRead4ByteInt()-100;
				if (length != length2) return;	// the length is sent twice (second offset by 100); stop reading on a mismatch
				if (length < 0) return;
				byte[] data = new byte[length];
				int actrecv;
				int recv = 0;
				while (recv < length) {
					actrecv = thumbinput.read(data, recv, length-recv);
					if (actrecv != -1) {
						recv += actrecv;
					}
					else return;	// the server closed the socket
				}
				
				// now write ack
				thumboutput.write(0);
				
				final Bitmap b = BitmapFactory.decodeByteArray(data, 0, length);

				runOnUiThread(new Runnable() {
					public void run() {
						thumbs.put(fileindex, new SoftReference<Bitmap>(b));
						// Only the shown page and its neighbours have views, and a thumbnail never
						// replaces a cached large image.
						if (fileindex >= currentIndex-1 && fileindex <= currentIndex+1) {
							if (fileindex == currentIndex) {
								setProgressBarIndeterminateVisibility(false);
							}
							if (!larges.containsKey(fileindex)) {
								removeImageFromView(fileindex);
								loadImageToView(fileindex);
							}
						}
					}
				});
			}
		} catch (IOException e) {
		}
	}
	
	private int thumbRead2ByteInt() throws IOException {
		// Big-endian: bytes 0x01, 0x02 give 258.
		int ret = thumbinput.read()<<8;
		return ret + thumbinput.read();
	}
	private int thumbRead4ByteInt() throws IOException {
		// Two big-endian halves: bytes 00 00 10 00 give 4096.
		int ret = thumbRead2ByteInt()<<16;
		return ret + thumbRead2ByteInt();
	}
		
	private void readFromLargeSocket() {
		try {
			largeinput = new BufferedInputStream(largesock.getInputStream());
			largeoutput = largesock.getOutputStream();
			int actfileindex = -1;
			int totalsize = 0;
			int actrecv,totalrecv = 0;
			byte[] data = null;
			int length;
			int recv;
			while (!connectionClosed) {
				// A large image comes in chunks. Each chunk starts with its 2-byte index, and a
				// new index is followed by a 4-byte total size before the chunk data.
				final int fileindex = largeRead2ByteInt();
				if (connectionClosed) return;
				if (fileindex != actfileindex) {
					totalsize = largeRead4ByteInt();
					if (totalsize < 0) return;
					// Zero sends no data, and allowing zooming on the thumbnail stands in for the
					// large view.
					if (totalsize == 0) {
						// a size of 0 means this file has no large version
						runOnUiThread(new Runnable() {
							public void run() {
								needsnolarge.add(fileindex);
								if (fileindex == currentIndex) {
									setProgressBarIndeterminateVisibility(false);
								}
								if (fileindex >= currentIndex-1 && fileindex <= currentIndex+1) {
									// The page's first child is the TouchImageView when a picture
									// has been loaded there.
									View v = ((FrameLayout)mSwipeView.getChildContainer().getChildAt(fileindex)).getChildAt(0);
									if (v != null) ((TouchImageView)v).allowZooming = true;
								}
							}
						});
						continue;
					}
					else {
						totalrecv = 0;
						data = new byte[totalsize];
						actfileindex = fileindex;
					}
				}
				
				// Chunk lengths fit in 2 bytes, so at most 65535 bytes arrive per chunk. A chunk
				// longer than the space left ends the thread.
				length = largeRead2ByteInt();
				if (data == null || length < 0 || length > totalsize - totalrecv) return;
				recv = 0;
				while (recv < length) {
					actrecv = largeinput.read(data, totalrecv+recv, length-recv);
					// At end of stream the thread waits and retries, and it ends once
					// closeConnection interrupts the sleep.
					if (actrecv == -1) {
						Thread.sleep(100);
					}
					else {
						recv += actrecv;
					}
				}
				
				// now write ack
				largeoutput.write(0);
				
				totalrecv += recv;
				// The image is decoded only when all chunks have arrived; for example, 150000
				// bytes come as 65535 + 65535 + 18930.
				if (totalrecv == totalsize) {
					final Bitmap b = BitmapFactory.decodeByteArray(data, 0, totalsize);
					runOnUiThread(new Runnable() {
						public void run() {
							larges.put(fileindex, new SoftReference<Bitmap>(b));
							if (fileindex >= currentIndex-1 && fileindex <= currentIndex+1) {
								if (fileindex == currentIndex) {
									setProgressBarIndeterminateVisibility(false);
								}
								
								// A finished large image always replaces the thumbnail on a nearby
								// page.
								removeImageFromView(fileindex);
								loadImageToView(fileindex);
							}
						}
					});
				}
			}
		} catch (IOException e) {
			
		} catch (InterruptedException e) {
			
		}
	}
	
	private int largeRead2ByteInt() throws IOException {
		// Same big-endian reading as thumbRead2ByteInt, on the large-image stream.
		int ret = largeinput.read()<<8;
		return ret + largeinput.read();
	}
	private int largeRead4ByteInt() throws IOException {
		int ret = largeRead2ByteInt()<<16;
		return ret + largeRead2ByteInt();
	}

}
