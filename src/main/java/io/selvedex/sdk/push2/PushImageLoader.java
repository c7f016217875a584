package io.selvedex.sdk.push2;

import android.graphics.Bitmap;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import org.json.JSONObject;

public class PushImageLoader {

	/***
	 * image Bitmap 객체를 생성하여 반환 한다.
	 * @param custom : 푸시 내리기 위한 Json 데이터
	 * @param alert : 푸시 노출을 하기 위한 Alert 데이터
	 * @return Bitmap 객체 를 생성하여 반환한다.
	 */
	public static Bitmap loadBitmap(JSONObject custom, JSONObject alert){
		String imgUrl = "";

			//get image url from custom parameter
		if(!CommonUtils.isNullOrEmpty(custom)){
			if(custom.has("img")){
				imgUrl = custom.optString("img");
			}
		}

			//get image url from alert parameter
		if(!CommonUtils.isNullOrEmpty(alert)){
			if(alert.has("img")){
				imgUrl = alert.optString("img");
			}
		}



		if(CommonUtils.isNullOrEmpty(imgUrl)){
			AbxLog.d("image url is null", false);
			return null;
		}

		return HttpConnectionUtils.getBitmapFromURL(imgUrl, 0);
	}
}
