/*
 * Shows a menu of verb items in a grid, optionally headed by the current item of a VerbList with
 * its title, subtitle and icon. The constructors differ only in where the VerbMenu comes from
 * (passed in, or the current list item's menu) and in the listening and whisper flags. Each ends
 * in doLayout, which picks the whisper or normal layout, fills the header, and gives the menu
 * items to a MenuItemListAdapter. Without a VerbList the header shows the menu title and hides the
 * list-item panel.
 */
package com.bellevio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevio.hfp.R;
import com.bellevio.hfp_message.ListItem;
import com.bellevio.hfp_message.VerbList;
import com.bellevio.hfp_message.VerbMenu;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.IconFactory;

public class HfpMenuView extends LinearLayout
{
	Context context;
	EasyHandler handler;
	GridView menuItemsGridView;
	VerbList verbList = null;
	VerbMenu verbMenu = null;
	boolean currentlyListening;
	boolean isWhisper = false;

	public HfpMenuView(Context mContext, EasyHandler mHandler, VerbList mList, VerbMenu mCustomMenu)
	{
		super(mContext);
		
		isWhisper = false;
		context = mContext;
		handler = mHandler;
		verbList = mList;
		verbMenu = mCustomMenu;
		currentlyListening = false;

		doLayout();
	}
	
	public HfpMenuView(Context mContext, EasyHandler mHandler, VerbList mList, VerbMenu mCustomMenu, boolean mListening)
	{
		super(mContext);
		isWhisper = false;
		context = mContext;
		handler = mHandler;
		verbList = mList;
		verbMenu = mCustomMenu;
		currentlyListening = mListening;
		
		doLayout();
	}

	/**
	 * The menu is read from the list's current item, so mList must already have a current item
	 * with a menu.
	 */
	public HfpMenuView(Context mContext, EasyHandler mHandler, VerbList mList, boolean mListening)
	{
		super(mContext);
		isWhisper = false;
		context = mContext;
		handler = mHandler;
		verbList = mList;
		verbMenu = mList.getCurrentListItem().getMenu();
		currentlyListening = mListening;

		doLayout();
	}

	public HfpMenuView(Context mContext, EasyHandler mHandler, VerbList mList, boolean mListening, boolean mIsWhisper)
	{
		super(mContext);
		isWhisper = mIsWhisper;
		context = mContext;
		handler = mHandler;
		verbList = mList;
		verbMenu = mList.getCurrentListItem().getMenu();
		currentlyListening = mListening;

		doLayout();
	}

	/**
	 * verbList stays null here, so doLayout hides the list-item panel and titles the view from
	 * mMenu.
	 */
	public HfpMenuView(Context mContext, EasyHandler mHandler, VerbMenu mMenu, boolean mListening)
	{
		super(mContext);

		isWhisper = false;
		context = mContext;
		handler = mHandler;
		verbMenu = mMenu;
		currentlyListening = mListening;
		doLayout();
	}

	/**
	 * Every call adds another freshly inflated layout, and the findViewById lookups that follow
	 * search this view's children.
	 */
	public void doLayout()
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (isWhisper)
			this.addView(inflater.inflate(R.layout.ui_hfplist_whisper_view, null));
		else
			this.addView(inflater.inflate(R.layout.ui_hfplist_view, null));

		// verbMenu must be non-null on both paths, since the grid adapter reads its items and the
		// list-less header reads its title.
		if (verbList != null)
			populateListItem();
		else
		{
			TextView mTitle = (TextView) findViewById(R.id.tvListTitle);
			mTitle.setText(verbMenu.getTitle());

			((LinearLayout) findViewById(R.id.llContentLayout_Wrapper)).setVisibility(GONE);
		}

		menuItemsGridView = (GridView) findViewById(R.id.gvMenuItems);
		MenuItemListAdapter menuItemsListAdapter = new MenuItemListAdapter(context, verbMenu
				.getMenuItems(), handler, currentlyListening);

		// The whisper flag goes to the grid adapter as well as choosing the layout, so items can
		// match the whisper screen.
		menuItemsListAdapter.setIsWhisper(isWhisper);
		menuItemsGridView.setAdapter(menuItemsListAdapter);

	}

	private void populateListItem()
	{
		ListItem mListItem = verbList.getCurrentListItem();

		TextView mTitle = (TextView) findViewById(R.id.tvListTitle);
		mTitle.setText(verbList.getTitle());

		TextView mListItemTitle = (TextView) findViewById(R.id.tvListItem_Title);
		mListItemTitle.setText(mListItem.getMainTitle());
		
		TextView mListItemSubTitle = (TextView) findViewById(R.id.tvListItem_SubTitle);
		mListItemSubTitle.setText(mListItem.getSubTitle());		

		IconFactory iconFactory = new IconFactory(context, handler);

		String iconToken = mListItem.getIcon();

		// Falls back to the list's own icon when the item's token is null or empty, e.g. an item
		// icon of "" uses verbList.getIcon().
		if (iconToken == null || iconToken.length() < 1)
			iconToken = verbList.getIcon();

		// Any bitmap returned right away is shown at once; the listener routes a later loaded
		// bitmap through the same setImageBitmap.
		Bitmap bmp = iconFactory.loadImageAsBitMap(iconToken, new IconFactory.ImageLoadedListener()
		{
			public void imageLoaded(Bitmap imageBitmap)
			{
				setImageBitmap(imageBitmap);
			}
		});

		setImageBitmap(bmp);
	}

	private void setImageBitmap(Bitmap bmp)
	{
		ImageView mIcon = (ImageView) findViewById(R.id.ivListItem_Icon);

		// A null bitmap, from either the immediate return or the callback, shows the unknown-item
		// placeholder instead.
		if (bmp != null)
		{
			mIcon.setImageBitmap(bmp);
		}
		else
		{
			mIcon.setImageDrawable(getResources().getDrawable(R.drawable.icons_unknown_main_menu_item));
		}
	}
}
