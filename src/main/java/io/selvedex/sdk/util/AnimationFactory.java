/*
 * Builds a vertical slide animation; Y offsets are fractions of the view's own height, so startY
 * 1.0 to endY 0.0 slides in from one height below.
 */
package io.selvedex.sdk.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {
	public static Animation createTranslateAnimation(float startY, float endY, long duration, boolean isAccelerate) {
		Animation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, //fromx
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, //tox
				TranslateAnimation.RELATIVE_TO_SELF, startY, //fromy
				TranslateAnimation.RELATIVE_TO_SELF, endY); //toy

		animation.setDuration(duration);
		// Accelerate starts slow and speeds up; decelerate starts fast and slows to a stop.
		if(isAccelerate){
			animation.setInterpolator(new AccelerateInterpolator()); //ACCELERATE
		}else{
			animation.setInterpolator(new DecelerateInterpolator()); //DECELERATE
		}


		return animation;
	}
}
