/*
 * Provides a LinearLayout whose animation duration comes from the SlidingPanel styled attribute.
 * It also holds a fade animation and a listener that hides the panel once an animation ends.
 * SavedState writes that duration to a Parcel and reads it back.
 */
package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

	public class SlidingPanel extends LinearLayout {
	   private int duration = 300;
	   private boolean isOpen = false;
	   private Animation fadeAnimation  = null;
	   
	   public SlidingPanel(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      // Non-UI variables intialization
	      TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
	      // Falls back to 300 ms when the attribute is absent, the same value as the field
	      // default.
	      this.duration = arr.getInt(R.styleable.SlidingPanel_duration, 300);
	      arr.recycle();
	      fadeAnimation=AnimationUtils.loadAnimation(context, R.anim.fade);

	   }
	   
	   Animation.AnimationListener animationListener = new Animation.AnimationListener() {
	
			@Override
			public void onAnimationStart(Animation animation) {
			}
	
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
	
			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE also removes the panel from layout, unlike INVISIBLE.
				setVisibility(View.GONE);
			}
	   };
	   
	   static class SavedState extends BaseSavedState {
		   int duration;

		   private SavedState(Parcel in) {
		      super(in);
		      // Reads the duration after the superclass state, in the same order writeToParcel
		      // writes it. Changing one order without the other would corrupt restoring.
		      duration = in.readInt();
		   }

		   @Override
		   public void writeToParcel(Parcel out, int flags) {
		      super.writeToParcel(out, flags);
		      out.writeInt(duration);
		   }

		   public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
		      public SavedState createFromParcel(Parcel in) {
		         return new SavedState(in);
		      }

		      public SavedState[] newArray(int size) {
		         return new SavedState[size];
		      }
		   };
		}
	}
