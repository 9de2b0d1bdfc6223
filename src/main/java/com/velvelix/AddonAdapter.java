/*
 * List adapter over a fixed list of two purchasable add-ons, built once in the constructor. Each
 * row shows the add-on's name and description, and either a buy button that passes the product ID
 * to AddonExplorer.purchaseItem or a check mark when AccountInfo.hasPurchasedAddon reports it
 * owned. Rows with more-info text open an alert when tapped.
 */
package com.velvelix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

class AddonAdapter extends BaseAdapter {
    /**
     * When true, both add-ons use the Google Play static test product ID instead of their real
     * IDs.
     */
    private static final boolean ENABLE_STATIC_TEST_IDS = false;
    
	private ArrayList<AddonInfo> addons;
   private AddonExplorer context;
   
   class AddonInfo {
      /**
       * name, desc and moreInfoID hold string resource IDs, not text; a moreInfoID of 0 means the
       * row has no extra information.
       */
      public String id;
      public int name;
      public int desc;
      public int moreInfoID;
      
      public AddonInfo(String identifier, int nameID, int descID, int readMoreLink) {
         id = identifier;
         name = nameID;
         desc = descID;
         moreInfoID = readMoreLink;
      }
   }

   public AddonAdapter(AddonExplorer explorer) {
      super();
      context = explorer;
      
      addons = new ArrayList<AddonInfo>(1);
	   
	   // offline mode
      AddonInfo mode1 = new AddonInfo(ENABLE_STATIC_TEST_IDS ? "android.test.purchased" : "com.velvelix.addons.offline", 
            R.string.addon_offline, R.string.addon_offline_desc, R.string.addon_offline_more);
      // ringtone
      AddonInfo mode2 = new AddonInfo(ENABLE_STATIC_TEST_IDS ? "android.test.purchased" : "com.velvelix.addons.ringtone",
            R.string.addon_ringtone, R.string.addon_ringtone_desc, R.string.addon_ringtone_more);
      
      addons.add(mode1);
      addons.add(mode2);
   }

   @Override
   public int getCount() {
      return addons.size();
   }

   @Override
   public Object getItem(int position) {
      return addons.get(position);
   }

   /**
    * IDs are positions, which stay stable because the list is filled only in the constructor.
    */
   @Override
   public boolean hasStableIds() {
      return true;
   }
   
   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         // Rows are recycled, so the code below sets both views' visibility and the row listener
         // in each case to overwrite state left from a previous row.
         if (v == null) {
             LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             v = vi.inflate(R.layout.addon_list_item, null);
         }
         
         final AddonInfo info = (AddonInfo)getItem(position);
         TextView nameLabel = (TextView)v.findViewById(R.id.addonName);
         TextView descLabel = (TextView)v.findViewById(R.id.addonDesc);
         nameLabel.setText(info.name);
         descLabel.setText(info.desc);
         
         Button buyButton = (Button)v.findViewById(R.id.buyButton);
         View checkbox = v.findViewById(R.id.addonAvailable);
         if (AccountInfo.hasPurchasedAddon(info.id)) {
            buyButton.setVisibility(View.GONE);
            checkbox.setVisibility(View.VISIBLE);
         }
         else {
            checkbox.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // The button is disabled at once so a second tap cannot start another purchase
                  // while the first is pending.
                  v.setEnabled(false);
                  context.purchaseItem(info.id);
               }
            });
         }
         
         // Rows without more-info text get a null listener, clearing any handler a recycled view
         // kept.
         if (info.moreInfoID != 0) {
            v.setOnClickListener(new View.OnClickListener() {
               
               @Override
               public void onClick(View v) {
                  if (info.moreInfoID != 0) {
                     Utilities.showAlert(context, info.name, info.moreInfoID, null);
                  }
               }
            });
         }
         else {
            v.setOnClickListener(null);
         }
        
         return v;
   }
}
