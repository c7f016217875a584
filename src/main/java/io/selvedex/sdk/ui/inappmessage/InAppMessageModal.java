/*
 * Builds a modal in-app message on an activity's UI thread and shows it. show stores the message
 * and posts createModal to the UI thread. createModal inflates one of three layouts based on the
 * message's layout string, binds the image and texts, sets up zero, one or two buttons and the
 * close button, then gives the view to a new InAppMessagePresenter and logs an impression.
 * Listeners on the buttons and the image log an "in_app_message_action" click event, built from
 * the message's growth-event parameters, before their action runs. Any exception while building
 * closes the message through the InAppMessageManager singleton with reason ERROR.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.SdkComponentProvider;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.InAppCloseReason;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.inappmessage.ConsumeTouchListener;
import io.selvedex.sdk.inappmessage.InAppMessageListener;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.inappmessage.InAppMessagePresenter;
import io.selvedex.sdk.inappmessage.InAppMessageState;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class InAppMessageModal extends InAppMessageState {

    /**
     * A new presenter is created each time createModal runs. It stays null until the first build
     * reaches that point, which is why dismiss checks it.
     */
    public InAppMessagePresenter presenter;

    public InAppMessageModal(InAppMessageDao store, SdkComponentProvider config) {
        super(store,config);
    }

    @Override
    public void show(final Activity activity, final DfnInAppMessage newInappMessage, final boolean isCarried) {
        // The message is assigned on the calling thread before the UI work runs, so a second show
        // that arrives before the first posted task runs replaces this field. Each posted task
        // still builds from its own argument.
        message = newInappMessage;

        // Inflating and changing views must happen on the UI thread, so all of the building is
        // posted there.
        activity.runOnUiThread(()->{
            createModal(newInappMessage,activity, isCarried);
        });
    }

    public void bindTexts(View modalMessage, DfnInAppMessage message) {
        // Color.parseColor throws on a malformed color string. Any such throw here reaches the
        // catch in createModal, which closes the message with ERROR.
        RelativeLayout modalHeaderAndMessageLayout = modalMessage.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);

        TextView headerTextView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        TextView messageTextView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

        headerTextView.setText(message.getTitleText());
        headerTextView.setVisibility(View.VISIBLE);
        headerTextView.setTextColor(Color.parseColor(message.getTitleTextColor()));

        messageTextView.setText(message.getBodyText());
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setTextColor(Color.parseColor(message.getBodyTextColor()));

        // Any value other than "center", "right" or "left", including null, leaves the gravity set
        // by the layout XML. The constant-first equals calls cannot throw on null.
        final String align = message.getTextAlign();

        if ("center".equals(align)) {
            headerTextView.setGravity(Gravity.CENTER);
            messageTextView.setGravity(Gravity.CENTER);
        } else if ("right".equals(align)) {
            headerTextView.setGravity(Gravity.RIGHT);
            messageTextView.setGravity(Gravity.RIGHT);
        } else if ("left".equals(align)) {
            headerTextView.setGravity(Gravity.LEFT);
            messageTextView.setGravity(Gravity.LEFT);
        }

        modalHeaderAndMessageLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
    }

    private void createModal(DfnInAppMessage message, Activity activity, boolean isCarried) {
        try {
            // When this listener gets a close event, it logs the reason and closes the presenter
            // it belongs to.
            this.presenter = new InAppMessagePresenter(message, new InAppMessageListener() {
                @Override
                public void onClose(Activity activity, InAppCloseReason closeReason) {
                    AbxLog.i("inAppMessage onClose: " + closeReason, true);
                    presenter.close(activity);
                }
            });

            InAppMessageView view;
            // Orientation is read once. The same value picks the bitmap below and the image
            // attributes in the impression event, so both always match.
            final boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // Each layout string maps to its own XML layout. An unknown value is only logged: the
            // method returns without showing anything and without calling the manager's close.
            if ("image_and_text".equals(message.getLayout())) {
                view = (InAppMessageView) activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text, null);

                // The image is picked by the orientation at the moment the modal is built. A null
                // image for that orientation makes bindImage close the message, and the modal is
                // not built.
                final Bitmap selectedImage = isPortrait ? message.getPortraitImage() : message.getLandScapeImage();

                if (!bindImage(view, message, presenter, selectedImage)) return;
                bindTexts(view, message);

            } else if ("image".equals(message.getLayout())) {
                view = (InAppMessageView) activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image, null);

                final Bitmap selectedImage = isPortrait ? message.getPortraitImage() : message.getLandScapeImage();

                if (!bindImage(view, message, presenter, selectedImage)) return;
            } else if ("text".equals(message.getLayout())) {
                view = (InAppMessageView) activity.getLayoutInflater().inflate(R.layout.layout_modal_message_text, null);

                bindTexts(view, message);
            } else {
                AbxLog.d("createInAppMessage: unknown modal layout type", true);
                return;
            }

            // The container is colored with the overlay color. It gets a ConsumeTouchListener
            // built with this state object.
            RelativeLayout modalLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_container);
            modalLayout.setBackgroundColor(Color.parseColor(message.getOverlayColor()));
            modalLayout.setOnTouchListener(new ConsumeTouchListener(this));

            FrameLayout buttonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout);

            // Not every layout has this frame, so it is colored only when findViewById finds it.
            if (CommonUtils.notNull(buttonLayout)) {
                buttonLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
            }

            // For example, 1 shows the single layout bound to button index 0, and 2 binds indices
            // 0 and 1. A count of 3 or a negative count hides every button and logs an error, but
            // the modal is still shown.
            switch (message.getNumberOfButtons()) {
                case 0:
                    hideButtons(view);
                    break;
                case 1:
                    showSingleButton(view, presenter, message, activity);
                    break;
                case 2:
                    showDualButtons(view, presenter, message, activity);
                    break;
                default:
                    hideButtons(view);
                    AbxLog.e("CreateInAppMessage : Invalid button number!", true);
                    break;
            }

            setupCloseButton(view, message);

            // The view must be set before attachViewListener and before show, both of which run
            // inside sendImpressionEvent.
            presenter.inAppMessageView = view;
            presenter.attachViewListener();

            sendImpressionEvent(activity, presenter, message, isPortrait, isCarried);
        } catch (Exception e) {
            AbxLog.e("CreateInAppMessage : ", e, true);
            // Any failure while building, such as a missing view id or a bad color, closes the
            // current message with ERROR instead of leaving it half built.
            InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ERROR);
        }

    }

    /**
     * The spacer view and the outer button frame are optional in the layouts. The single and dual
     * layouts are not checked, so a layout without them throws, and createModal catches that.
     */
    public final void hideButtons(View modalMessage) {
        LinearLayout singleButtonLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualButtonLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        View modalButtonSpaceView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_view_button_space);

        if (CommonUtils.notNull(modalButtonSpaceView)) {
            modalButtonSpaceView.setVisibility(View.GONE);
        }

        singleButtonLayout.setVisibility(View.GONE);
        dualButtonLayout.setVisibility(View.GONE);

        FrameLayout buttonLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout);

        if (CommonUtils.notNull(buttonLayout)) {
            buttonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the single-button row and hides the dual row. The one button takes its text, colors
     * and action from index 0.
     */
    public void showSingleButton(View modalMessage, InAppMessagePresenter presenter, DfnInAppMessage message, Activity activity) {
        LinearLayout singleButtonLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualButtonLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        View modalButtonSpaceView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_view_button_space);

        if (CommonUtils.notNull(modalButtonSpaceView)) {
            modalButtonSpaceView.setVisibility(View.VISIBLE);
        }

        singleButtonLayout.setVisibility(View.VISIBLE);
        dualButtonLayout.setVisibility(View.GONE);

        Button button = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_single);
        bindButton(presenter, button, message, 0);
    }

    public boolean bindImage(View modalMessage, DfnInAppMessage message, InAppMessagePresenter presenter, Bitmap selectedImage) {
        // A missing bitmap closes the message with ERROR and returns false, so createModal stops
        // before showing the view.
        if (CommonUtils.isNull(selectedImage)) {
            AbxLog.e("image is null", true);
            InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ERROR);
            return false;
        }

        ImageView imageView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        ProgressBar progressBar = modalMessage.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
        ImageView defaultImageView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
        LinearLayout defaultImageViewLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
        FrameLayout progressBarLayout = modalMessage.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);

        // The bitmap is already loaded, so the image shows at once and the progress and
        // placeholder views stay hidden.
        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.GONE);
        defaultImageViewLayout.setVisibility(View.GONE);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageView.setImageBitmap(selectedImage);

        if (message.getImageClickActionId() != null) { // 전면 배너의 이미지에는 클릭 이벤트만 있음

            // Without an action id the image gets no listener and cannot be clicked. When one
            // exists, the listener runs the action and calls sendClickEvent through the lambda.
            imageView.setOnClickListener(new InAppMessageViewFactory.ButtonClickListener(message.getCampaignId(), message.getImageClickActionId(),
                    message.getImageClickActionType(), message.getImageClickActionArg(), presenter.viewListener,
                    store, () -> sendClickEvent(message)));
        }
        return true;
    }

    /**
     * The attributes start from the growth-event parameter JSON. If reading or converting it fails
     * at any step, an empty map is used. An existing campaign_id is kept, while action_id and
     * event_type are always overwritten. For example, a JSON with only campaign_id "c1" yields
     * {campaign_id: c1, action_id: the image action id, event_type: click}.
     */
    private void sendClickEvent(DfnInAppMessage message) {
        Map<String,Object> attributes =
                LocalStorage
                        .runSafely(()-> message.growthEventParam)
                        .mapCatching(DfnGrowthEventParam::getJson)
                        .map(CommonUtils::getMapFromJSONObject)
                        .orElseGet(HashMap::new);

        if(!attributes.containsKey("abx:gf:campaign_id")){
            attributes.put("abx:gf:campaign_id", message.getCampaignId());
        }
        attributes.put("abx:gf:action_id", message.getImageClickActionId());
        attributes.put("abx:gf:event_type","click");

        ((SdkController) this.config).logEvent(
                new Event(
                        "abx",
                        "in_app_message_action",
                        CommonUtils.parseValueWithDataType(attributes, CommonUtils.FixType.PREFIX),
                        0L,
                        0L)
        );

        // Both branches are empty, so the action type has no effect after the event is logged.
        if("close".equals(message.getImageClickActionType()) ||
                "weblink_and_close".equals(message.getImageClickActionType()) ||
                "deeplink_and_close".equals(message.getImageClickActionType())) {
            // no further handling for closing actions here

        }else if("dont_show_me_today_and_close".equals(message.getImageClickActionType())) {
            // no further handling here either
        }
    }

    /**
     * Shows the dual-button row and hides the single row. The first and second buttons bind to
     * indices 0 and 1 of the message's button data.
     */
    public void showDualButtons(View modalMessage, InAppMessagePresenter presenter, DfnInAppMessage message, Activity activity) {
        LinearLayout singleButtonLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualButtonLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        View modalButtonSpaceView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_view_button_space);

        if (CommonUtils.notNull(modalButtonSpaceView)) {
            modalButtonSpaceView.setVisibility(View.VISIBLE);
        }

        singleButtonLayout.setVisibility(View.GONE);
        dualButtonLayout.setVisibility(View.VISIBLE);

        final Button button1st = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
        final Button button2nd = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);

        bindButton(presenter, button1st, message, 0);
        bindButton(presenter, button2nd, message, 1);
    }

    /**
     * Every text, color and action value for the button is read by index. Any color that does not
     * parse throws before the click listener is attached.
     */
    public void bindButton(InAppMessagePresenter presenter, Button button, DfnInAppMessage message, int index) {

        button.setText(message.getButtonText(index));
        button.setTextColor(Color.parseColor(message.getButtonTextColor(index)));

        // createBoarder
        final GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // The stroke width is 5 pixels, not density-scaled, so the border looks thinner on dense
        // screens.
        gd.setStroke(5, Color.parseColor(message.getButtonBoarderColor(index)));
        gd.setColor(Color.parseColor(message.getButtonBackgroundColor(index)));

        // setBackground exists only from API 16. Older releases fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(gd);
        } else {
            button.setBackgroundDrawable(gd);
        }

        // The lambda captures this index, so each button logs the action id of its own slot when
        // clicked.
        button.setOnClickListener(new InAppMessageViewFactory.ButtonClickListener(message.getCampaignId(), message.getButtonActionID(index),
                message.getButtonActionType(index), message.getButtonActionArgument(index), presenter.viewListener,
                store, () -> sendButtonClickEvent(message, index)));
    }

    /**
     * Works the same way as sendClickEvent, but action_id comes from the button slot at index. The
     * branches on action type below are empty as well.
     */
    private void sendButtonClickEvent(DfnInAppMessage message, int index) {
        Map<String,Object> attributes =
                LocalStorage
                        .runSafely(()-> message.growthEventParam)
                        .mapCatching(DfnGrowthEventParam::getJson)
                        .map(CommonUtils::getMapFromJSONObject)
                        .orElseGet(HashMap::new);

        if(!attributes.containsKey("abx:gf:campaign_id")){
            attributes.put("abx:gf:campaign_id", message.getCampaignId());
        }
        attributes.put("abx:gf:event_type","click");
        attributes.put("abx:gf:action_id",message.getButtonActionID(index));

        ((SdkController) this.config).logEvent(
                new Event(
                        "abx",
                        "in_app_message_action",
                        CommonUtils.parseValueWithDataType(attributes, CommonUtils.FixType.PREFIX),
                        0L,
                        0L)
        );

        if("close".equals(message.getButtonActionType(index)) ||
                "weblink_and_close".equals(message.getButtonActionType(index)) ||
                "deeplink_and_close".equals(message.getButtonActionType(index))) {
            // no further handling for closing actions here

        }else if("dont_show_me_today_and_close".equals(message.getButtonActionType(index))) {
            // no further handling here either
        }
    }

    /**
     * The close button is tinted with the close color. Its border drawable is tinted with the
     * background color and then set as the button's background.
     */
    public void setupCloseButton(View modalMessage, DfnInAppMessage message) {
        ImageButton closeButton = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
        closeButton.setOnClickListener(InAppMessageModal::onCloseButtonClicked);
        final int closeBtnColor = Color.parseColor(message.getDefaultCloseButtonColor());
        // BlendModeColorFilter exists only from API 29 (Q). Earlier releases use the PorterDuff
        // overload, with the same SRC_IN mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButton.setColorFilter(closeBtnColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButton.setColorFilter(new BlendModeColorFilter(closeBtnColor, BlendMode.SRC_IN));
        }

        final int closeBtnBgColor = Color.parseColor(message.getDefaultCloseButtonBgColor());

        Drawable border = modalMessage.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            border.setColorFilter(closeBtnBgColor, PorterDuff.Mode.SRC_IN);
        } else {
            border.setColorFilter(new BlendModeColorFilter(closeBtnBgColor, BlendMode.SRC_IN));
        }

        closeButton.setBackgroundDrawable(border);
    }

    /**
     * presenter.show runs before the carried check, so a carried message is still displayed but
     * logs no impression.
     */
    public void sendImpressionEvent(Activity activity, InAppMessagePresenter presenter, DfnInAppMessage message,boolean isPortrait, boolean isCarried) {
        presenter.show(activity, message,isPortrait);
        if(isCarried) {
            AbxLog.w("send impression is blocked because it is carried.", true);
            return;
        }

        Map<String,Object> attributes =
                LocalStorage
                        .runSafely(()-> message.growthEventParam)
                        .mapCatching(DfnGrowthEventParam::getJson)
                        .map(CommonUtils::getMapFromJSONObject)
                        .orElseGet(HashMap::new);

        if(!attributes.containsKey("abx:gf:campaign_id")){
            attributes.put("abx:gf:campaign_id", message.getCampaignId());
        }

        attributes.put("abx:gf:event_type","impression");

        // Image attributes are added only for layouts other than "text", and only when the bitmap
        // for the current orientation is present. Otherwise the event carries just campaign_id and
        // event_type.
        if(!message.getLayout().equals("text")) { // info : if messages have image
            if(isPortrait && message.getPortraitImage() != null) {
                attributes.put("abx:gf:image_url", message.getPortraitImageURL());

                attributes.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());

                // getAllocationByteCount exists from API 19 and reports the allocated buffer.
                // Older releases report getByteCount.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    attributes.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
                }
                else {
                    attributes.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
                }
            } else if(!isPortrait && message.getLandScapeImage() != null) {
                attributes.put("abx:gf:image_url", message.getLandscapeImageURL());

                attributes.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    attributes.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
                }
                else {
                    attributes.put("abx:gf:image_size", message.getLandScapeImage().getByteCount());
                }

            }

        }

        ((SdkController) this.config).logEvent(
                new Event(
                        "abx",
                        "in_app_message_action",
                        CommonUtils.parseValueWithDataType(attributes, CommonUtils.FixType.PREFIX),
                        0L,
                        0L)
        );

    }

    /**
     * This does nothing if no modal has been built yet. Otherwise the close event goes through the
     * presenter's viewListener with the given reason.
     */
    @Override
    public void dismiss(Activity activity, InAppCloseReason reason) {
        if (presenter != null) {
            presenter.viewListener.onClose(activity, reason);
        }
    }

    /**
     * This method is static so it can be used as a method reference. It does not use this instance
     * and closes through the manager singleton with the close-button reason.
     */
    public static void onCloseButtonClicked(View view) {
        InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ON_CLICK_FROM_CLOSE_BUTTON);
    }

}
