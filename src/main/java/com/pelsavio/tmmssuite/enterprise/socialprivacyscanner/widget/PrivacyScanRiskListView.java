/*
 * Extends ListView with a suggestion header above the rows and two spacer footers, and follows
 * finger drags near the top of the list. initViews builds the header and footers during
 * construction. onInterceptTouchEvent records where a gesture starts, which dispatchTouchEvent and
 * onTouchEvent then use. headerHandler shrinks the header step by step through setHeaderHeight,
 * which keeps headerExpanded in step with the header height compared with suggestHeight. Item
 * clicks are shifted so that header rows are skipped.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util.FontProvider;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class PrivacyScanRiskListView extends ListView {

    private final static String TAG = LogTagUtil.getLogTag(PrivacyScanRiskListView.class);

    private View headerView = null;
    private View suggestBlock = null;
    /**
     * Y of the last ACTION_DOWN; drag distance is measured from it.
     */
    private float touchDownY = 0;
    /**
     * Y of the previous move, giving the direction of each new move.
     */
    private float lastTouchY = 0;
    private int listTop = 0;
    /**
     * Header layout height at touch down; a drag adds half the finger distance to it.
     */
    private int headerHeightAtDown = 0;
    /**
     * Set when an upward move has been turned into a DOWN, so that this happens at most once per
     * gesture.
     */
    private boolean scrollIntercepted = false;
    /**
     * Becomes true once the header grows past suggestHeight and false once it drops below it.
     */
    private boolean headerExpanded = false;
    private boolean headerLocked = false;
    /**
     * 70 dp in pixels, set in initViews; at density 3.0 it is 210.
     */
    private int suggestHeight = 0;
    private boolean expandable = true;

    private Context context;
    private TextView footerTopSpacer;
    private TextView footerBottomSpacer;

    // Shrinks the header step by step until it reaches the target height for the message type
    private final Handler headerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int bottom = 0;
            switch (msg.what) {
                case 0:
                    bottom = suggestHeight;
                    break;
                case 1:
                    bottom = 0;
                    break;
            }
            // Each message sets the header to arg1 and queues the next height, arg1 less a tenth
            // of the gap to the target: type 0 aims at suggestHeight and type 1 at zero, so from
            // 100 towards zero the steps are 100, 90, 81, 73.
            if (msg.arg1 > bottom) {
                setHeaderHeight(msg.arg1);
                int d = (msg.arg1 - bottom) / 10;
                if (d == 0 || d == 1) {
                    headerHandler.sendMessage(headerHandler.obtainMessage(msg.what, 1, 0));
                } else {
                    headerHandler.sendMessage(headerHandler.obtainMessage(msg.what, msg.arg1 - d, 0));
                }
            }
        }
    };

    public PrivacyScanRiskListView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public PrivacyScanRiskListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public PrivacyScanRiskListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pending shrink steps are dropped when a finger goes down, so the animation does
                // not fight the drag.
                headerHandler.removeMessages(0);
                headerHandler.removeMessages(1);
                touchDownY = lastTouchY = event.getY();

                // The params are null until the header has been given any; in that case the height
                // from the last gesture is kept.
                if (headerView.getLayoutParams() != null) {
                    headerHeightAtDown = headerView.getLayoutParams().height;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!headerLocked) {
                    if (headerExpanded) {
                        int distH = (int) (event.getY() - touchDownY) / 2 + headerHeightAtDown;
                        if (distH > suggestHeight + 30) {
                            distH = suggestHeight + 30;
                        }
                        if (!expandable) {
                            expandable = true;
                        }
                    } else if (getChildAt(0).getTop() == 0) {
                    }
                }
                // Cleared on release so that the next upward drag can again be turned into a DOWN.
                scrollIntercepted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // getTop of the first child is 0 when the list is scrolled fully to the top.
                listTop = getChildAt(0).getTop();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean retValue = false;
        // Acts only on moves while the first position, the header, is on screen.
        if (event.getAction() == MotionEvent.ACTION_MOVE && getFirstVisiblePosition() == 0) {
            float dy = event.getY() - lastTouchY;
            // Half the finger travel plus the starting height, clamped at zero: down at 100 with a
            // 50 px header, now at 160, gives 30 + 50 = 80.
            int distH = (int) (event.getY() - touchDownY) / 2 + headerHeightAtDown;
            if (distH < 0) {
                distH = 0;
            }
            // Nothing changes until the finger has moved beyond the system touch slop.
            if (Math.abs(touchDownY - event.getY()) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (dy > 0) {
                    if (getChildAt(0).getTop() == 0) {
                        if (listTop < 0) {
                        }
                        if (distH > suggestHeight) {
                            distH = suggestHeight + 1;
                        }
                        // Turning a downward drag at the top into CANCEL before the super call
                        // makes the list and its children stop handling this gesture.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        scrollIntercepted = false;
                    }
                } else if (dy < 0) {
                    // On an upward drag, when the first two rows sit at the top, the move is
                    // replayed once as DOWN so the list starts a fresh scroll from this point.
                    if (getChildAt(0).getTop() == 0 && getChildAt(1) != null && getChildAt(1).getTop() <= 1 && !scrollIntercepted) {
                        event.setAction(MotionEvent.ACTION_DOWN);
                        scrollIntercepted = true;
                    }
                }
            }
            lastTouchY = event.getY();
        }
        // Exceptions from the normal dispatch are caught, and the event is then reported as not
        // handled.
        try {
            retValue = super.dispatchTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Header positions have their clicks consumed. Other positions are shifted down by the
     * number of headers before being passed on.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (position < getHeaderViewsCount())
            return true;
        return super.performItemClick(view, position - getHeaderViewsCount(), id);
    }


    /**
     * Inflates the suggestion header, gives its text the regular Roboto face, adds the header and
     * then two footers, and converts suggestHeight to pixels; the touch and height methods use
     * headerView and suggestBlock, so this must run in every constructor.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.activity_facebook_scanner_suggest_item, null);

        suggestBlock = headerView.findViewById(R.id.rl_text_block);
        TextView suggestMessage = (TextView) suggestBlock.findViewById(R.id.tv_suggest);
        suggestMessage.setTypeface(FontProvider.getRegularTypeface(context));
        addHeaderView(headerView);
        footerTopSpacer = new TextView(context);
        // setHeight takes pixels, so each spacer is 30 px at any density.
        footerTopSpacer.setHeight(30);
        addFooterView(footerTopSpacer);
        footerBottomSpacer = new TextView(context);
        footerBottomSpacer.setHeight(30);
        addFooterView(footerBottomSpacer);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Cast to int truncates, so 70 dp at density 1.5 gives 105 px.
        suggestHeight = (int)(70*metrics.density);
    }
    
    public void setHeaderViewVisibility(boolean visibility) {
    	try {
    		if(headerView != null) {
    			Log.d(TAG, "view not null");
    			if(visibility) {
    				// The header is added again only when the list has no headers, which avoids a
    				// second copy after repeated calls.
    				if(getHeaderViewsCount() == 0) {
    					addHeaderView(headerView);
    				}
    			} else {
    				removeHeaderView(headerView);
    			}
    		} else {
    			Log.d(TAG, "view is null");
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}	
    }

    private void setHeaderHeight(int height) {
        // A height of 1 or less hides the suggestion block, which is how the header shows as
        // collapsed.
        if (height <= 1) {
            suggestBlock.setVisibility(View.GONE);
        } else {
            suggestBlock.setVisibility(View.VISIBLE);
        }

        // ListView gives its header views AbsListView.LayoutParams; new params are made when the
        // header has none yet.
        LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.height = height;
        headerView.setLayoutParams(lp);

        // The cast requires the suggestion block's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) suggestBlock.getLayoutParams();
        if (rl == null) {
            rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The block slides up by the part of suggestHeight not shown: with suggestHeight 210 and
        // height 70, topMargin is -140.
        rl.topMargin = -suggestHeight + height;
        suggestBlock.setLayoutParams(rl);

        // While the header is locked the expanded flag is frozen; a height exactly equal to
        // suggestHeight leaves it as it is.
        if (!headerLocked) {
            if (height > suggestHeight && !headerExpanded) {
                headerExpanded = true;
            } else if (height < suggestHeight && headerExpanded) {
                headerExpanded = false;
            }
        }
    }

    public void setHeaderMsg(final int msgResId) {
        // The text is set through the handler, which runs on the looper of the thread that created
        // this view, so callers on other threads can use it.
        headerHandler.post(new Runnable() {
            @Override
            public void run() {
                TextView suggestMessage = (TextView) suggestBlock.findViewById(R.id.tv_suggest);
                suggestMessage.setText(msgResId);
            }
        });
    }

}
