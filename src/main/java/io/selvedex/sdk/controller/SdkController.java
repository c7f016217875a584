/*
 * Runs SDK calls on the executor and holds them back until start-up allows them to run. Public
 * entry points call submit, which either hands a Task straight to the executor or parks it:
 * resumes go to onResumeQueue and other actions to etcQueue. processQueues releases parked work
 * once the install referrer flag is set, INITIALIZE has been submitted and a resume has been seen,
 * then replays retryQueue. Each Task casts its Message arguments by position and forwards them to
 * the SelvedexApi held in abxContext, which setAbxContext swaps between active, initializing and
 * disabled implementations. Registry listeners react to pause, all-stop, version and fetch-mode
 * changes by disabling, resetting or queuing work, and disableSdk can lead straight back into
 * re-initialization through onRestartCompleted.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.builder.ErasureModelBuilder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.SdkVersion;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.SessionInfo;
import io.selvedex.sdk.domain.model.SubjectRequest;
import io.selvedex.sdk.domain.model.SyncStatus;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.EventMarker;
import io.selvedex.sdk.engine.EventUploadTimer;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.exception.AbxRetryException;
import io.selvedex.sdk.jobs.PauseHandler;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.repository.DataListener;
import io.selvedex.sdk.repository.GdprRequest;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.repository.RepositoryImpl;
import io.selvedex.sdk.util.ByteUtils;
import io.selvedex.sdk.b.EventCache;
import io.selvedex.sdk.session.SessionManager;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 액션 큐에 대해서 순차적으로 제어하고 시작하고 끝나는 액션 처리 상태를 관리하는 클래스
 */
public class SdkController implements SdkComponentProvider {
  /**
   * Pairs an action with positional arguments that carry no names or types, so each branch of
   * Task.handle reads them by index and casts them; arguments passed in another order fail with a
   * ClassCastException that run logs, and the message is dropped.
   */
  public static class Message {
    public Action action;
    public Object[] args;

    public Message(Action action, Object... args) {
      this.action = action;
      this.args = args;
    }
  }

  /**
   * Every operation the controller can run; each constant needs its own case in Task.handle,
   * because an unmatched one reaches the default branch, throws IllegalStateException and is
   * logged and dropped by run.
   */
  public enum Action {
    CHANGE_ABX_CONTEXT,
    INITIALIZE,
    REQUEST_INSTALL_REFERRER,
    SAVE_USER_PROPERTY,
    SAVE_USER_PROPERTY_WITHOUT_EVENT,
    CLEAR_USER_PROPERTY,
    GET_USER_ID,
    LOGIN,
    LOGOUT,
    LOG_EVENT,
    LOG_SAME_EVENT_WITH_PAGING,
    FLUSH_ALL_EVENTS,
    ON_RESUME,
    ON_PAUSE,
    DEEPLINK,
    DEEPLINK_WITH_INTENT,
    GDPR_FORGET_ME,
    PUT_DATA_REGISTRY,
    RUN_IN_BACKGROUND_IN_ORDER,
    RUN_IN_BACKGROUND_WITHOUT_ORDER,
    DELETE_USER_DATA_AND_STOP_SDK,
    RESTART_SDK,
    FETCH_ACTION_HISTORY_FROM_SERVER,
    INSERT_PUSH_DATA,

    GET_ACTION_HISTORY,
    GET_ALL_ACTION_HISTORY,
    DELETE_ACTION_HISTORY,
    DELETE_ALL_ACTION_HISTORY,
    CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB,
    CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB,

    FETCH_IN_APP_MESSAGE,
    GET_ALL_IN_APP_MESSAGE,
    OPEN_IN_APP_MESSAGE,
    DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS,

    GET_ATTRIBUTION_DATA,
    ;
  }

  /**
   * Unit of work run on the executor; it reads abxContext when it runs, not when it is built, so a
   * task queued before a context swap is handled by whichever SelvedexApi is current at execution
   * time.
   */
  public class Task implements Runnable {
    public Message message;

    public Task(Action action, Object... args) {
      this.message = new Message(action, args);
    }

    /**
     * Promotes the controller to the active AbxController after a successful initialize;
     * setAbxContext ignores this if the current context is already an AbxController.
     */
    private void onInitializeSuccess(String message) {
      setAbxContext(new AbxController(controller, actionRelay));
      AbxLog.d(message, true);
    }

    /**
     * A failed initialize disables the SDK with the failure message as its reason, so later tasks
     * reach the disabled API.
     */
    private void onInitializeFailure(Throwable throwable) {
      disableSdk(throwable.getMessage());
      AbxLog.w(throwable.getMessage(), true);
    }

    /**
     * Completion path of a user-data delete, taken after success and failure alike: the in-flight
     * guard is released and the SDK is disabled either way.
     */
    private void onStopped() {
        deleteProcessing = false;
        disableSdk("SDK STOPPED");
    }

    /**
     * Dispatches one message to abxContext and then flushes it; branches that return early skip
     * that final flush, namely forget-me already synced and the delete and restart guards.
     */
    public final void handle(Message message) {
      switch (message.action) {
        case INITIALIZE: {
          Context context = (Context) message.args[0];
          String apiKey = (String) message.args[1];
          String secretKey = (String) message.args[2];
          // The Context arrives as args[0] and the two keys as args[1] and args[2]; completion
          // asks for the install referrer again if it is still missing and reruns processQueues,
          // which stays closed until that flag is set.
          abxContext.initialize(context, apiKey, secretKey)
              .onSuccess(s -> onInitializeSuccess(s))
              .onFailure(e -> onInitializeFailure(e))
              .onComplete(
                  new Runnable() {
                    @Override
                    public void run() {
                      if(!isInstallReferrerCompleted()) {
                        submit(Action.REQUEST_INSTALL_REFERRER);
                      }
                      processQueues();
                    }
                  }
              );
          break;
        }

        case REQUEST_INSTALL_REFERRER:
          abxContext.checkInstallReferrer();
          break;

        // Assigns the field directly, so unlike setAbxContext it skips the same-class check and
        // does not update the AbxControllerImpl's own abxContext.
        case CHANGE_ABX_CONTEXT: {
          SelvedexApi abxContext = (SelvedexApi) message.args[0];
          SdkController.this.abxContext = abxContext;
          break;
        }

        case GET_USER_ID: {
          Completion callback = (Completion) message.args[0];
          abxContext.getUserId(callback);
          break;
        }

        case SAVE_USER_PROPERTY_WITHOUT_EVENT: {
          AbxEvent eventTarget = (AbxEvent) message.args[0];
          abxContext.saveUserPropertyWithoutEvent(eventTarget);
          break;
        }

        case SAVE_USER_PROPERTY: {
          AbxEvent eventTarget = (AbxEvent) message.args[0];
          abxContext.saveUserProperty(eventTarget);
          break;
        }

        case LOGIN: {
          String userId = (String) message.args[0];
          // The callback is optional: it is read only when exactly two arguments were passed,
          // otherwise null is forwarded.
          Completion onResult = message.args.length == 2 ? (Completion) message.args[1] : null;
          abxContext.login(userId, onResult);
          break;
        }

        case LOGOUT: {
          // The logout callback is used only when exactly one argument was passed.
          Completion onResult = message.args.length == 1 ? (Completion) message.args[0] : null;
          abxContext.logout(onResult);
          break;
        }

        case LOG_EVENT: {
          Event event = (Event) message.args[0];
          abxContext.logEvent(event);
          break;
        }

        case LOG_SAME_EVENT_WITH_PAGING: {
          String eventName = (String) message.args[0];
          String group = (String) message.args[1];
          List<JSONObject> pages = (List<JSONObject>) message.args[2];
          abxContext.logSameEventWithPaging(eventName, group, pages);
          break;
        }

        case FLUSH_ALL_EVENTS: {
          Completion callback = (Completion) message.args[0];
          abxContext.flushAllEvents(callback);
          break;
        }

        // Marks the controller resumed from the executor thread and drains the queues, so work
        // parked in etcQueue and retryQueue follows the resume.
        case ON_RESUME: {
          Activity activity = (Activity) message.args[0];
          abxContext.onActivityResumed(activity);
          resumed = true;
          processQueues();
          break;
        }

        // Clearing resumed sends later submissions back into etcQueue until the next resume; when
        // resumed is already false, submit drops ON_PAUSE instead of queuing it.
        case ON_PAUSE: {
          abxContext.onPause();
          resumed = false;
          break;
        }

        case DEEPLINK: {
          Activity activity = (Activity) message.args[0];
          abxContext.deeplink(activity);
          break;
        }

        case DEEPLINK_WITH_INTENT: {
          Intent intent = (Intent) message.args[0];
          abxContext.deeplinkWithIntent(intent);
          break;
        }

        case GDPR_FORGET_ME: {
          // If handleGdprForget returns true and the forget-me flag is already synced with the
          // server, nothing is sent and the SDK is not disabled again; every other path sends an
          // erasure request.
          if(ByteUtils.handleGdprForget(dataRegistry, () -> {})) {
            AbxLog.i("Set GDPR Sync set:: " + ByteUtils.isGdprForgetServerSynced(dataRegistry), true);
            if(ByteUtils.isGdprForgetServerSynced(dataRegistry)) {
              AbxLog.i("Set GDPR is already set the 'true'", true);
              return;
            }
          }

          // This cast sits outside the try, so if actionRelay is not a RepositoryImpl, the task
          // ends in run's catch without disabling the SDK.
          RepositoryImpl repositoryImpl = (RepositoryImpl) actionRelay;
          try {
            GdprRequest gdprRequest = new GdprRequest(repositoryImpl);
            ApiConnection callback = new ApiConnection<>(gdprRequest, repositoryImpl.preferences);
            // The erasure subject is built from the stored preferences, and the request comes from
            // the AbxControllerImpl's request factory.
            SubjectRequest subjectRequest = new ErasureModelBuilder(repositoryImpl.preferences).build();
            callback.execute(
                ((AbxControllerImpl) repositoryImpl.component).getRequestFactory().createGdprRequest(subjectRequest),
                false);
          } catch (Exception e) {
            AbxLog.e("GDPR Request Error: ", e, true);
          }
          // Disabling happens whether or not the request threw, since request errors are only
          // logged.
          disableSdk("GDPR FORGET ME");
          break;
        }

        case PUT_DATA_REGISTRY: {
          ActionItem info = (ActionItem) message.args[0];
          abxContext.putDataRegistry(info);
          break;
        }

        // Both background actions run the given Runnable on the executor thread; they differ only
        // in submit, where the without-order one skips the queues once initialized while the
        // in-order one waits in etcQueue until resumed.
        case RUN_IN_BACKGROUND_IN_ORDER:
        case RUN_IN_BACKGROUND_WITHOUT_ORDER: {
          Runnable runnable = (Runnable) message.args[0];
          runnable.run();
          break;
        }

        case DELETE_USER_DATA_AND_STOP_SDK: {
          String userId = (String) message.args[0];
          Runnable deleteUserDataSuccessUi = (Runnable) message.args[1];
          Runnable deleteUserDataFailUi = (Runnable) message.args[2];

          // Paused, GDPR or stopped state fails this at once. The handleGdprForget callback can also
          // queue a forget-me.
          if(ByteUtils.isSdkPaused(dataRegistry)
              || ByteUtils.handleGdprForget(dataRegistry, () -> forgetMe())) {
            if(deleteUserDataFailUi != null) {
              deleteUserDataFailUi.run();
            }
            AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)", false);
            return;
          }

          // Past the fast-fail checks, a delete already synced with the server counts as success
          // and runs the success callback without a new request.
          ByteUtils.logSdkStoppedState(dataRegistry);
          SyncStatus status = ByteUtils.getDrState(dataRegistry);
          if(status == SyncStatus.DELETE_SYNCED) {
            AbxLog.d("Delete user data already synced!", true);
            if(deleteUserDataSuccessUi != null) {
              deleteUserDataSuccessUi.run();
            }
            return;
          }

          // A second delete while one is in flight returns without running either callback, so its
          // caller hears nothing.
          if(SdkController.this.deleteProcessing) {
              AbxLog.d("Delete API is already processing!", true);
              return;
          }

          // Set before the request starts and reset only in onStopped, which runs on completion.
          SdkController.this.deleteProcessing = true;

          // Success and failure only run the UI callbacks; onComplete then disables the SDK in
          // both cases.
          abxContext.deleteUserData(userId)
              .onSuccess(empty -> {
                if(deleteUserDataSuccessUi != null) {
                  deleteUserDataSuccessUi.run();
                }
              })
              .onFailure(throwable -> {
                if(deleteUserDataFailUi != null) {
                  deleteUserDataFailUi.run();
                }
              })
              .onComplete(() -> onStopped());

          break;
        }

        case RESTART_SDK: {
          String userId = (String) message.args[0];
          Runnable restartSuccessUi = (Runnable) message.args[1];
          Runnable restartFailUi = (Runnable) message.args[2];

          // Same fast-fail rule as delete: a paused SDK, or handleGdprForget returning true, runs
          // the failure callback at once, and the callback passed to handleGdprForget may queue a
          // forget-me.
          if(ByteUtils.isSdkPaused(dataRegistry)
              || ByteUtils.handleGdprForget(dataRegistry, () -> forgetMe())) {
            if(restartFailUi != null) {
              restartFailUi.run();
            }
            AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)", false);
            return;
          }

          ByteUtils.logSdkStoppedState(dataRegistry);
          SyncStatus status = ByteUtils.getDrState(dataRegistry);
          // A restart already synced with the server is treated as done and reports success
          // without a new request.
          if(status == SyncStatus.INIT_RESTART_SYNCED) {
            AbxLog.d("Restart already synced!", true);
            if(restartSuccessUi != null) {
              restartSuccessUi.run();
            }
            return;
          }

          // Duplicate restarts while one is in flight are dropped with no callback.
          if(SdkController.this.restartProcessing) {
            AbxLog.d("InitRestart API is already processing!", true);
            return;
          }

          SdkController.this.restartProcessing = true;

          // onRestartCompleted releases restartProcessing and re-initializes only if abxContext is
          // still the disabled API.
          abxContext.restartSdk(userId)
              .onSuccess(empty -> {
                if(restartSuccessUi != null) {
                  restartSuccessUi.run();
                }
              })
              .onFailure(throwable -> {
                if(restartFailUi != null) {
                  restartFailUi.run();
                }
              })
              .onComplete(SdkController.this::onRestartCompleted);

          break;
        }

        case FETCH_IN_APP_MESSAGE: {
          Completion completion = (Completion) message.args[0];
          abxContext.fetchInAppMessage(completion);
          break;
        }

        case GET_ALL_IN_APP_MESSAGE: {
          Completion completion = (Completion) message.args[0];
          abxContext.getInAppMessages(completion);
          break;
        }

        case OPEN_IN_APP_MESSAGE: {
          String campaignId = (String) message.args[0];
          Completion completion = (Completion) message.args[1];
          abxContext.openInAppMessage(campaignId, completion);
          break;
        }

        case FETCH_ACTION_HISTORY_FROM_SERVER: {
          String authCode = (String) message.args[0];
          ActionHistoryIdType type = (ActionHistoryIdType) message.args[1];
          List<String> actionTypes = (List<String>) message.args[2];
          Completion completion = (Completion) message.args[3];
          abxContext.fetchActionHistoryFromServer(authCode, type, actionTypes, completion);
          break;
        }
        case GET_ACTION_HISTORY: {
          // Offset and limit arrive boxed, so a null argument unboxes to a NullPointerException,
          // which run logs before dropping the message.
          int offset = (Integer) message.args[0];
          int limit = (Integer) message.args[1];
          List<String> actionTypes = (List<String>)message.args[2];
          Completion completion = (Completion) message.args[3];
          abxContext.getActionHistory(offset, limit, actionTypes, completion);
          break;
        }
        case GET_ALL_ACTION_HISTORY: {
          List<String> actionTypes = (List<String>) message.args[0];
          Completion completion = (Completion) message.args[1];
          abxContext.getAllActionHistory(actionTypes, completion);
          break;
        }

        case DELETE_ACTION_HISTORY: {
          String authCode = (String) message.args[0];
          String historyId = (String) message.args[1];
          // The timestamp is unboxed from a Long, with the same null behaviour as the paging
          // arguments.
          long timestamp = (Long) message.args[2];
          Completion completion = (Completion) message.args[3];
          abxContext.deleteActionHistory(authCode, historyId, timestamp, completion);
          break;
        }

        case DELETE_ALL_ACTION_HISTORY: {
          String authCode = (String) message.args[0];
          ActionHistoryIdType type = (ActionHistoryIdType) message.args[1];
          Completion completion = (Completion) message.args[2];
          abxContext.deleteAllActionHistory(authCode, type, completion);
          break;
        }

        case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB: {
          abxContext.clearAllActionHistoryInLocalDB();
          break;
        }

        case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB: {
          Completion completion = (Completion) message.args[0];
          abxContext.clearSyncedActionHistoryInLocalDB(completion);
          break;
        }

        case DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS: {
          abxContext.deleteAllInAppMessageDbContents();
          break;
        }

        case INSERT_PUSH_DATA: {
          String pushData = (String) message.args[0];
          abxContext.insertPushData(pushData);
          break;
        }

        case CLEAR_USER_PROPERTY: {
          abxContext.clearUserProperty();
          break;
        }

        case GET_ATTRIBUTION_DATA: {
          String logId = (String) message.args[0];
          InAppMessageShower.ActionCallback callback = (InAppMessageShower.ActionCallback) message.args[1];
          // Unlike the other branches, this one also hands the data registry to the API.
          abxContext.getAttributionData(logId, callback, dataRegistry);
          break;
        }

        default:
          throw new IllegalStateException("Unexpected value: " + message.action);
      }
      // Reached only by branches that did not return early.
      abxContext.flush();
    }

    /**
     * A null message only flushes. An AbxRetryException parks the message in retryQueue, and
     * processQueues later resubmits it as a new Task. Any other exception is logged, and that
     * message is discarded and never retried.
     */
    @Override
    public void run() {
      try {
        if (message == null) {
          abxContext.flush();
          return;
        }

        try {
          handle(message);
        } catch (AbxRetryException e) {
          AbxLog.w(
              message.action
              + "\n"
              + String.format(
                  "초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s",
                  e.toString()),
              true);
          if (message != null) {
            retryQueue.offer(message);
            AbxLog.d(message.action.toString() + " is queued", true);
          }
        }
      } catch (Exception e) {
        AbxLog.e(
            String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s", message.action.toString()),
            e,
            true);
      }
    }
  }

  /**
   * Set by submit as soon as INITIALIZE is handed to the executor, not when initialization
   * succeeds, so it only means initialization was requested.
   */
  public boolean initialized = false;
  /**
   * Set by processQueues and by ON_RESUME, cleared by ON_PAUSE; while true, submit sends every
   * action straight to the executor.
   */
  public boolean resumed = false;
  /**
   * submit replaces it with a new single-thread executor if it has been shut down.
   */
  public ExecutorService executor;
  /**
   * Holds queued actions other than INITIALIZE, ON_RESUME and ON_PAUSE until processQueues sees
   * the controller resumed.
   */
  public Queue<Task> etcQueue;
  /**
   * Holds ON_RESUME tasks that arrive before the gates open; processQueues submits from its head
   * and then clears it.
   */
  public Queue<Task> onResumeQueue;
  /**
   * Messages whose handling threw AbxRetryException, replayed at the end of each processQueues
   * pass that gets past the resumed check.
   */
  public Queue<Message> retryQueue;
  /**
   * The API implementation every Task forwards to; replaced by setAbxContext and by
   * CHANGE_ABX_CONTEXT.
   */
  public SelvedexApi abxContext;
  /**
   * Cast to AbxControllerImpl throughout, so any other ComponentProvider fails those casts.
   */
  public ComponentProvider controller;
  /**
   * Flag store read for pause, stop, GDPR and sync states; registerDataListeners attaches the
   * change listeners to it.
   */
  public PreferenceStore dataRegistry;
  public ActionRelay actionRelay;
  public EventMarker logger;
  /**
   * In-flight guards for restart and delete; each blocks duplicate requests until its completion
   * path resets it.
   */
  public boolean restartProcessing = false;
  public boolean deleteProcessing = false;

  /**
   * Goes through submit like every other action, so initialization never runs on the caller's
   * thread.
   */
  public void initialize(Context context, String apiKey, String secretKey) {
    this.submit(Action.INITIALIZE, context, apiKey, secretKey);
  }

  public void requestInstallReferrer() {
    this.submit(Action.REQUEST_INSTALL_REFERRER);
  }

  /**
   * Queued like any other action, so before the first resume it waits in etcQueue.
   */
  public void forgetMe() {
    this.submit(Action.GDPR_FORGET_ME);
  }

  /**
   * Read on the caller's thread without queuing; when controller is missing or the read throws, an
   * empty SessionInfo with a null first argument and an empty map is returned instead of an
   * exception.
   */
  public SessionInfo getCurrentUserPropertyModel() {
    try {
      if (controller == null) {
        AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
        return new SessionInfo(null, new HashMap<>());
      } else {
        return ((AbxControllerImpl) controller).userPropertyManager.getSession();
      }
    } catch (Exception e) {
      AbxLog.e(e, true);
      return new SessionInfo(null, new HashMap<>());
    }
  }

  /**
   * Needs dataRegistry already set; each listener receives the before and current items for its
   * key.
   */
  public void registerDataListeners() {
    dataRegistry.hasListeners = true;
    dataRegistry.addListener(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, (before, current) -> {
      onPauseChanged(before, current);
    });

    dataRegistry.addListener(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, (before, current) -> {
      onAllStopChanged(before, current);
    });

    // The four ID keys share one listener, whose only job is to persist the registry.
    List<PreferenceKey> idKeys = Arrays.asList(
        PreferenceKey.STRING_LAST_FIRSTOPEN_ID, PreferenceKey.STRING_LAST_DEEPLINK_ID, PreferenceKey.STRING_LAST_OPEN_ID,
        PreferenceKey.STRING_DFN_ID);
    DataListener idListener = (before, current) -> {
      onRegistryChanged(before, current);
    };
    for (PreferenceKey key : idKeys) {
      dataRegistry.addListener(key, idListener);
    }

    dataRegistry.addListener(PreferenceKey.STRING_SDK_VERSION, (before, current) -> {
      onSdkVersionChanged(before, current);
    });

    dataRegistry.addListener(PreferenceKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, (before, current) -> {
      onFetchModeChanged(before, current);
    });
  }

  /**
   * Ignored until both abxContext and controller exist, and when the new context has the same
   * class as the current one; e.g. a second disableSdk while already disabled keeps the first
   * DisabledSelvedexApi and its reason. Otherwise the AbxControllerImpl is updated too, so both
   * hold the same context.
   */
  public void setAbxContext(SelvedexApi abxContext) {
    if (this.abxContext == null || this.controller == null) {
      AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
      return;
    }

    if (this.abxContext.getClass() == abxContext.getClass()) {
      AbxLog.d(
          "Same ABXContext! : "
          + this.abxContext.getClass().getName()
          + ", Cannot change ABXContext!",
          true);
      return;
    }
    this.abxContext = abxContext;
    ((AbxControllerImpl) controller).abxContext = abxContext;
  }

  /**
   * The app-state flag is set at once on the caller's thread, before the queued ON_RESUME runs;
   * controller must already be set.
   */
  public void onResume(Activity activity) {
    ((AbxControllerImpl) controller).appState.resumed.set(true);
    this.submit(Action.ON_RESUME, activity);
  }

  public void logEvent(Event event) {
    this.submit(Action.LOG_EVENT, event);
  }

  /**
   * Gates open in order: queues exist, install referrer completed, INITIALIZE submitted. A pending
   * resume is submitted before etcQueue, so it reaches the executor ahead of queued work; draining
   * etcQueue and retryQueue also needs resumed.
   */
  public void processQueues() {
    if (CommonUtils.isNull(onResumeQueue)) {
      AbxLog.d("onResumeQueue is null", true);
      return;
    }

    if (!isInstallReferrerCompleted()) {
      AbxLog.d("installReferrer is not completed", true);
      return;
    }

    if (!initialized) {
      AbxLog.d("initialize is not completed", true);
      return;
    }

    if (!onResumeQueue.isEmpty()) {
      // Init 이후 AppOpen 까지 대기하고 이후 큐는 처리한다.
      Task task = onResumeQueue.poll();
      if (task != null) {
        submitTask(executor, task);
      }
      // resumed is set here, before the resume task itself has run, so etcQueue drains in this
      // same pass.
      resumed = true;
      onResumeQueue.clear();
    }

    if (CommonUtils.isNull(etcQueue)) {
      AbxLog.d("etcQueue is null", true);
      return;
    }

    if (!resumed) {
      AbxLog.d("onResume is not completed", true);
      return;
    }

    while (!etcQueue.isEmpty()) {
      Task task = etcQueue.poll();
      if (task != null) {
        Message message = task.message;
        Action action = message.action;

        if (action == Action.LOG_EVENT) {
          Event event = (Event) task.message.args[0];
          // submit nulled both fields when queuing, so queued events get a fresh id and time here
          // from one clock reading, meaning an event logged at start-up and drained later carries
          // the drain time; an event with either field set keeps both.
          if (event.eventId == null && event.eventTime == null) {
            long currentTime = System.currentTimeMillis();
            event.eventId = CommonUtils.randomUUIDWithCurrentTime(currentTime);
            event.eventTime = CommonUtils.getCurrentUTCInDBFormat(currentTime);
            task = new Task(action, event);
          }
        }
        submitTask(executor, task);
      }
    }

    // Retried messages go last, as new Tasks rebuilt from their stored action and arguments.
    while (!retryQueue.isEmpty()) {
      Message item = retryQueue.poll();
      if (item != null) {
        Task task = new Task(item.action, item.args);
        submitTask(executor, task);
      }
    }
  }

  /**
   * The flag is read from the one in-memory data registry, so a flag written elsewhere is seen.
   * With no controller it reports false, which holds the queues closed.
   */
  public final boolean isInstallReferrerCompleted() {
    if (CommonUtils.isNull(controller)) {
      return false;
    }
    return ((AbxControllerImpl) controller).dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_INSTALL_REFERRER_COMPLETED, false);
  }

  /**
   * Routing rules, checked in order: once initialized, five actions bypass the queues; while
   * resumed everything runs at once; otherwise INITIALIZE runs, ON_RESUME waits in onResumeQueue,
   * ON_PAUSE is dropped and the rest wait in etcQueue. Calls made before the executor and both
   * queues exist are dropped with only a log.
   */
  public final void submit(Action action, Object... args) {
    if (executor == null || etcQueue == null || onResumeQueue == null) {
      AbxLog.d("controller.submit is called before controller.startcontroller", true);
      return;
    }

    // A shut-down executor is swapped for a new single-thread one, so later submissions still run.
    if(executor.isShutdown()) {
      executor = Executors.newSingleThreadExecutor();
    }

    // e.g. RESTART_SDK after INITIALIZE but before the first resume still reaches the executor
    // immediately instead of waiting in etcQueue.
    if (initialized && action == Action.REQUEST_INSTALL_REFERRER) {
      submitTask(executor, new Task(action, args));
      return;
    }

    if (initialized && action == Action.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
      submitTask(executor, new Task(action, args));
      return;
    }

    if (initialized && action == Action.RESTART_SDK) {
      submitTask(executor, new Task(action, args));
      return;
    }

    if (initialized && action == Action.DELETE_USER_DATA_AND_STOP_SDK) {
      submitTask(executor, new Task(action, args));
      return;
    }

    if (initialized && action == Action.INSERT_PUSH_DATA) {
      submitTask(executor, new Task(action, args));
      return;
    }

    // Every action takes this path while resumed, INITIALIZE and ON_PAUSE included; an INITIALIZE
    // routed here does not set initialized.
    if (resumed) {
      submitTask(executor, new Task(action, args));
      return;
    }

    // This branch does not check initialized, so each INITIALIZE that arrives while not resumed is
    // submitted again.
    if (action == Action.INITIALIZE) {
      submitTask(executor, new Task(action, args));
      initialized = true;
    } else if (action == Action.ON_RESUME) {
      onResumeQueue.offer(new Task(action, args));
      AbxLog.d(action.toString() + " is queued", true);
    } else if (!action.equals(Action.ON_PAUSE)) {
      // Clearing id and time marks the event for restamping in processQueues; a null event is
      // queued unchanged.
      if (action == Action.LOG_EVENT) {
        Event event = (Event) args[0];
        if (event != null) {
          event.eventId = null;
          event.eventTime = null;
          args = new Object[]{event};
        }
      }
      etcQueue.offer(new Task(action, args));
      AbxLog.d(action.toString() + " is queued", true);
    }

    // Every path that does not return early ends by trying to drain the queues.
    processQueues();
  }

  /**
   * Hands the task over and then calls processQueues, so each submission also releases whatever
   * the gates now allow.
   */
  public final void submitTask(ExecutorService executor, Task task) {
    AbxLog.d(
        "submit()->" + task.message.action + " Thread: " + Thread.currentThread().getName(), true);
    executor.submit(task);
    processQueues();
  }

  /**
   * Swaps to the disabled API and then clears in-memory state: pending events, sessions, the
   * deeplink observers, the Wi-Fi ping timer, the daily first-open timer and the upload timer.
   */
  public void disableSdk(final String reason) {
    // Nothing is disabled or cleared before controller and actionRelay exist.
    if (controller == null || actionRelay == null) {
      AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
      return;
    }

    setAbxContext(new DisabledSelvedexApi(reason, controller, actionRelay));
    // init async 안의 상태 객체 지우기
    AbxControllerImpl controller;
    {
      controller = (AbxControllerImpl) this.controller;
      if (CommonUtils.notNull(controller.userPropertyManager)) {
        controller.userPropertyManager.clear();
      }

      if (CommonUtils.notNull(controller.eventBuffer)) {
        controller.eventBuffer.events.clear();
      }

      if (CommonUtils.notNull(controller.sessionManager)) {
        SessionManager manager = controller.sessionManager;
        manager.setLastCreatedSessionId(null);
        manager.setLastEndSessionId(null);
        manager.setLastSessionEndTime(0L);
        manager.flags.sessionStarted.set(false);
        manager.observers.clear();
      }

      if (CommonUtils.notNull(controller.appLifecycle)) {
        controller.appLifecycle.observers.clear();
      }

      if (CommonUtils.notNull(((RepositoryImpl) controller.actionRelay).dataStore)) {
        ((RepositoryImpl) controller.actionRelay).dataStore.cancelTimer();
      }

      if (CommonUtils.notNull(controller.eventCache)) {
        EventCache cache = controller.eventCache;
        cache.observers.clear();
        cache.cancel();
      }

      if (CommonUtils.notNull(controller.eventUploadTimer)) {
        EventUploadTimer timer = controller.eventUploadTimer;
        timer.stopTimer();
        timer.observers.clear();
      }
    }

    // 복원 대상 사용자일 경우 disable 상태를 clear 시키게 함
    if(needsUserRestore()) {
      AbxLog.d("restoreUser", true);
      PreferenceStore local = dataRegistry;
      if(local == null) {
        AbxLog.d("dataRegistry is null", true);
        return;
      }

      local.put(new ActionItem(
          PreferenceKey.LONG_GDPR_FORGETME, Long.valueOf(0L), 5, SdkController.class.getName(), true));
      local.put(new ActionItem(
          PreferenceKey.LONG_GDPR_FORGETME_SERVER_SYNC, Long.valueOf(0L), 5, SdkController.class.getName(), true));
      local.put(new ActionItem(
          PreferenceKey.BOOLEAN_IS_SDK_STOPPED, Boolean.FALSE, 5, SdkController.class.getName(), true));
      local.put(new ActionItem(
          PreferenceKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, Boolean.FALSE, 5, SdkController.class.getName(), true));

      // The last first-open ID is cleared only when no daily first-open date is stored.
      if (CommonUtils.isNullOrEmpty(
          local.getString(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null))) {
        local.put(
                new ActionItem(
                    PreferenceKey.STRING_LAST_FIRSTOPEN_ID, null, 5, SdkController.class.getName(), true));
      }

      // init 초기화, DisableSDK 초기화
      try {
        // abxContext is now the disabled API, so this swaps to InitializingState and submits
        // INITIALIZE; errors are logged rather than rethrown into the caller, which may be a
        // registry listener.
        onRestartCompleted();
      } catch (Exception e) {
        AbxLog.e(e, true);
      }
    }
  }

  public boolean needsUserRestore() {
    PreferenceStore local = dataRegistry;
    if(local == null) {
      AbxLog.d("dataRegistry is null", true);
      return false;
    }

    String dfnId = local.getString(PreferenceKey.STRING_DFN_ID, null);
    if (CommonUtils.isNullOrEmpty(dfnId) == false) {
      return false;
    }

    if(ByteUtils.handleGdprForget(dataRegistry, () -> {}) == false) {
      return false;
    }

    String apiSdkVersion = dataRegistry.getString(PreferenceKey.STRING_SDK_VERSION, null);
    if(isMigrationVersion(apiSdkVersion) == false) {
      return false;
    }

    if(ByteUtils.isSdkPaused(dataRegistry) == true) {
      return false;
    }

    if(ByteUtils.isSdkAllStopped(dataRegistry) == true) {
      return false;
    }

    return true;
  }

  /**
   * restartProcessing is released first, so the early returns also free the restart guard. Only a
   * disabled context leads to recovery: it swaps to InitializingState, which setAbxContext accepts
   * because the class differs, resubmits INITIALIZE with the stored app key and secret key, clears
   * appState.restarting and submits a resume.
   */
  public void onRestartCompleted() {
      restartProcessing = false;
      if(abxContext == null) {
        AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
        return;
      }

      if(controller == null) {
        AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
        return;
      }

      if(dataRegistry == null) {
        AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
        return;
      }

      if (abxContext instanceof DisabledSelvedexApi) {
        setAbxContext(new InitializingState(controller, actionRelay));

        Context context = null;
        try {
          // A failed lookup leaves context null, and initialization still goes ahead with it.
          context = ((AbxControllerImpl) controller).context;
        } catch (Exception e) {
          AbxLog.d(Arrays.toString(e.getStackTrace()), true);
        }

        initialize(context,
            dataRegistry.getString(PreferenceKey.STRING_APPKEY, null),
            dataRegistry.getString(PreferenceKey.STRING_SECRETKEY, null));

        ((AbxControllerImpl) controller).appState.restarting.set(false);

        // OnResume을 따로 실행해야 하며, 이때 Activity가 없으므로, Null을 넣는다.
        onResume(null);
      }
  }

  @Override
  public PreferenceStore getSdkComponent() throws NullPointerException {
    if (dataRegistry == null) {
      throw new NullPointerException();
    }
    return dataRegistry;
  }

  /**
   * A change to any of the four tracked IDs persists the registry through saveIfNeeded.
   */
  private void onRegistryChanged(ActionItem before, ActionItem current) {
    dataRegistry.saveIfNeeded();
  }

  /**
   * Only a value of exactly 1 disables; any other value, including a later 0, does not re-enable
   * anything here. A value that cannot be read as a long is logged.
   */
  private void onAllStopChanged(ActionItem before, ActionItem current) {
    try {
      if (current.asLong() == 1L) {
        disableSdk("Selvedex All Stop");
      }
    } catch (ActionItem.DataValueException e) {
      AbxLog.e(e, true);
    }
  }

  /**
   * Same trigger as all-stop: only a value of exactly 1 acts.
   */
  private void onPauseChanged(ActionItem before, ActionItem current) {
    try {
      if (current.asLong() == 1L) {
        // Pause handling runs before the disable, while actionRelay still belongs to the active
        // state.
        new PauseHandler(actionRelay).run();
        disableSdk("Selvedex Pause");
      }
    } catch (ActionItem.DataValueException e) {
      AbxLog.e(e, true);
    }
  }

  // 기존 마이그레이션 버전일 경우를 체크하기 위함.
  public final boolean isMigrationVersion(String versionName) {
    if("2.3.1.6".equals(versionName)) {
      return true;
    }
    if("2.3.1.7".equals(versionName)) {
      return true;
    }
    if("2.3.1.8".equals(versionName)) {
      return true;
    }
    return false;
  }


  private void onSdkVersionChanged(ActionItem before, ActionItem current) {
    if(before == null ) {
      return;
    }

    try {
      String previousVersion = before.asString();
      if(SdkVersion.compare(previousVersion, "2.3.0.0") >= 0) {
        return;
      }

      AbxLog.d("SDKVersion changed, oldValue : " + before.asString() + ", newValue : " + current.asString(), true);
      dataRegistry.put(new ActionItem(PreferenceKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, Integer.valueOf(0), 5, SdkController.class.getName(), true));
      dataRegistry.put(new ActionItem(PreferenceKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5, SdkController.class.getName(), true));
    } catch (Exception e) {
      AbxLog.e(e,true);
    }
  }

  /**
   * Raw ints are mapped to modes first, so two different values that map to the same mode clear
   * nothing; a real mode change queues DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS through submit.
   */
  private void onFetchModeChanged(ActionItem before, ActionItem current) {
    if(before == null ) {
      return;
    }

    try {
      DfnInAppMessageFetchMode previousMode = DfnInAppMessageFetchMode.fromInteger(before.asInt());
      DfnInAppMessageFetchMode currentMode = DfnInAppMessageFetchMode.fromInteger(current.asInt());
      if(previousMode != currentMode) {
        submit(Action.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
      }
    } catch (ActionItem.DataValueException e) {
      AbxLog.e(e,true);
    }
  }
}
