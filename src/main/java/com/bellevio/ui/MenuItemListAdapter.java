package com.bellevio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevio.hfp.R;
import com.bellevio.hfp_message.MainMenuItem;
import com.bellevio.hfp_message.MenuItem;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.IconFactory;

import java.util.List;

/**********************************************************************************************
 * This class is the adapter for the main menu item list
 *
 **********************************************************************************************/

public class MenuItemListAdapter extends BaseAdapter 
{
	private EasyHandler handler;
	private Context context;
	private List<MenuItem> menuItems;
	ImageView ivIconImage;
	IconFactory iconFactory = null;
	private boolean isListening = false;
	private boolean isWhisper = false;
	
	/**
	 * A listener for one row's icon view. notifyDataSetChanged makes the list redraw its visible
	 * rows after an icon arrives.
	 */
	IconFactory.ImageLoadedListener imageLoadedListener(final ImageView ivIconImage)
	{
		return new IconFactory.ImageLoadedListener() 
		{
			@Override
			public void imageLoaded(Bitmap imageBitmap) 
			{
				ivIconImage.setImageBitmap(imageBitmap);			// this is the asynch callback that loads the responsive icon later.
				MenuItemListAdapter.this.notifyDataSetChanged();
			}
		};
	}
	
	
	public MenuItemListAdapter(Context mContext, List<MenuItem> mMenuItems, EasyHandler mHandler, boolean mListening)
	{
		handler = mHandler;
		context = mContext;
		menuItems = mMenuItems;
		iconFactory = new IconFactory(context, handler);
		setListening(mListening);
	}
	
	@Override
	public int getCount() 
	{
		return menuItems.size();
	}
	
	/**
	 * Removal runs from the end so deleting an entry doesn't shift the ones still to be checked.
	 * It edits the list passed to the constructor in place, and passing false later does not bring
	 * removed items back.
	 */
	public void setIsWhisper(boolean mIsWhisper)
	{
		isWhisper = mIsWhisper;
		if (isWhisper == true)
		{
			// whisper mode drops the disabled items from the list
			for (int i = menuItems.size() - 1; i >= 0; i--)
			{
				MenuItem mItem = menuItems.get(i);
				if (mItem.isDisabled())
				{
					menuItems.remove(i);
				}
			}			
		}
	}

	/**
	 * Returns the position itself, not the MenuItem.
	 */
	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final MenuItem mCurrentItem = menuItems.get(position);
		LinearLayout menuItemView;
		
		if (convertView == null) 
		{			
			menuItemView = new LinearLayout(context);
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			menuItemView.addView(vi.inflate(R.layout.ui_main_menu_item, null));
		} 
		else 
		{
			menuItemView = (LinearLayout) convertView;
		}		
		
		// Padding is chosen for each item shown, as a recycled row may have shown another kind:
		// only items whose class is exactly MainMenuItem have it.
		if (mCurrentItem.getClass().equals(MainMenuItem.class))
		{
			menuItemView.setPadding(10, 0, 10, 0);
		}
		else
		{
			menuItemView.setPadding(0, 0, 0, 0);
		}
		
		RelativeLayout rlClickable = (RelativeLayout) menuItemView.findViewById(R.id.rlClickableArea);
		if (isListening)
		{
			rlClickable.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_button_listening_bkg_selector));
											
		}
		else
		{

			rlClickable.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_button_selector));
			
		}
		
		// Enabled items get a click listener. A disabled item's row, which may be a recycled one,
		// has its listener cleared, so a tap on it does nothing.
		if (!mCurrentItem.isDisabled())
		{
			rlClickable.setOnClickListener(new View.OnClickListener() 							
			{
				
				@Override
				public void onClick(View v) 
				{
					handler.putString("main_menu_item_id", mCurrentItem.getId());
					handler.sendUpdate(EasyHandler.UPDATE_TYPE_PROCESS_MENU_ITEM);
					
				}
			});
		}
		else
		{
			rlClickable.setOnClickListener(null);
		}

		final TextView tvCommandText = (TextView) menuItemView.findViewById(R.id.tvMainMenuItemText);
		tvCommandText.setText(mCurrentItem.getName());
		// Draws the text over its sibling views so the icon or background sits beneath it.
		tvCommandText.bringToFront();

		ivIconImage = (ImageView) menuItemView.findViewById(R.id.ivMainMenuItemIcon);
		
		Bitmap bmp = iconFactory.loadImageAsBitMap(mCurrentItem.getIcon(), imageLoadedListener(ivIconImage));
		if (bmp != null)
		{
			ivIconImage.setImageBitmap(bmp);
		}
		
		return menuItemView;
	}

	public void setListening(boolean isListening) 
	{
		this.isListening = isListening;
	}
	
	public boolean isListening()
	{
		return isListening;
	}

}
