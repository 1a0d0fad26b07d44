/*
 * Builds one vertical page of menu rows and turns touches on them into menu actions sent through
 * the handler. Rows are built once, in doLayout, from the list given to a constructor. The
 * five-argument constructor hosts the page in a MainMenuFlipper and routes every touch through one
 * shared GestureDetector. The three-argument one gives each row a plain click listener and handles
 * no swipes. In swipe mode a row's listener records which row was touched before the detector
 * runs, so a tap or long press launches that row, and a horizontal fling goes to the flipper
 * through navReceived.
 */
package com.bellevio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevio.hfp.R;
import com.bellevio.hfp_message.MenuItem;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.IconFactory;
import com.bellevio.utils.Logger;

import java.util.List;

/**********************************************************************************************
 * This class is the visual container for one page of the main menu list.  It lays out the
 * menu items and handles clicks and horizontal swipes on them.
 *
 **********************************************************************************************/


public class MainMenuView extends LinearLayout 
{
	Context context;
	EasyHandler handler;
	List<MenuItem> menuItems;
	MainMenuFlipper holder;
	IconFactory iconFactory = null;
	/**
	 * Row under the current touch, set by swipeListenerButtons before each event reaches the
	 * detector and cleared by a down on the page itself; onMenuItemClicked does nothing while it
	 * is null.
	 */
	MenuItemViewLocal currentClickedView = null;
	/**
	 * Shared by the page and every row in swipe mode, so which row started a gesture is known only
	 * through currentClickedView.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Read only while rows are built, to choose each row's background selector.
	 */
	private boolean currentlyListening;
	private int orderId;
	/**
	 * Pixel distances checked in onFling; the velocity threshold is in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    private void onMenuItemClicked()
    {
    	if (currentClickedView != null)
    	{
	    	Logger.d("button clicked : " + currentClickedView.getMenuItemId());
			// The id is stored before the update is sent, so whoever handles
			// UPDATE_TYPE_PROCESS_MENU_ITEM can read it under main_menu_item_id.
			handler.putString("main_menu_item_id", currentClickedView.getMenuItemId());
			handler.sendUpdate(EasyHandler.UPDATE_TYPE_PROCESS_MENU_ITEM);
    	}		
    }
    
    // this tracks the pressed state of a menu button and passes the touch on to the gesture detector,
    // which launches the menu item on a tap or long press.
    View.OnTouchListener swipeListenerButtons = new View.OnTouchListener() 
	{
        // Returns true only when the detector consumes the event; since onDown always returns
        // true, each down is consumed and the rest of the gesture keeps coming to this row.
        public boolean onTouch(View v, MotionEvent event) 
        {
        	boolean retVal = true;
        	// The cast holds because this listener is set only on MenuItemViewLocal rows.
        	currentClickedView = (MenuItemViewLocal)v;
        	if (event.getAction() == MotionEvent.ACTION_DOWN)
        	{
        		currentClickedView.setButtonPressed(true);
        	}
        	else if (event.getAction() == MotionEvent.ACTION_UP)
        	{
        		currentClickedView.setButtonPressed(false);
        	}
			if (!gestureDetector.onTouchEvent(event))
			{
				retVal = false;
			}
			return retVal;
        }
    };
    
    /**
     * Set on the page itself in swipe mode, so flings that start outside any row still reach the
     * detector.
     */
    View.OnTouchListener swipeListener = new View.OnTouchListener() 
	{
        public boolean onTouch(View v, MotionEvent event) 
        {
        	// A touch that starts outside every row must not launch the row touched last, so a
        	// down here forgets that row.
        	if (event.getAction() == MotionEvent.ACTION_DOWN)
        	{
        		currentClickedView = null;	// reset this view
        	}

            return gestureDetector.onTouchEvent(event);
        }
    };
    
    
    public MainMenuView(Context mContext, EasyHandler mHandler, MainMenuFlipper mHolder, List<MenuItem> mMenuItems, boolean mListening) 
    {
        super(mContext);
        
        context = mContext;
        handler = mHandler;
        holder = mHolder;
        menuItems = mMenuItems;
        currentlyListening = mListening;
        
        // Every field is assigned first because doLayout and the row constructors read handler,
        // currentlyListening and the listeners.
        doLayout(true);
    }
    
    /**
     * holder stays null and currentlyListening keeps its default of false, so rows get the normal
     * background and respond to plain clicks only.
     */
    public MainMenuView(Context mContext, EasyHandler mHandler, List<MenuItem> mMenuItems) 
    {
        super(mContext);
        
        context = mContext;
        handler = mHandler;
        menuItems = mMenuItems;
        holder = null;
        
        doLayout(false);
    }
    
    
    public void setListening(boolean mListening)
    {
    	// Only the stored flag changes; rows already built keep the background chosen when they
    	// were created.
    	currentlyListening = mListening;
    }    

    
    // this lays out the menu items for display; swipes are only handled when hosted by the flipper
	private void doLayout(boolean swipeRequired) 
	{
		// Created before any row, so every listener that feeds it finds it set.
		gestureDetector = 
		        new GestureDetector(new SwipeGestureDetector());	
		
		iconFactory = new IconFactory(context, handler);
		
		// Weight 1.0 lets the page share leftover space in a LinearLayout parent; the height is
		// fixed by calcDesiredLayoutHeight.
		LinearLayout.LayoutParams layoutParams =
	      new LinearLayout.LayoutParams(
	        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	        calcDesiredLayoutHeight(), 1.0f);
	
	    setOrientation(LinearLayout.VERTICAL);
	    setLayoutParams(layoutParams);
	    
	    // One row per item, in list order; an empty list gives an empty page of the same height.
	    for (MenuItem menuItem : menuItems)
	    {
	    	MenuItemViewLocal menuItemView = new MenuItemViewLocal(context, menuItem, swipeRequired);
	    	Logger.d("adding menuitem " + menuItem.getName());
	    	addView(menuItemView);
	    }
	    
	    if (swipeRequired)
	    {
	    	// hold the listener to watch for swipes, etc..
	    	this.setOnTouchListener(swipeListener);
	    }

	}

	private int calcDesiredLayoutHeight()
	{
        final int mHeightOfOneView = 135;
        Logger.e("height of view is " + mHeightOfOneView);
        
        // Fixed row height times rows per page; with four rows per page this is 135 × 4 = 540.
        return (mHeightOfOneView * MainMenuFlipper.MENU_ITEMS_PER_PAGE); 	// room for four menu items per page
	}
    /**
     * As an inner class it reads the page's handler, icon factory, listening flag and shared touch
     * listener.
     */
    class MenuItemViewLocal extends LinearLayout
    {
    	MenuItem menuItem;
    	ImageView ivIconImage;
    	RelativeLayout rlClickable;
    	
     	public MenuItemViewLocal(Context context, final MenuItem mMenuItem, boolean mSwipeRequired) 
		{
     		super(context);
     		
     		menuItem = mMenuItem;
     		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			addView(vi.inflate(R.layout.ui_main_menu_item, null));
			
			final TextView tvCommandText = (TextView) findViewById(R.id.tvMainMenuItemText);
			tvCommandText.setText(menuItem.getName());
			
			// background is set on the inner clickable area, not the outer layout
			rlClickable = (RelativeLayout) findViewById(R.id.rlClickableArea);
			// The selector chosen here lasts until setButtonPressed replaces it.
			if (currentlyListening)
			{
				rlClickable.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_button_listening_bkg_selector));
												
			}
			else
			{

				rlClickable.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_button_selector));
				
			}
			
			// In swipe mode the whole row feeds the gesture detector; otherwise only the inner
			// clickable area reacts, to plain clicks.
			if (mSwipeRequired)
			{					
				this.setOnTouchListener(swipeListenerButtons);	
			}
			else
			{
				rlClickable.setOnClickListener(new OnClickListener() 
				{
					
					@Override
					public void onClick(View v) 
					{
						// Uses this row's own item, not currentClickedView, which is set only in
						// swipe mode.
						handler.putString("main_menu_item_id", menuItem.getId());
						handler.sendUpdate(EasyHandler.UPDATE_TYPE_PROCESS_MENU_ITEM);
						
					}
				});
			}
			
			
			ivIconImage = (ImageView) findViewById(R.id.ivMainMenuItemIcon);
			
			// A bitmap returned here is shown at once; otherwise the icon appears only when the
			// listener is called.
			Bitmap bmp = iconFactory.loadImageAsBitMap(menuItem.getIcon(), new IconFactory.ImageLoadedListener() 
			{
				@Override
				public void imageLoaded(Bitmap imageBitmap) 
				{
					ivIconImage.setImageBitmap(imageBitmap);			// this is the asynch callback that loads the responsive icon later.
					ivIconImage.invalidate();									
				}
			});
			if (bmp != null)
			{
				ivIconImage.setImageBitmap(bmp);
				ivIconImage.invalidate();
			}
		
		}
     	
     	public String getMenuItemId()
     	{
     		return menuItem.getId();
     	}
     	
     	// the press state is driven from code, since the touch is consumed by the swipe handling
     	public void setButtonPressed(boolean mPressed)
        {
     		if (mPressed)
	     	{
     			// Replaces the listening or normal selector set in the constructor, so after one
     			// press the row keeps semi_transparent whichever background it started with.
     			rlClickable.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_semi_transparent_pressed));
	     	}
	     	else
	     	{
	     		rlClickable.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.semi_transparent));
	     	}
        }

    }
	/**
	 * Turns raw touches into page swipes and item launches for both the page and its rows.
	 */
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
    	@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) 
    	{
            // A fling that drifts more than SWIPE_MAX_OFF_PATH pixels vertically is not treated as
            // a page swipe.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
            {
                return false;
            }
            // right to left swipe
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 

        		{                
        			MainMenuView.this.navReceived(MainMenuFlipper.NavDirection.NAV_LEFT);
        		}  
            // left to right swipe
            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
            	MainMenuView.this.navReceived(MainMenuFlipper.NavDirection.NAV_RIGHT);
            }
            // Returns false even after navigating; the result only feeds the touch listener's
            // return value.
            return false;
        }
    	
    	@Override
        public boolean onDown(MotionEvent e) 
    	{
            // Claiming every down lets the touch listeners return true for it and keep receiving
            // the gesture's later events.
            return true;
        }
    	
    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent e)
    	{
    		Logger.d("Item Click");
    		// Called only after the double-tap timeout has passed without a second tap.
    		onMenuItemClicked();
    		return super.onSingleTapConfirmed(e);
    	}
    	 
    	@Override
    	public void onLongPress(MotionEvent e) 
    	{
    		Logger.d("Item Long sClick");
    		// A long press launches the same item as a tap.
    		onMenuItemClicked();
    		super.onLongPress(e);
    	}
    }
	
	private void navReceived(MainMenuFlipper.NavDirection navDirection)
	{
		// holder is null when the page was built with the three-argument constructor.
		if (holder != null)
		{
			holder.onHorizontalSwipeReceived(navDirection);
		}
		else
		{
			Logger.e("swipe received but parent isn't a viewflipper");
		}
	}

	/**
	 * Stored only for callers; nothing in this class reads it.
	 */
	public void setOrderId(int orderId) 
	{
		this.orderId = orderId;
	}

	public int getOrderId() 
	{
		return orderId;
	}
    
}
