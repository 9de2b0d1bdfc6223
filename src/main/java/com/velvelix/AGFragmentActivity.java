/*
 * Base activity that inflates the shared main_content layout and manages an inline player fragment
 * and a view-pager fragment, both looked up by tag. onCreate must finish, caching fragmentManager,
 * before any helper here is used. The content title is kept in contentTitle, survives recreation
 * through the saved state and is reapplied on every resume. Back presses and the player helpers
 * all act on the fragment tagged INLINEPLAYER_TAG.
 */
package com.velvelix;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvelix.fragments.InlinePlayerFragment;

public abstract class AGFragmentActivity extends FragmentActivity {
   /**
    * Fragment tags passed to findFragmentByTag; setFragment, the player helpers and
    * isViewPagerVisible all depend on these exact strings.
    */
   protected static String VIEWPAGER_TAG = "viewpager";
   protected static String INLINEPLAYER_TAG = "inlineplayer";
   protected FragmentManager fragmentManager;
   protected String contentTitle;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
	  
	  // When the check fails the activity finishes before setContentView, leaving fragmentManager
	  // null.
	  if (!Utilities.CheckAndRestartSplash(this)) {
		  finish();
		  return;
	  }
      
      if (AG.getConfig() != null) {
    	  setTheme(AG.getConfig().getTheme());
      }
      setContentView(R.layout.main_content);
      fragmentManager = this.getSupportFragmentManager();

      // Set the music stream, so if phone volume is physically changed when song is not playing,
      //  the next time song is played, the change will affect things properly
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      if (savedInstanceState != null) {
    	  // A missing key yields null, which hides the title view.
    	  contentTitle = savedInstanceState.getString("contentTitle");
    	  setContentTitle(contentTitle);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Refresh content title on resume
      setContentTitle(contentTitle);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString("contentTitle", contentTitle);
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Only the first Back press is intercepted, not held-key repeats; an expanded player is
      // collapsed and the press consumed instead of leaving the screen.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
         if (minimizePlayer()) {
            return true;
         }
      }
      return super.onKeyDown(keyCode, event);
   }

   protected void setPlayerFragment() {
       // The player is added once, outside the back stack, only when offline, logged in or mixes
       // are allowed; otherwise any existing player is hidden.
       if (AccountInfo.isOfflineMode() || AccountInfo.IsUserLoggedIn() || AccountInfo.getAllowMixes()) {
         setFragment(R.id.inlinePlayerFragment, InlinePlayerFragment.class, INLINEPLAYER_TAG, null, false);
       }
       else {
         hidePlayer();
       }
   }

   /**
    * Creates a fragment only if none has the given tag; a null tag skips the lookup, so each call
    * creates a new instance. A fragment that exists but is not added is left untouched.
    */
   protected void setFragment(int resID, Class<?> fragmentClass, String tag, Bundle arguments, boolean addToBackStack) {
      // See if fragment is already added
      Fragment fragment = null;
      if (tag != null) {
         fragment = fragmentManager.findFragmentByTag(tag);
      }
      if (fragment == null) {
         fragment = (Fragment)Utilities.createInstance(fragmentClass);
         fragment.setArguments(arguments);
         FragmentTransaction ft = fragmentManager.beginTransaction();
         ft.setTransition(FragmentTransaction.TRANSIT_NONE);
         // Back-stack entries replace whatever is in resID, so Back reverses the transaction and
         // brings back the hidden view pager; other fragments are simply added alongside existing
         // ones.
         if (addToBackStack) {
            // Hide the viewpager before we replace it, so FragmentManager knows to show it when we back out
            Fragment pages = fragmentManager.findFragmentByTag(VIEWPAGER_TAG);
            if (pages != null) {
               ft.hide(pages);
            }
            ft.replace(resID, fragment, tag);
            ft.addToBackStack(null);
         }
         else {
            ft.add(resID, fragment, tag);
         }
         // commitAllowingStateLoss lets this run even after the activity state is saved, at the
         // cost of the change possibly not surviving a restore.
         ft.commitAllowingStateLoss();
      }
      else if (fragment.isAdded()) {
         FragmentTransaction ft = fragmentManager.beginTransaction().show(fragment);
         ft.commitAllowingStateLoss();
      }
   }

   public abstract void updateContentFragment(Class<?> fragmentClass, int resID, String tag, Bundle arguments);

   /**
    * Non-null titles are shown upper-cased, e.g. "My Mixes" as "MY MIXES"; the field is stored
    * even when the layout lacks the view, so onResume can apply it later.
    */
   public void setContentTitle(String title) {
      contentTitle = title;
      TextView tv = (TextView)findViewById(R.id.contentTitle);
      if (tv != null) {
         if (title == null) {
            tv.setVisibility(View.GONE);
         }
         else {
            tv.setText(title.toUpperCase());
            tv.setVisibility(View.VISIBLE);
         }
      }
   }

   public boolean isViewPagerVisible() {
      Fragment pages = fragmentManager.findFragmentByTag(VIEWPAGER_TAG);
      if (pages != null)
         return pages.isVisible();
      return false;
   }

   public void showPlayer(boolean lockDrawer, boolean expand, boolean formatForLockScreen) {
      InlinePlayerFragment player = (InlinePlayerFragment)fragmentManager.findFragmentByTag(INLINEPLAYER_TAG);
      if (player != null) {
         player.show(lockDrawer);
         // togglePlayer flips the state, so it is called only when the player is collapsed; an
         // already expanded player stays expanded.
         if (expand && !player.isExpanded()) {
            player.togglePlayer();
         }
         if (formatForLockScreen) {
            player.formatForLockScreen();
         }
      }
   }

   public void hidePlayer() {
      View contentView = findViewById(R.id.mainContent);
      // The content's bottom margin is zeroed and the player hidden, not removed, so showPlayer
      // can still find it by tag.
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
      if (layoutParams != null) {
         layoutParams.bottomMargin = 0;
      }
      
      InlinePlayerFragment player = (InlinePlayerFragment) fragmentManager.findFragmentByTag(INLINEPLAYER_TAG);
      if (player!=null) {
         FragmentTransaction ft = fragmentManager.beginTransaction().hide(player);
         ft.commitAllowingStateLoss();
      }
   }

   public void pauseIfPlaying() {
      InlinePlayerFragment player = (InlinePlayerFragment)fragmentManager.findFragmentByTag(INLINEPLAYER_TAG);
      if (player != null) {
         player.pauseIfPlaying();
      }
   }
   
   public boolean isPlayerExpanded() {
      InlinePlayerFragment player = (InlinePlayerFragment)fragmentManager.findFragmentByTag(INLINEPLAYER_TAG);
      if (player != null) {
         return player.isExpanded();
      }
      return false;
   }

   public boolean minimizePlayer() {
      // Looked up by container ID rather than tag; returns true only when an expanded player that
      // allows toggling on Back was collapsed.
      InlinePlayerFragment player = (InlinePlayerFragment)fragmentManager.findFragmentById(R.id.inlinePlayerFragment);
      boolean result = false;
      if (player != null && player.isExpanded() && player.allowToggleOnBack()) {
         player.togglePlayer();
         result = true;
      }
      return result;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Every activity result is also passed to the Facebook client so an authorization started
      // from this activity can complete.
      AccountInfo.getFacebook().authorizeCallback(requestCode, resultCode, data);
   }
}
