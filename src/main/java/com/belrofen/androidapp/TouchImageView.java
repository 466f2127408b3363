/*
 * An ImageView that shows a bitmap fitted and centered in a given area and lets the user
 * pinch-zoom and drag it by editing its image matrix. setImage computes the fit transform and
 * keeps it in fitMatrix. The touch listener switches between NONE, DRAG and ZOOM and rebuilds
 * matrix from the snapshot taken at gesture start plus the whole gesture so far. relativeScale is
 * the zoom relative to the fit; at or below 1 the image snaps back to the fit and one-finger drags
 * are refused. A second finger while zooming is not allowed calls the SwipeView listener's
 * onZoomRequested instead, and ending a zoom updates the SwipeView's mIgnoreMoves.
 */
package com.belrofen.androidapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    /**
     * matrix is the displayed transform; moveStartMatrix is its snapshot at gesture start;
     * fitMatrix is the fitted, centered state set by setImage.
     */
    Matrix matrix = new Matrix();
    Matrix moveStartMatrix = new Matrix();
    Matrix fitMatrix = new Matrix();

    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    public float moveStartScale;
    /**
     * 1 means the fit scale; values above 1 mean the user has zoomed in.
     */
    public float relativeScale = 1f;
    public boolean allowZooming = false;
    
    Context context;
    SwipeView mSwipeView;
    
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    

    public TouchImageView(Context c, SwipeView xSwipeView) {
		super(c);
		
		super.setClickable(true);

		context = c;
        mSwipeView = xSwipeView;

        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
					
	            
	            // Handle touch events here...
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {

	                case MotionEvent.ACTION_DOWN:

	                	start.set(event.getX(), event.getY());
	            		
	            		// When not zoomed in, the listener returns without entering DRAG and
	            		// reports the event as unhandled; start is still recorded.
	            		if (relativeScale<=1)
	            			return false;
	            		
	                    moveStartMatrix.set(matrix);
	                    mode = DRAG;
	                    break;
	                    
	                case MotionEvent.ACTION_POINTER_DOWN:

	                	if (!allowZooming)
	                	{
	                		mSwipeView.mOnPageChangedListener.onZoomRequested();
	                		break;
	                	}
	                
	                	oldDist = spacing(event);
	                    // Fingers closer than 10 pixels are ignored, which also keeps oldDist well
	                    // above zero for the division during moves.
	                    if (oldDist > 10f) {
	                        moveStartMatrix.set(matrix);
	                        midPoint(mid, event);
		                    moveStartScale = relativeScale;
	                        mode = ZOOM;
	                    }
	                    break;
	                    
	                case MotionEvent.ACTION_POINTER_UP:
	                    
	                	if (mode==ZOOM)
	                	{
	                    	// After a zoom, the SwipeView ignores moves only while the image stays
	                    	// zoomed in.
	                    	mSwipeView.mIgnoreMoves = (relativeScale>1);
	                    	moveStartScale = 0;
	                	}
	                    mode = NONE;
	                    break;
	                    
	                case MotionEvent.ACTION_MOVE:
	                    if (mode == DRAG) {
	                        // The total offset since the press is applied to the snapshot each
	                        // time, so small per-event errors do not build up.
	                        matrix.set(moveStartMatrix);
	                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
	                        setImageMatrix(matrix);

	                	} else if (mode == ZOOM) {
	                		
	                		float newDist = spacing(event); 
	                		if (newDist > 10f) {

		                        matrix.set(moveStartMatrix);
		                        
	                			// Example: the pinch starts 100 px apart and is now 150, so scale
	                			// is 1.5; with moveStartScale 1.2, relativeScale becomes 1.8. At
	                			// 60 px it would be 0.72, so the fit is restored; relativeScale
	                			// itself is not clamped.
	                			float scale = newDist/oldDist;
	                			
	                			relativeScale = moveStartScale * scale;
	                			
	                			if (relativeScale<=1)
	                				matrix.set(fitMatrix);
	                			else
	                				matrix.postScale(scale, scale, mid.x, mid.y);	                				                        
		                        setImageMatrix(matrix);
	                		}
	                	}
	                	
	                	break;
	            }
						
				
				// All other paths return true and consume the event.
				return true;
			}
		});
    	
    }


    public void setImage(Bitmap bm, float displayWidth, float displayHeight)
    {
    	super.setImageBitmap(bm);
    	
    	// Determine scaling (make the image fit the screen, may be larger or smaller)
    	float scale;
    	float width = bm.getWidth();
    	float height = bm.getHeight();
    	// The smaller ratio is used so the whole bitmap fits. A 2000x1000 bitmap in 800x600 gives
    	// 0.4 against 0.6, so scale is 0.4, it is drawn at 800x400 and offset by (0, 100), and
    	// zooming is allowed.
    	if (displayHeight/height >= displayWidth/width)
    		scale = displayWidth/width;
    	else
    		scale = displayHeight/height;
    	
    	this.allowZooming = (scale<1);

    	// Center the image horizontally and vertically
    	matrix.setScale(scale,scale);
		// A new image always starts unzoomed.
		relativeScale = 1;
    	matrix.postTranslate((displayWidth-scale*width)/2, (displayHeight-scale*height)/2);

    	fitMatrix.set(matrix);
    	this.setImageMatrix(matrix);
    }
    
    
    /**
     * Distance between the first two pointers; callers invoke it only during a multi-touch
     * gesture.
     */
    private float spacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return FloatMath.sqrt(x * x + y * y);
      }

     /**
      * Writes the midpoint of the first two pointers into point; it is the pivot for postScale.
      */
     private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


}
