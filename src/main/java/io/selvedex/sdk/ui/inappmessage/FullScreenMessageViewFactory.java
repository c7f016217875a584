/*
 * Builds a full-screen in-app message and puts it on screen. show() inflates one of three layouts
 * chosen by the message's layout string and posts setUpMessage to the UI thread. setUpMessage
 * creates the presenter and binds the image first, then the buttons, texts and close button,
 * attaches the view and calls sendImpression to show it and log an impression. Click listeners
 * created here run the click action, then log a click event whose payload is merged the same way
 * as the impression's. Any exception during setup closes the current message with ERROR, and
 * dismiss routes later closes through the presenter kept in messageController.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.SdkComponentProvider;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.InAppCloseReason;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.inappmessage.InAppMessagePresenter;
import io.selvedex.sdk.inappmessage.InAppMessageListener;
import io.selvedex.sdk.inappmessage.InAppMessageState;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class FullScreenMessageViewFactory extends InAppMessageState {

    /**
     * Presenter of the message most recently set up. It is null until setUpMessage first runs,
     * which is why dismiss checks it, and the close listener built in setUpMessage reads this
     * field at the moment it fires.
     */
    public InAppMessagePresenter messageController;

    public FullScreenMessageViewFactory(InAppMessageDao store, SdkComponentProvider config) {
        super(store, config);
    }

    /**
     * Logs a click on the message image. The payload starts from the message's growthEventParam
     * JSON turned into a map, or from a new empty map when that chain yields no value.
     */
    private void sendClickEvent(DfnInAppMessage message) {
        Map<String, Object> payload = LocalStorage.runSafely(() -> message.growthEventParam)
            .mapCatching(DfnGrowthEventParam::getJson)
            .map(CommonUtils::getMapFromJSONObject)
            .orElseGet(HashMap::new);
        // A campaign id already carried in the growth parameters is kept, and the message's own id
        // only fills the gap. The action id and event type below overwrite whatever the parameters
        // held.
        if(!payload.containsKey("abx:gf:campaign_id")) {
            payload.put("abx:gf:campaign_id", message.getCampaignId());
        }
        payload.put("abx:gf:action_id", message.getImageClickActionId());
        payload.put("abx:gf:event_type", "click");
        ((SdkController) config).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(payload, CommonUtils.FixType.PREFIX), 0, 0));
        if ("close".equals(message.getImageClickActionType())) {

        } else if ("weblink_and_close".equals(message.getImageClickActionType())) {

        } else if ("deeplink_and_close".equals(message.getImageClickActionType())) {

        } else if ("dont_show_me_today_and_close".equals(message.getImageClickActionType())) {

        }
    }

    /**
     * Only "image" and "scrollable_image" have their own layouts; every other value,
     * "image_and_text" included, inflates the image-with-text layout. Inflation runs on the
     * calling thread with no parent, and the rest of setup is posted to the UI thread.
     */
    @Override
    public void show(final Activity activity, DfnInAppMessage message, boolean isCarried) {
        InAppMessageView tagMessageView;
        this.message = message;
        LayoutInflater inflater = activity.getLayoutInflater();
        if (message.getLayout().equals("image")) {
            tagMessageView = (InAppMessageView) inflater.inflate(R.layout.layout_full_message_image, null);
        } else if (message.getLayout().equals("scrollable_image")) {
            tagMessageView = (InAppMessageView) inflater.inflate(R.layout.layout_full_message_scrollable_image, null);
        } else {
            tagMessageView = (InAppMessageView) inflater.inflate(R.layout.layout_full_message_image_with_text, null);
        }
        // in-app message creation is run on UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUpMessage(message, activity, tagMessageView, isCarried);
            }
        });
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed colour string; when called
     * from setUpMessage, that reaches its catch and closes the message with ERROR. An alignment
     * other than center, right or left leaves the gravity set by the layout.
     */
    public final void bindTexts(View messageView, DfnInAppMessage message) {
        RelativeLayout textLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_text_layout);
        TextView title = messageView.findViewById(R.id.com_selvedex_inappmessage_title);
        title.setText(message.getTitleText());
        title.setTextColor(Color.parseColor(message.getTitleTextColor()));
        TextView body = messageView.findViewById(R.id.com_selvedex_inappmessage_body);
        body.setText(message.getBodyText());
        body.setTextColor(Color.parseColor(message.getBodyTextColor()));
        if ("center".equals(message.getTextAlign())) {
            title.setGravity(Gravity.CENTER);
            body.setGravity(Gravity.CENTER);
        } else if ("right".equals(message.getTextAlign())) {
            title.setGravity(Gravity.RIGHT);
            body.setGravity(Gravity.RIGHT);
        } else if ("left".equals(message.getTextAlign())) {
            title.setGravity(Gravity.LEFT);
            body.setGravity(Gravity.LEFT);
        }
        textLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
    }

    /**
     * The image is bound first, so a missing bitmap ends setup before any buttons, texts or
     * impression are produced. sendImpression comes last, so the impression is logged only for a
     * message that was fully built.
     */
    private void setUpMessage(DfnInAppMessage message, Activity activity, InAppMessageView tagMessageView, boolean isCarried) {
        // Update message controller
        try {
            // The presenter is built inside the try, so a failure while constructing it is also
            // caught and closes the message with ERROR.
            this.messageController = new InAppMessagePresenter(message, new InAppMessageListener() {
                @Override
                public void onClose(Activity activity, InAppCloseReason reason) {
                    AbxLog.i("inAppMessage onClose: " + reason, true);
                    messageController.close(activity);
                }
            });
            // Any orientation other than portrait, including undefined, is treated as landscape
            // and selects the landscape bitmap.
            boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // setupImage closes the message when the bitmap for this orientation is missing; setup
            // then stops.
            if (!setupImage(tagMessageView, isPortrait, message, messageController, activity)) return;

            // Counts other than 0, 1 and 2 hide both button rows and log an error, but the message
            // is still shown. With one button, the dual row is hidden and the single button takes
            // index 0.
            switch (message.getNumberOfButtons()) {
                case 2:
                    setupButtons(tagMessageView, messageController, message, activity);
                    break;
                case 1: {
                    LinearLayout oneBtnLayout = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
                    LinearLayout twoBtnsLayout = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
                    twoBtnsLayout.setVisibility(View.GONE);
                    oneBtnLayout.setVisibility(View.VISIBLE);
                    setupButton(messageController, tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single), message, 0);
                    break;
                }
                case 0:
                    hideButtons(tagMessageView);
                    break;
                default:
                    hideButtons(tagMessageView);
                    AbxLog.e("createInAppMessage: Invalid button number!", true);
            }

            // Texts are bound only for "image_and_text"; other layout values that fall back to the
            // image-with-text layout get no texts bound.
            if (message.getLayout().equals("image_and_text")) {
                bindTexts(tagMessageView, message);
            }

            setupCloseButton(tagMessageView, message);

            messageController.inAppMessageView = tagMessageView;
            messageController.attachViewListener();

            // impression
            sendImpression(activity, messageController, message, isPortrait, isCarried);

        } catch (Exception e) {
            // Catches anything thrown while building, such as a malformed colour string or a
            // missing view id. It logs the error and closes the current message through the
            // manager with ERROR.
            AbxLog.e("createInAppMessage: ", e, true);
            InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ERROR);
        }
    }

    /**
     * Used both for zero buttons and for an invalid button count.
     */
    public final void hideButtons(View tagMessageView) {
        LinearLayout oneBtnLayout = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout twoBtnsLayout = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        oneBtnLayout.setVisibility(View.GONE);
        twoBtnsLayout.setVisibility(View.GONE);
    }

    /**
     * The message is shown through the presenter first, so a carried message is still displayed
     * and only its impression event is skipped. The payload gets image fields only when the bitmap
     * for the current orientation exists.
     */
    public final void sendImpression(Activity activity, InAppMessagePresenter messageController, DfnInAppMessage message, boolean isPortrait, boolean isCarried) {

        messageController.show(activity, message, isPortrait);

        if (isCarried) {
            AbxLog.w("send impression is blocked because it is carried.", true);
            return;
        }
        Map<String, Object> payload = LocalStorage.runSafely(() -> message.growthEventParam)
                .mapCatching(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if(!payload.containsKey("abx:gf:campaign_id")) {
            payload.put("abx:gf:campaign_id", message.getCampaignId());
        }
        payload.put("abx:gf:event_type", "impression");
        //set orientation and image url
        if (isPortrait) {
            if (message.getPortraitImage() != null) {
                payload.put("abx:gf:image_url", message.getPortraitImageURL());
                payload.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
                // image_size is the bitmap's memory size, not its file size. On KitKat and later
                // it comes from getAllocationByteCount, which can exceed getByteCount for a reused
                // bitmap; for example, a 1080x1920 ARGB_8888 bitmap gives 1080 × 1920 × 4 =
                // 8,294,400 bytes.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    payload.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
                } else {
                    payload.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
                }
            }
        } else {
            if (message.getLandScapeImage() != null) {
                payload.put("abx:gf:image_url", message.getLandscapeImageURL());
                payload.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    payload.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
                } else {
                    payload.put("abx:gf:image_size", message.getLandScapeImage().getByteCount());
                }
            }
        }

        ((SdkController) config).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(payload, CommonUtils.FixType.PREFIX), 0, 0));
    }

    /**
     * The button is wired to onCloseButtonClick, which closes through the manager singleton rather
     * than the presenter. SRC_IN keeps each drawable's alpha shape and replaces its colour, so the
     * icon takes the close colour and the border takes the background colour. Q and later use
     * BlendModeColorFilter; older releases use the PorterDuff mode.
     */
    public final void setupCloseButton(View tagMessageView, DfnInAppMessage message) {
        ImageButton closeButton = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);

        closeButton.setOnClickListener(FullScreenMessageViewFactory::onCloseButtonClick);

        int buttonSrcColor = Color.parseColor(message.getDefaultCloseButtonColor());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButton.setColorFilter(buttonSrcColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButton.setColorFilter(new BlendModeColorFilter(buttonSrcColor,
                    BlendMode.SRC_IN));
        }

        int buttonBgColor = Color.parseColor(message.getDefaultCloseButtonBgColor());
        Drawable buttonBgDrawable = tagMessageView.getResources()
                .getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            buttonBgDrawable.setColorFilter(buttonBgColor, PorterDuff.Mode.SRC_IN);
        } else {
            buttonBgDrawable.setColorFilter(new BlendModeColorFilter(buttonBgColor, BlendMode.SRC_IN));
        }

        closeButton.setBackgroundDrawable(buttonBgDrawable);
    }

    /**
     * Returns whether setup may continue. A null bitmap logs, closes the current message with
     * ERROR and returns false; otherwise the progress and default views are hidden. Non-scrollable
     * layouts centre-crop the image, and so does the scrollable layout when no WindowManager is
     * available.
     */
    public final boolean setupImage(View messageView, boolean isPortrait, DfnInAppMessage message, InAppMessagePresenter messageController, Activity activity) {
        ImageView image = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
        ProgressBar progressBar = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
        FrameLayout progressLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
        ImageView defaultImage = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
        LinearLayout defaultImageLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);

        Bitmap imageBmp;
        if (isPortrait)
            imageBmp = message.getPortraitImage();
        else
            imageBmp = message.getLandScapeImage();

        if (CommonUtils.isNull(imageBmp)) {
            AbxLog.e("image is null", true);
            InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ERROR);
            return false;
        }
        progressBar.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        defaultImageLayout.setVisibility(View.GONE);

        if (!"scrollable_image".equals(message.getLayout())) {
            image.setImageBitmap(imageBmp);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                image.setImageBitmap(imageBmp);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                Display display = wm.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);

                // Both ratios are height over width; a 1080x1920 display gives 1.78. A 1080x3000
                // image (2.78) is taller than the screen and is pinned to the top. A 1080x1500
                // image (1.39) fits, is placed at top or centre by the align option, and the
                // scroll view is painted with bgColor around it.
                double displayRatio = (double)point.y/(double)point.x ;

                double ratio = (double)imageBmp.getHeight()/ (double)imageBmp.getWidth();
                if(ratio > displayRatio) {
                    image.setImageBitmap(imageBmp);
                    setImageGravity(image, Gravity.TOP);
                } else {
                    if("center".equals(message.getScrollableImageOptionAlign())) {
                        setImageGravity(image, Gravity.CENTER);
                    }else {
                        setImageGravity(image, Gravity.TOP);
                    }
                    image.setImageBitmap(imageBmp);
                    ((ScrollView) messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_scrollable_image_scrollview)).setBackgroundColor(Color.parseColor(message.getBgColor()));
                }
            }

        }
        // The image gets a click listener only when it has an action id; after the action runs,
        // the callback logs the click through sendClickEvent.
        if (message.getImageClickActionId() != null) {
            image.setOnClickListener(new InAppMessageViewFactory.ButtonClickListener(message.getCampaignId(), message.getImageClickActionId(), message.getImageClickActionType(), message.getImageClickActionArg(), messageController.viewListener, store,()-> sendClickEvent(message)));
        }
        return true;
    }

    /**
     * The cast assumes the image's parent is a FrameLayout and throws ClassCastException
     * otherwise; setting the params back requests a new layout.
     */
    public final void setImageGravity(ImageView image, int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
        params.gravity = gravity;
        image.setLayoutParams(params);
    }

    /**
     * Binds the two dual-row buttons to indexes 0 and 1 of the message's button data.
     */
    public void setupButtons(View tagMessageView,
                             InAppMessagePresenter messageController,
                             DfnInAppMessage message, Activity activity) {

        LinearLayout oneBtnLayout = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout twoBtnsLayout = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        twoBtnsLayout.setVisibility(View.VISIBLE);
        oneBtnLayout.setVisibility(View.GONE);
        Button buttonOne = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);
        Button buttonTwo = tagMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);
        setupButton(messageController, buttonOne, message, 0);
        setupButton(messageController, buttonTwo, message, 1);

    }

    /**
     * Styles one button from the message's data at index, with a rectangle background whose border
     * stroke is 5 pixels wide. Its listener performs the button's action, then logs the click
     * through sendButtonClickEvent for the same index.
     */
    public void setupButton(InAppMessagePresenter messageController,
                            Button button, DfnInAppMessage message, int index) {
        button.setText(message.getButtonText(index));
        button.setTextColor(Color.parseColor(message.getButtonTextColor(index)));
        GradientDrawable btnBackground = new GradientDrawable();
        btnBackground.setShape(GradientDrawable.RECTANGLE);
        btnBackground.setStroke(5, Color.parseColor(message.getButtonBoarderColor(index)));
        btnBackground.setColor(Color.parseColor(message.getButtonBackgroundColor(index)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            button.setBackground(btnBackground);
        else
            button.setBackgroundDrawable(btnBackground);
        button.setOnClickListener(new InAppMessageViewFactory.ButtonClickListener(message.getCampaignId(),
                message.getButtonActionID(index),
                message.getButtonActionType(index),
                message.getButtonActionArgument(index),
                messageController.viewListener,
                store,
                () -> sendButtonClickEvent(message, index)));
    }

    /**
     * The payload is merged as in sendClickEvent, but the action id comes from the button at
     * buttonIndex instead of the image.
     */
    private void sendButtonClickEvent(DfnInAppMessage message, int buttonIndex) {
        Map<String, Object> payload = LocalStorage.runSafely(() -> message.growthEventParam)
                .mapCatching(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if(!payload.containsKey("abx:gf:campaign_id")) {
            payload.put("abx:gf:campaign_id", message.getCampaignId());
        }
        payload.put("abx:gf:event_type", "click");
        payload.put("abx:gf:action_id", message.getButtonActionID(buttonIndex));
        ((SdkController) config).logEvent(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(payload, CommonUtils.FixType.PREFIX), 0, 0));
        if ("close".equals(message.getButtonActionType(buttonIndex))) {

        } else if ("weblink_and_close".equals(message.getButtonActionType(buttonIndex))) {

        } else if ("deeplink_and_close".equals(message.getButtonActionType(buttonIndex))) {

        } else if ("dont_show_me_today_and_close".equals(message.getButtonActionType(buttonIndex))) {

        }

    }

    /**
     * Closes through the presenter's viewListener with the given reason, and does nothing before
     * any setup has run.
     */
    @Override
    public void dismiss(Activity activity, InAppCloseReason reason) {
        if (messageController != null) {
            messageController.viewListener.onClose(activity, reason);
        }
    }

    /**
     * Static so it can be passed as a method reference; it closes whatever message the manager
     * holds, with the close-button reason.
     */
    public static void onCloseButtonClick(View v) {
        InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ON_CLICK_FROM_CLOSE_BUTTON);
    }
}
