/*
 * Splits a VerbMenu's items into pages of four, each page a MainMenuView inside a ViewFlipper, and
 * draws a row of dots marking the shown page. Each page is tagged with its zero-based order id. A
 * swipe moves the flipper forward or back, and the dot row is then rebuilt from the current page's
 * id.
 */
package com.bellevio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.bellevio.hfp.R;
import com.bellevio.hfp_message.MenuItem;
import com.bellevio.hfp_message.VerbMenu;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Logger;

import java.util.List;

public class MainMenuFlipper extends LinearLayout
{
	public static final int MENU_ITEMS_PER_PAGE = 4;
	
	ViewFlipper viewFlipper;
	Context context;
	EasyHandler handler;
	int totalPages;
	LinearLayout llPaginationBar;

	public enum NavDirection
	{
		NAV_LEFT, NAV_RIGHT,
	}

	public MainMenuFlipper(Context mContext, EasyHandler mHandler, VerbMenu mMenu, boolean mListening)
	{
		super(mContext);
		context = mContext;
		handler = mHandler;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		this.addView(inflater.inflate(R.layout.ui_main_menu_flipper, null), layoutParams);

		viewFlipper = (ViewFlipper) findViewById(R.id.vfMenuFlipper);
		// Clears any children from the inflated layout so the flipper holds only MainMenuView
		// pages, which redrawPaginationBar casts.
		viewFlipper.removeAllViews();

		List<MenuItem> mFullList = mMenu.getMenuItems();
		totalPages = 0;

		int mTotalItems = mFullList.size();

		// Example: 10 items give pages [0,4), [4,8) and [8,10) with the last end clamped, so
		// totalPages is 3; zero items give no pages and totalPages 0.
		for (int i = 0; i < mTotalItems; i += MENU_ITEMS_PER_PAGE)
		{
			List<MenuItem> mTmpList;

			int mEndIndexOfSubList = i + MENU_ITEMS_PER_PAGE;
			if (mEndIndexOfSubList > mTotalItems)
				mEndIndexOfSubList = mTotalItems;
			
			
			mTmpList = mFullList.subList(i, mEndIndexOfSubList);

			MainMenuView mMainMenuView = new MainMenuView(mContext, mHandler, this, mTmpList, mListening);
			// The id is taken before the increment, so ids run 0 to totalPages-1 and match the dot
			// indexes in redrawPaginationBar.
			mMainMenuView.setOrderId(totalPages);
			totalPages++;

			viewFlipper.addView(mMainMenuView);
		}

		llPaginationBar = (LinearLayout) findViewById(R.id.rlPaginationBar);
		redrawPaginationBar();
	}

	private void redrawPaginationBar()
	{
		llPaginationBar.removeAllViews();
		
		// One page or none draws no dots, and getCurrentView is then never read, so an empty
		// flipper is never cast.
		if (totalPages > 1)
		{
			for (int i = 0; i < totalPages; i++)
			{
				// Relies on every flipper child being a MainMenuView added by the constructor.
				MainMenuView currentView = (MainMenuView) viewFlipper.getCurrentView();
				if (i == currentView.getOrderId())
					llPaginationBar.addView(new PaginationCircle(context, true));
				else
					llPaginationBar.addView(new PaginationCircle(context, false));
			}
		}
	}

	public void onHorizontalSwipeReceived(NavDirection navDirection)
	{
		Logger.d("swipe recevied");
		// NAV_RIGHT shows the next page with leftward slides, and any other value shows the
		// previous one; ViewFlipper wraps from the last page to the first and back, and the dots
		// follow.
		if (navDirection == NavDirection.NAV_RIGHT)
		{
			viewFlipper.setInAnimation(context, R.anim.slide_in_left);
			viewFlipper.setOutAnimation(context, R.anim.slide_out_left);
			viewFlipper.showNext();
		}
		else
		{
			viewFlipper.setOutAnimation(context, R.anim.slide_out_right);
			viewFlipper.setInAnimation(context, R.anim.slide_in_right);
			viewFlipper.showPrevious();

		}

		redrawPaginationBar();
	}

	/**
	 * Pagination dot whose background drawable marks it active or inactive.
	 */
	class PaginationCircle extends ImageView
	{
		public PaginationCircle(Context context, boolean mActive)
		{
			super(context);

			setScaleType(ImageView.ScaleType.CENTER);

			if (mActive)
				setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.pagination_button_active));
			else
				setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.pagination_button_inactive));
		}
	}

}
