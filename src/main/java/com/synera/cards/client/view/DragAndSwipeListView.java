/*
 * Extends a drag-sort list so that a horizontal swipe on a row removes it with undo. onTouchEvent
 * picks the row at ACTION_DOWN and moves and fades it on ACTION_MOVE. On ACTION_UP it either
 * slides the row back or slides it out; SwipeOutListener then calls animateDismiss to collapse the
 * row height. When every running dismissal has ended, SwipeCompleteListener turns the queued
 * PendingDismissals into DeletedItems through the DismissCallback and shows the undo popup.
 * animatingCount and animatingViews are shared under lock, and dismissToken ties each delayed
 * auto-hide message to the popup state it was sent for.
 */
package com.synera.cards.client.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synera.cards.yaowarat.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

@SuppressLint("NewApi")
public class DragAndSwipeListView extends DragSortListView {
	/**
	 * Raw screen X where the gesture is anchored. It moves along while the drag goes in a
	 * direction isSwipeAllowed rejects, so deltaX is measured from the turning point.
	 */
	private float downX;
	private boolean swiping;
	private VelocityTracker velocityTracker;
	/**
	 * Adapter position of the touched row with header views subtracted, or INVALID_POSITION
	 * between gestures.
	 */
	private int downPosition;
	private View swipeView;
	/**
	 * Read from a dimension resource, so in pixels: the horizontal distance a drag must pass
	 * before it counts as a swipe.
	 */
	private float touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * System short animation time in milliseconds, used for the slide-out, the slide-back and the
	 * height collapse.
	 */
	private long animationDuration;
	private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
	
	/**
	 * Undoes according to undoMode: 1 undoes the single pending item, 2 the newest one, and 3 all
	 * of them newest first. Any other value undoes nothing, and items are then only refreshed in
	 * the popup.
	 */
	private class UndoClickListener implements OnClickListener {

        @Override
		public void onClick(View v) {
			if(!pendingItems.isEmpty()) {
	        	switch(undoMode - 1) {
	        	case 0:
	        		// undo the only pending item
		        	pendingItems.get(0).undo();
		        	pendingItems.clear();
	        		break;
	        	case 1:
	        		// undo the most recent item
		        	pendingItems.get(pendingItems.size()-1).undo();
		        	pendingItems.remove(pendingItems.size() - 1);
	        		break;
	        	case 2:
	        		// undo all items, newest first
					Collections.reverse(pendingItems);
					for(DeletedItem item: pendingItems) {
						item.undo();
					}
					pendingItems.clear();
	        		break;
	        	}
			}
			// When items remain, the popup stays with refreshed text and no new auto-hide message
			// is sent here; a later touch on the list sends one while the popup shows.
			if(pendingItems.isEmpty()) {
				if(undoPopup.isShowing()) {
					undoPopup.dismiss();
				}
			} else {
				updateMessage(DragAndSwipeListView.this);
				updateUndoButton(DragAndSwipeListView.this);
			}
			// Bumping the token makes any auto-hide message already queued with the old value do
			// nothing in HideMessageHandler.
			dismissToken++;
		}
       
    }
    private TextView messageView;
    private Button undoButton;
    
    PopupWindow undoPopup;
    
    /**
     * Hides the popup only when the message's what equals the current dismissToken, so messages
     * queued before a later token change are ignored.
     */
    private class HideMessageHandler extends Handler {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		if(msg.what == dismissToken) {
    			dismissUndo();
    		}
    	}
    }
    /**
     * Ordered by descending position, so a TreeSet of these iterates from the highest position
     * down. Two dismissals with the same position compare equal, and the set keeps only the first
     * added.
     */
    class PendingDismissal implements Comparable<PendingDismissal> {
        public int position;
        public View animatedView;
		public View rowView;

        PendingDismissal(int position, View animatedView, View rowView) {
            this.position = position;
            this.animatedView = animatedView;
            this.rowView = rowView;
        }

        @Override
        public int compareTo(PendingDismissal other) {
            return other.position - position;
        }
    }
    /**
     * Plural text with the count for two or more pending items, singular text for one, and null
     * text for none. A null newest item makes requireNonNull throw.
     */
    static void updateMessage(DragAndSwipeListView view) {

        // Update text and action
    	String message = null;
        if (view.pendingItems.size() > 1) {
        	message = view.getResources().getString(R.string.n_items_deleted, view.pendingItems.size());
        } else if (view.pendingItems.size() >= 1) {
        	Objects.requireNonNull(view.pendingItems.get(view.pendingItems.size() - 1));
        	message = view.getResources().getString(R.string.item_deleted);
        }
        view.messageView.setText(message);
	}
    /**
     * "Undo all" appears only with more than one pending item in undo mode 3, the mode where one
     * click undoes them all.
     */
    static void updateUndoButton(DragAndSwipeListView view) {
    	String message;
    	if(view.pendingItems.size() > 1 && view.undoMode == 3) {
    		message = view.getResources().getString(R.string.undo_all);
    	} else {
    		message = view.getResources().getString(R.string.undo);
    	}
    	view.undoButton.setText(message);
	}
	/**
	 * Second phase of a dismissal: shrinks the row from its current height to 1 pixel over
	 * animationDuration. The row's layout height is saved for SwipeCompleteListener to restore.
	 * The dismissal is queued before the animator starts, so it is already in pendingDismissals
	 * when the end callback runs.
	 */
	static void animateDismiss(final DragAndSwipeListView view, final View dismissView, View rowView, final int dismissPosition) {
        // Animate the row height down and fire the dismiss callback when
        // all dismissed list item animations have completed.
        final ViewGroup.LayoutParams lp = rowView.getLayoutParams();
        final int originalHeight = lp.height;
        
        com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofInt(rowView.getHeight(), 1);
        animator.setDuration(view.animationDuration);
        animator.addListener(new SwipeCompleteListener(view, dismissView, originalHeight));
        animator.addUpdateListener(new RowHeightUpdateListener(view, lp, rowView));

        view.pendingDismissals.add(view.new PendingDismissal(dismissPosition, dismissView, rowView));
        animator.start();
    }
    
	/**
	 * Monitor guarding animatingCount and animatingViews, which both the touch handler and
	 * SwipeCompleteListener change.
	 */
	final Object[] lock = new Object[0];
    /**
     * Used as the what of auto-hide messages. It is incremented for each created deleted item and
     * for each undo click.
     */
    int dismissToken;
    private boolean swipeEnabled;
	/**
	 * 1 keeps only the newest deleted item; 2 keeps all and undoes the newest per click; 3 keeps
	 * all and undoes them together.
	 */
	int undoMode = 1;
	boolean autoHideEnabled = true;
	/**
     * The row containing the view that is being swiped.
     */
    private View swipeRow;
	/**
	 * The ID of the view inside a row that is swiped.
	 */
	private int clickableViewId;
	/**
	 * 1 allows either direction. 2 allows only leftward and 3 only rightward swipes in
	 * left-to-right layouts, mirrored in right-to-left; other values allow both.
	 */
	private int swipeDirection = 1;
	/**
	 * True while the undo button is held, so the list neither starts a swipe on ACTION_DOWN nor
	 * tracks ACTION_MOVE.
	 */
	boolean touchDisabled;
	/**
	 * Number of dismissals between the start of their slide-out and the end of their collapse; row
	 * cleanup waits until it returns to zero.
	 */
	int animatingCount;
	/**
	 * Swiped views with a dismissal in flight, checked so the same view is not dismissed twice.
	 */
	List<View> animatingViews = new LinkedList<View>();
	DismissCallback dismissCallback;
	SortedSet<PendingDismissal> pendingDismissals = new TreeSet<PendingDismissal>();
	List<DeletedItem> pendingItems = new ArrayList<DeletedItem>();
	Handler undoHandler = new HideMessageHandler();
	/**
	 * Milliseconds the undo popup stays after the last touch when autoHideEnabled is true.
	 */
	int autoHideDelay = 5000;
    /**
     * Display density, used to cap the popup width at 400 density-independent pixels.
     */
    float density;
    public DragAndSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor construction stops here, leaving the popup, button and text fields
        // unset.
        if(isInEditMode()) {
        	return;
        }
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = getResources().getDimension(R.dimen.elv_touch_slop);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
        	      (Context.LAYOUT_INFLATER_SERVICE);
        View undo = inflater.inflate(R.layout.undo_popup, null);
        
        undoButton = (Button) undo.findViewById(R.id.undo);
        undoButton.setOnClickListener(new UndoClickListener());
        // Marks list touches as disabled for the length of a press on the undo button; returning
        // false leaves the click itself to UndoClickListener.
        undoButton.setOnTouchListener( new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				    case MotionEvent.ACTION_DOWN:
                        touchDisabled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        touchDisabled = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touchDisabled = false;
                        break;
				}
				return false;
			}
        	
        });
        messageView = (TextView) undo.findViewById(R.id.text);
        undoPopup = new PopupWindow(undo, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        undoPopup.setAnimationStyle(R.style.fade_animation);
        density = getResources().getDisplayMetrics().density;
        setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
        	
        });
    }

    public interface DismissCallback {
        /**
         * Called to create the undoable item for the dismissed position.
         */
        DeletedItem createDeletedItem(DragAndSwipeListView listview, int position);
    }

    /** Slides the swiped view back into place. */
    private void slideBack() {
        com.nineoldandroids.view.ViewPropertyAnimator.animate(swipeView)
            .translationX(0)
            .alpha(1f)
            .setDuration(animationDuration)
            .setListener(null);
    }

    /** Forgets the gesture: the velocity tracker, the down point and the swiped row. */
    private void resetGesture() {
        // Reached only after a null check on velocityTracker. recycle hands the tracker back to
        // the system pool, so the reference is dropped with it.
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        swipeView = null;
        swipeRow = null;
        downPosition = INVALID_POSITION;
        swiping = false;
    }

	/**
	 * Called with both the drag distance and the fling velocity, so both must point in an allowed
	 * direction. Example: direction 3 in a left-to-right layout gives true for 40 and false for
	 * -40.
	 */
	private boolean isSwipeAllowed(float deltaX) {
		boolean isSwipe = false;
        boolean isRTL = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int sign = 1;
        if (isRTL) {
            sign = -1;
        }
		switch(swipeDirection - 1)
		{
		case 1:
			isSwipe = sign*deltaX < 0;
			break;
		case 2:
			isSwipe = sign*deltaX > 0;
			break;
		default:
			isSwipe = true;
			break;
		}
		return isSwipe;
	}
	public static abstract class DeletedItem {
		public abstract void undo();
	}

	/**
	 * Discards all pending deleted items and hides the undo popup.
	 */
	public void dismissUndo() {
	    // A null pending item makes requireNonNull throw before anything is cleared. Clearing
	    // drops the items without calling undo on them.
	    for(DeletedItem item: pendingItems) {
	    	Objects.requireNonNull(item);
	    }
	    pendingItems.clear();
		if(this.undoPopup.isShowing()) {
			this.undoPopup.dismiss();
		}
	}
	/**
     * Enables swipe to dismiss for the list view.
     *
     * @return the DragAndSwipeListView instance to enable method chaining
     */
	public DragAndSwipeListView enableSwipeToDismiss() {
        if (dismissCallback == null) {
            throw new IllegalStateException("You must pass an OnDismissCallback to the list before enabling Swipe to Dismiss.");
        }
        swipeEnabled = true;
        return this;
    }

    /**
     * Sets the callback that creates the undoable item for a dismissed row.
     * Set the callback before enabling swipe to dismiss.
     *
     * @param dismissCallback the callback to trigger for dismissed rows
     */
    public DragAndSwipeListView setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
        return this;
    }

    /**
     * Set list swipe direction
     *
     * @param direction
     * @return the DragAndSwipeListView instance to enable method chaining
     */
    public DragAndSwipeListView setSwipeDirection(int direction) {
        swipeDirection = direction;
        return this;
    }
    /**
     * Sets the ID of the view inside each row that is swiped. If 0, or if the
     * row has no such view, the whole row is swiped.
     *
     * @param viewId the ID of the view to swipe
     * @return the DragAndSwipeListView instance to enable method chaining
     */
    public DragAndSwipeListView setClickableViewId(int viewId) {
        clickableViewId = viewId;
        return this;
    }
    /**
     * Takes 1, 2 or 3 as described at undoMode; the value is read when items are created and when
     * undo is clicked.
     */
    public DragAndSwipeListView setUndoMode(int undoMode) {
    	this.undoMode = undoMode;
    	return this;
    }
    
    @Override
    public boolean onTouchEvent(@SuppressWarnings("NullableProblems") MotionEvent ev) {
        if(!swipeEnabled) {
        	return super.onTouchEvent(ev);
        }
        if(autoHideEnabled && undoPopup.isShowing()) {
        	// restart the countdown
            undoHandler.removeMessages(dismissToken);
            undoHandler.sendMessageDelayed(undoHandler.obtainMessage(dismissToken), autoHideDelay);
        }
		// Width is captured lazily on a touch and kept once it is 2 or more; it is not read again
		// if the list later resizes.
		if(viewWidth < 2) {
        	viewWidth = getWidth();
		}
    	
        switch(ev.getActionMasked())
        {

        case MotionEvent.ACTION_DOWN:
        {
            // While the undo button is pressed, the list handles the touch normally without
            // starting a swipe.
            if(touchDisabled) {
            	return super.onTouchEvent(ev);
            }
            {

            	// get list item and set downPosition
            	Rect rectView;
            	int childCount = getChildCount();
            	int[] listViewCoordinates = new int[2];
            	// Raw coordinates become list-local ones by subtracting the list's screen
            	// position, matching the children's hit rectangles.
            	this.getLocationOnScreen(listViewCoordinates);
            	int x = (int) ev.getRawX() - listViewCoordinates[0];
            	int y = (int) ev.getRawY() - listViewCoordinates[1];
            	View child;
            	// Children showing header positions are treated as headers and are never
            	// swiped.
            	for (int i = Math.max(0, getHeaderViewsCount() - getFirstVisiblePosition()); i < childCount; i++) {
                    child = getChildAt(i);
            		if (child != null) {
                        rectView = new Rect();
                    	child.getHitRect(rectView);
                    	if (rectView.contains(x, y)) {
                    		// When a clickable view ID is set and found in the row, only that view
                    		// moves, while swipeRow keeps the row for the height collapse.
                    		// Otherwise the row is both.
                    		if(clickableViewId > 0) {
                    			View clickableView = child.findViewById(clickableViewId);
                    			if(clickableView != null) {
                    				swipeView = clickableView;
                    				swipeRow = child;
                    				break;
                    			}
                    		}
                            swipeView = swipeRow = child;
                            break;
                        }
            		}
            	}
        		// A tracker is obtained only when a row was hit. Every later event of the gesture
        		// checks it for null and otherwise leaves the event to the list.
        		if (swipeView != null) {
                    int positionView = getPositionForView(swipeView) - getHeaderViewsCount();

                    downX = ev.getRawX();
                    downPosition = positionView;

                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
        		// The down event still reaches the list for pressing and drag-sort, and returning
        		// true keeps the rest of the gesture coming here.
        		super.onTouchEvent(ev);
            	return true;
            }
        }

        case MotionEvent.ACTION_UP:
        {

            if (velocityTracker == null) {
                break;
            }
            float deltaX = ev.getRawX() - downX;
            velocityTracker.addMovement(ev);
            // Units of 1000 give velocities in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);
            float velocityX = Math.abs(velocityTracker.getXVelocity());
            float velocityY = Math.abs(velocityTracker.getYVelocity());
            boolean dismiss = false;
            boolean dismissRight = false;
            // A drag past half the width dismisses in the drag direction at any speed; at width
            // 1080 that is more than 540 px. Otherwise a fling needs a mostly horizontal velocity
            // within the system range, an allowed direction, and a drag that way of at least 20% of the
            // width (216 px at 1080).
            if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                dismiss = true;
               	dismissRight = deltaX > 0;
            } else if (minFlingVelocity <= velocityX && velocityX <= maxFlingVelocity && velocityY < velocityX && swiping && isSwipeAllowed(velocityTracker.getXVelocity())) {
                // dismiss only if flinging in the same direction as dragging
                dismiss = Math.abs(deltaX) >= viewWidth * 0.2f && (deltaX > 0) == (velocityTracker.getXVelocity() > 0);
                dismissRight = velocityTracker.getXVelocity() > 0;
            }
            // The label lets the locked duplicate check skip the animation while still resetting
            // the gesture below.
            dismissBlock:
            if (dismiss) {
            	// dismiss
            	final View fromView = swipeView;
            	final View toView = swipeRow;
                final int position = downPosition;
                synchronized (lock) {
                    if(animatingViews.contains(fromView))
                    {
                    	// this view is already being dismissed
                    	break dismissBlock;
                    }
                    // The count rises here and falls only in SwipeCompleteListener after the
                    // collapse, so it spans both phases.
                    animatingCount++;
                    animatingViews.add(fromView);
                }
                // Slides the view a full width out in the chosen direction while fading it;
                // SwipeOutListener starts the collapse when this ends.
                com.nineoldandroids.view.ViewPropertyAnimator.animate(fromView)
                    .translationX(dismissRight ? viewWidth : -viewWidth)
                    .alpha(0)
                    .setDuration(animationDuration)
                    .setListener(new SwipeOutListener(this, fromView, toView, position));
            } else if(swiping) {
            	// cancel
                slideBack();
            }
            // Runs after a dismissal, a slide-back and a plain tap alike, so the next down starts
            // fresh.
            resetGesture();
        }
            break;

        case MotionEvent.ACTION_CANCEL:
        {
            if (velocityTracker == null) {
                break;
            }
            if (swiping) {
                slideBack();
            }
            resetGesture();
        }
            break;

        case MotionEvent.ACTION_MOVE:
        {
            if (velocityTracker == null || touchDisabled) {
                break;
            }

            velocityTracker.addMovement(ev);
            float deltaX = ev.getRawX() - downX;
            // Parents are told not to intercept as soon as the movement goes in an allowed
            // direction, even before the slop is passed.
            if(isSwipeAllowed(deltaX)) {
        		ViewParent p = getParent();
        		if(p != null) {
        			p.requestDisallowInterceptTouchEvent(true);
        		}

        		if (Math.abs(deltaX) > touchSlop) {
                    swiping = true;

                    requestDisallowInterceptTouchEvent(true);
                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (ev.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

            }
            else
            {
            	// Example: direction 3 in a left-to-right layout, with the finger moving 50 px
            	// left and then 30 px right. The swipe sees deltaX 30, not -20.
            	downX = ev.getRawX();
            	deltaX = 0.0f;
            }
            if(swiping)
        	{
                boolean needsProxy = com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY;
                if (needsProxy) {
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(swipeView).setTranslationX(deltaX);
                } else {
                    swipeView.setTranslationX(deltaX);
                }
                // Fades to zero at half the width. Example: at width 1080, deltaX 270 gives 1 -
                // 540/1080 = 0.5, and 540 or more gives 0.
                float alpha = Math.max(0.0f, Math.min(1.0f, 1.0f - Math.abs(deltaX) * 2.0f / viewWidth));
                if (needsProxy) {
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(swipeView).setAlpha(alpha);
                } else {
                    swipeView.setAlpha(alpha);
                }
                // Consumed while swiping, so the list does not scroll or drag rows with the same
                // moves.
                return true;
        	}
            break;
        }
        }
       	return super.onTouchEvent(ev);
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Leaving the screen drops pending deleted items without undoing them and hides the popup.
        if(visibility != VISIBLE) {
        	dismissUndo();
        }
    }
}
