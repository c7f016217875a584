/*
 * Builds and shows a slide-up in-app banner inside an Activity, and logs its impression and click
 * events. show inflates the layout on the calling thread and posts createMessage to the UI thread.
 * createMessage creates a presenter, binds the bitmap for the current orientation along with the
 * text and colours, and picks a tap action from the message's action type. It then attaches an
 * entry animation and a swipe-dismiss touch listener chosen by the banner alignment, and calls
 * sendImpression. Every close goes through the InAppMessageManager singleton with a close reason.
 * The inherited message field is set by show and read later by sendImpression and
 * getGrowthEventParam, so show must run first.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.engine.ActionBroadcaster;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.SdkComponentProvider;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.InAppCloseReason;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.inappmessage.InAppMessageAnimationListener;
import io.selvedex.sdk.inappmessage.InAppMessageListener;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.inappmessage.InAppMessagePresenter;
import io.selvedex.sdk.inappmessage.InAppMessageState;
import io.selvedex.sdk.inappmessage.SwipeDismissTouchListener;
import io.selvedex.sdk.inappmessage.SwipeDismissTouchListenerV2;
import io.selvedex.sdk.util.AnimationFactory;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Banner state handler whose presenter stays null until createMessage assigns it, which is why
 * dismiss checks it before use.
 */
public class InAppMessageDialog extends InAppMessageState {

    /**
     * Assigned in createMessage on the UI thread and read by sendImpression and dismiss; each call
     * to show replaces it with a new presenter.
     */
    public InAppMessagePresenter presenter;

    //region Life Cycle
    public InAppMessageDialog(InAppMessageDao inAppMessageDao,
                              SdkComponentProvider config) {
        super(inAppMessageDao, config);
        new ArrayList<>();
    }

    @Override
    public void show(Activity activity, DfnInAppMessage dfnInAppMessage, boolean isCarried) {
        // Stored before the UI work is posted so that sendImpression and getGrowthEventParam read
        // this message; the cast below requires the layout's root view to be an InAppMessageView.
        this.message = dfnInAppMessage;
        InAppMessageView inAppMessageView = (InAppMessageView) activity.getLayoutInflater()
                .inflate(R.layout.layout_slideup_message, null);
        activity.runOnUiThread(() -> createMessage(dfnInAppMessage, activity, inAppMessageView, isCarried));
    }

    /**
     * Tap action used when the action type is "close": it closes with ON_CLICK_FROM_CLOSE_BUTTON
     * first, then logs a click event, then broadcasts the action id, type and argument.
     */
    private void handleCloseAction(DfnInAppMessage dfnInAppMessage) {
        InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ON_CLICK_FROM_CLOSE_BUTTON);

        // The growth event params become a mutable map, and orElseGet supplies an empty HashMap
        // when no map results, so the click event is still logged with the keys added below.
        Map growthFlyerParam = LocalStorage.runSafely(() -> dfnInAppMessage.growthEventParam)
                .mapCatching(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        // A campaign id already present in the params is kept and the message's id only fills a
        // missing key, while the event type and action id below are always overwritten.
        if (!growthFlyerParam.containsKey("abx:gf:campaign_id"))
            growthFlyerParam.put("abx:gf:campaign_id", dfnInAppMessage.getCampaignId());
        growthFlyerParam.put("abx:gf:event_type", "click");
        growthFlyerParam.put("abx:gf:action_id", dfnInAppMessage.getStickBannerClickActionActionID());
        ((SdkController) config).logEvent(
                new Event("abx", "in_app_message_action",
                        CommonUtils.parseValueWithDataType(growthFlyerParam,
                                CommonUtils.FixType.PREFIX), 0L, 0L));

        ActionBroadcaster.Holder.INSTANCE.postAction(dfnInAppMessage.getStickBannerClickActionActionID(),
                dfnInAppMessage.getStickBannerClickActionActionType(),
                dfnInAppMessage.getStickBannerClickOptionActionArg(),
                true);
    }

    /**
     * Used as a method reference for runSafely in sendImpression; it reads the inherited message
     * field, so it depends on show having set it.
     */
    private DfnGrowthEventParam getGrowthEventParam() throws RuntimeException {
        return message.growthEventParam;
    }

    private void createMessage(DfnInAppMessage dfnInAppMessage, Activity activity, InAppMessageView view, boolean isCarried) {
        try {
            // This listener's onClose callback serves as the close path reached from dismiss.
            presenter = new InAppMessagePresenter(dfnInAppMessage, new InAppMessageListener() {
                @Override
                public void onClose(Activity activity, InAppCloseReason reason) {
                    AbxLog.i("inAppMessage onClose: " + reason, true);
                    presenter.close(activity);
                }
            });

            // The orientation is read once and used both to pick the bitmap and to choose the
            // image fields of the impression event, so both always agree.
            boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // setImage needs the bitmap for the current orientation. If it is null, setImage
            // closes the message with ERROR and the banner is not built.
            if (!setImage(view, isPortrait, dfnInAppMessage)) return;


            // Default tap action that only logs; it is replaced below for close,
            // deeplink_and_close, weblink and weblink_and_close, so any other type, "deeplink" for
            // example, keeps this log-only action.
            Runnable alternativeAction = () -> {
                AbxLog.d("StickyBanner : unknown button action", true);
            };
            if ("close".equals(dfnInAppMessage.getStickBannerClickActionActionType())) {
                alternativeAction = () -> handleCloseAction(dfnInAppMessage);
            } else if ("deeplink_and_close".equals(dfnInAppMessage.getStickBannerClickActionActionType())
                    || "weblink".equals(dfnInAppMessage.getStickBannerClickActionActionType())
                    || "weblink_and_close".equals(dfnInAppMessage.getStickBannerClickActionActionType())) {
                alternativeAction = () -> handleLinkAction(dfnInAppMessage, view);
            } else {
                AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + dfnInAppMessage.getStickBannerClickActionActionType() + "'", true);
            }
            bindText(view, dfnInAppMessage);
            setupCloseButton(view, dfnInAppMessage, activity);
            // Alignment "top" uses SwipeDismissTouchListener with one translate animation, and any
            // other value, including null, uses SwipeDismissTouchListenerV2 with the opposite
            // start argument.
            if ("top".equals(dfnInAppMessage.getStickyBannerAlign())) {
                // Carried messages skip the entry animation and appear in place, but the swipe
                // touch listener is attached either way.
                if (!isCarried) {
                    view.clearAnimation();
                    Animation animation = AnimationFactory.createTranslateAnimation(-1, 0, 500, false);
                    animation.setAnimationListener(new InAppMessageAnimationListener(this));
                    view.setAnimation(animation);
                }
                view.setOnTouchListener(new SwipeDismissTouchListener(this, activity, alternativeAction));
            } else {
                if (!isCarried) {
                    view.clearAnimation();
                    Animation animation = AnimationFactory.createTranslateAnimation(1, 0, 500, false);
                    animation.setAnimationListener(new InAppMessageAnimationListener(this));
                    view.setAnimation(animation);
                }
                view.setOnTouchListener(new SwipeDismissTouchListenerV2(this, activity, alternativeAction));
            }
            // The view must be set on the presenter before attachViewListener and before
            // sendImpression, because sendImpression calls presenter.show.
            presenter.inAppMessageView = view;
            presenter.attachViewListener();
            sendImpression(activity, isPortrait, isCarried);
        } catch (Exception e) {
            // Any failure while binding, such as Color.parseColor throwing
            // IllegalArgumentException on a malformed colour string, lands here and closes the
            // message with ERROR.
            AbxLog.e("createInAppMessage: ", e, true);
            InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ERROR);
        }
    }

    /**
     * Tap action for the link types: it logs a click event built the same way as in
     * handleCloseAction, closes with OPEN_DEEPLINK, then opens the action argument as an
     * ACTION_VIEW intent.
     */
    private void handleLinkAction(DfnInAppMessage dfnInAppMessage, InAppMessageView view) {
        String url = dfnInAppMessage.getStickBannerClickOptionActionArg();
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        Map growthFlyerParam = LocalStorage.runSafely(() -> dfnInAppMessage.growthEventParam)
                .mapCatching(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if (!growthFlyerParam.containsKey("abx:gf:campaign_id"))
            growthFlyerParam.put("abx:gf:campaign_id", dfnInAppMessage.getCampaignId());
        growthFlyerParam.put("abx:gf:event_type", "click");
        growthFlyerParam.put("abx:gf:action_id", dfnInAppMessage.getStickBannerClickActionActionID());
        ((SdkController) config).logEvent(
                new Event("abx", "in_app_message_action",
                        CommonUtils.parseValueWithDataType(growthFlyerParam,
                                CommonUtils.FixType.PREFIX), 0L, 0L));

        // The close happens before startActivity, so the banner is gone even when no activity can
        // handle the URL; that case is only logged.
        InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.OPEN_DEEPLINK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was "
                    + url, true);
        }
        // The action is broadcast after the launch attempt, whether or not an
        // ActivityNotFoundException was caught.
        ActionBroadcaster.Holder.INSTANCE.postAction(dfnInAppMessage.getStickBannerClickActionActionID(),
                dfnInAppMessage.getStickBannerClickActionActionType(),
                dfnInAppMessage.getStickBannerClickOptionActionArg(),
                true);
    }
    //endregion

    //region Impression
    public final void sendImpression(Activity activity, boolean isPortrait, boolean isCarried) {
        // presenter.show runs for carried messages too, and only the impression event is skipped
        // for them.
        presenter.show(activity, message, isPortrait);
        if(isCarried){
            AbxLog.w("send impression is blocked because it is carried.", true);
            return;
        }
        // Same fallback as the click path, but the params are read through getGrowthEventParam
        // from the stored message rather than from a passed argument.
        Map growthFlyerParam = LocalStorage.runSafely(this::getGrowthEventParam)
                .mapCatching(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        // Example: params that already hold abx:gf:campaign_id keep their value, while empty
        // params get message.getCampaignId().
        if (!growthFlyerParam.containsKey("abx:gf:campaign_id"))
            growthFlyerParam.put("abx:gf:campaign_id", message.getCampaignId());
        growthFlyerParam.put("abx:gf:event_type", "impression");
        // Image fields are added only for the bitmap of the current orientation and only when it
        // is non-null; otherwise the impression carries just the campaign id and event type.
        if (isPortrait) {
            // Portrait
            if (message.getPortraitImage() != null) {
                growthFlyerParam.put("abx:gf:image_url", message.getPortraitImageURL());
                growthFlyerParam.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
                // From KitKat on, getAllocationByteCount is used, which can exceed getByteCount
                // when a bitmap reuses a larger buffer; older releases fall back to getByteCount.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    growthFlyerParam.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
                else
                    growthFlyerParam.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
            }
        }
        else {
            if (message.getLandScapeImage() != null) {
                growthFlyerParam.put("abx:gf:image_url", message.getLandscapeImageURL());
                growthFlyerParam.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    growthFlyerParam.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
                else
                    growthFlyerParam.put("abx:gf:image_size", message.getLandScapeImage().getByteCount());
            }
        }
        ((SdkController) config).logEvent(
                new Event("abx", "in_app_message_action",
                        CommonUtils.parseValueWithDataType(growthFlyerParam,
                                CommonUtils.FixType.PREFIX), 0L, 0L));
    }
    //endregion

    //region Appearance
    public final boolean setImage(View view, boolean isPortrait, DfnInAppMessage inAppMessage) {
        Bitmap image = isPortrait ? inAppMessage.getPortraitImage() : inAppMessage.getLandScapeImage();

        // On a null bitmap this closes with ERROR itself and returns false, so callers must stop
        // building the banner and must not close it again.
        if(CommonUtils.isNull(image)) {
            AbxLog.e("image is null", true);
            InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ERROR);
            return false;
        }

        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        FrameLayout progressBarFrameLayout = view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        FrameLayout defaultImageFrameLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);
        // Only the image view stays visible: the progress bar and default image frames are hidden
        // because the bitmap is already in memory.
        progressBarFrameLayout.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        defaultImageFrameLayout.setVisibility(View.GONE);

        imageView.setImageBitmap(image);
        return true;
    }

    public final void bindText(View view, DfnInAppMessage inAppMessage) {
        TextView bodyTextView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
        bodyTextView.setText(inAppMessage.getBodyText());
        // Color.parseColor throws IllegalArgumentException for an unparseable colour, which the
        // catch in createMessage turns into an ERROR close.
        bodyTextView.setTextColor(Color.parseColor(inAppMessage.getBodyTextColor()));

        // Values other than center, right and left, or API levels below 17, keep the layout's
        // default alignment; right and left map to VIEW_END and VIEW_START, so they swap in
        // right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if ("center".equals(inAppMessage.getTextAlign())) {
                bodyTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else if ("right".equals(inAppMessage.getTextAlign())) {
                bodyTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            } else if ("left".equals(inAppMessage.getTextAlign())) {
                bodyTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
        }

        RelativeLayout bodyTextViewFrameLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_innerframe);
        bodyTextViewFrameLayout.setBackgroundColor(Color.parseColor(inAppMessage.getBgColor()));
    }

    public final void setupCloseButton(View view, DfnInAppMessage inAppMessage, Activity activity) {
        RelativeLayout closeButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_close_button_layout);
        ImageButton closeButton = view.findViewById(R.id.com_selvedex_inappmessage_slideup_close_button);
        // Without a close button, both the button and its layout are hidden and the text frame
        // gets only right padding, taken from the dimension resource.
        if (!inAppMessage.hasCloseButton()) {
            closeButton.setVisibility(View.GONE);
            closeButtonLayout.setVisibility(View.GONE);
            RelativeLayout bodyTextViewFrameLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_innerframe);
            bodyTextViewFrameLayout.setPadding(0, 0, (int) activity.getResources().getDimension(R.dimen.InAppMessage_SlideUp_InnerFrame_Paddings), 0);
            return;
        }

        int closeButtonColor = Color.parseColor(inAppMessage.getDefaultCloseButtonColor());
        // Below Android Q the PorterDuff overload tints the icon, and from Q on a
        // BlendModeColorFilter is used; SRC_IN keeps the drawable's shape and replaces its colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            closeButton.setColorFilter(closeButtonColor, PorterDuff.Mode.SRC_IN);
        else
            closeButton.setColorFilter(new BlendModeColorFilter(closeButtonColor, BlendMode.SRC_IN));

        int backgroundCloseButtonColor = Color.parseColor(inAppMessage.getDefaultCloseButtonBgColor());
        // The border drawable is tinted with the background colour in the same version-dependent
        // way and then set as the button's background.
        Drawable closeButtonBg = view.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            closeButtonBg.setColorFilter(backgroundCloseButtonColor, PorterDuff.Mode.SRC_IN);
        else
            closeButtonBg.setColorFilter(new BlendModeColorFilter(backgroundCloseButtonColor, BlendMode.SRC_IN));

        closeButton.setBackgroundDrawable(closeButtonBg);

        // The button and its surrounding layout get the same handler, so a tap on either area
        // closes with ON_CLICK_FROM_CLOSE_BUTTON unless an animation is running.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
                // Clicks are ignored while isAnimating is set.
                if (manager.isAnimating.get()) {
                    AbxLog.w("inAppMessage is Animating..", true);
                    return;
                }
                manager.close(InAppCloseReason.ON_CLICK_FROM_CLOSE_BUTTON);
            }
        });

        closeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
                if (manager.isAnimating.get()) {
                    AbxLog.w("inAppMessage is Animating..", true);
                    return;
                }
                manager.close(InAppCloseReason.ON_CLICK_FROM_CLOSE_BUTTON);
            }
        });
    }
    //endregion

    @Override
    public void dismiss(Activity activity, InAppCloseReason inAppCloseReason) {
        // Does nothing if createMessage never assigned a presenter; otherwise it goes through the
        // listener built in createMessage, which logs the reason and closes the presenter.
        if (presenter != null) presenter.viewListener.onClose(activity, inAppCloseReason);
    }
}
