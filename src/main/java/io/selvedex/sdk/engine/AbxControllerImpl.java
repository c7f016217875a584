package io.selvedex.sdk.engine;

import android.content.Context;

import io.selvedex.sdk.b.AppLifecycle;
import io.selvedex.sdk.b.EventCache;
import io.selvedex.sdk.b.SdkEnvironment;
import io.selvedex.sdk.common.SharedPreferenceStorage;
import io.selvedex.sdk.config.FlagHolder;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.controller.PushContext;
import io.selvedex.sdk.controller.SdkComponentProvider;
import io.selvedex.sdk.controller.SelvedexApi;
import io.selvedex.sdk.data.DatabaseHelper;
import io.selvedex.sdk.data.UserPropertyManager;
import io.selvedex.sdk.device.DynamicDeviceInfo;
import io.selvedex.sdk.device.StaticDeviceInfo;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.repository.RepositoryImpl;

/**
 * Builds and holds the SDK's components. PushContext creates it and calls initialize once; every
 * other reader casts an engine.ComponentProvider to this class. Nothing is started here: timers and
 * observers are started by the states that use them.
 */
public class AbxControllerImpl implements ComponentProvider {
    /** Name of the SharedPreferences file that holds the SDK's data registry. */
    private static final String PREFERENCES_NAME = "abx_data_registry";

    public Context context;
    public SdkComponentProvider sdkController;
    public EventMarker logger;
    public SharedPreferenceStorage prefStorage;

    /**
     * The one data registry. Callers read it as dataRegistry, storage or getKeyValueStore(); all
     * are this same instance, so a value written under one name is read under another.
     */
    public PreferenceStore dataRegistry;
    public PreferenceStore storage;

    public FlagHolder appState;
    public S3ConfigHandler config;
    public ApiRequest requestFactory;
    public SamplingFilter samplingFilter;
    /**
     * Typed engine.SessionManager despite its name; getUserPropertyManager returns it.
     */
    public SessionManager userPropertyManager;
    public StaticDeviceInfo staticDeviceInfo;
    public DynamicDeviceInfo dynamicDeviceInfo;
    public EventUploadTimer eventUploadTimer;
    public UnsentEventFlusher unsentEventFlusher;
    public EventDispatcher eventSink;
    public EventBuffer eventBuffer;
    /**
     * Built as a RepositoryImpl.
     */
    public ActionRelay actionRelay;
    public DeeplinkValidator deeplinkValidator;
    public AppLifecycle appLifecycle;
    public EventCache eventCache;
    /**
     * Holds the UserPropertyManager under the name migration.
     */
    public UserPropertyManager migration;
    /**
     * Not the same type as userPropertyManager: this one is session.SessionManager, while that one
     * is engine.SessionManager.
     */
    public io.selvedex.sdk.session.SessionManager sessionManager;
    /** Set by SdkController.setAbxContext. */
    public SelvedexApi abxContext;

    /**
     * Every field stays null until initialize runs, so reading a component before then gives null.
     */
    public AbxControllerImpl() {
    }

    /**
     * Builds every component in the order their constructors need them. The PushContext argument is
     * not read: PushContext builds its NotificationSettings itself.
     */
    public void initialize(Context context, PushContext pushContext, SdkComponentProvider core)
            throws ComponentProvider.ComponentLookupException {
        // Checked before any field is set, so a failed call leaves the object untouched.
        if (context == null) {
            throw new ComponentProvider.ComponentLookupException();
        }
        this.context = context;
        this.sdkController = core;
        logger = new LogWriter();
        // The file name is fixed, so every instance reads and writes the same data. MODE_PRIVATE
        // keeps the file to this app.
        prefStorage = new SharedPreferenceStorage(
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
        // Nearly everything below takes the registry, so it is built right after the storage.
        dataRegistry = new PreferenceStore(prefStorage, logger);
        storage = dataRegistry;
        appState = new FlagHolder();
        // Built before config, which takes it.
        requestFactory = new ApiRequest(dataRegistry);
        config = new S3ConfigHandler(dataRegistry, context, requestFactory);
        samplingFilter = new SamplingFilter(dataRegistry);
        // Takes the raw prefStorage as well as the registry, so it reaches the same file both
        // ways.
        userPropertyManager = new SessionManager(prefStorage, logger, dataRegistry);
        staticDeviceInfo = new StaticDeviceInfo(context, dataRegistry);
        // Given core rather than this, since adid_changed is logged through the SdkController.
        dynamicDeviceInfo = new DynamicDeviceInfo(context, dataRegistry, core);
        eventUploadTimer = new EventUploadTimer();
        // Receives this while initialize is still running, so fields assigned after this line,
        // such as eventBuffer and actionRelay, are still null at that moment.
        eventSink = new EventDispatcher(this);
        // Needs the timer and the dispatcher, so it comes after both.
        unsentEventFlusher = new UnsentEventFlusher(eventUploadTimer, eventSink, dataRegistry);
        eventBuffer = new EventBuffer(eventUploadTimer, unsentEventFlusher);
        // RepositoryImpl reads context, dataRegistry, dynamicDeviceInfo, appState and config.
        actionRelay = new RepositoryImpl(this);
        // Built before AppLifecycle and the session manager, which both take it.
        deeplinkValidator = new DeeplinkValidator(dataRegistry);
        appLifecycle = new AppLifecycle(dataRegistry, deeplinkValidator);
        // Needs actionRelay, so it comes after the RepositoryImpl.
        eventCache = new EventCache(dataRegistry, actionRelay, appState, config);
        // A new DatabaseHelper is built on each initialize.
        migration = new UserPropertyManager(dataRegistry, userPropertyManager,
                new DatabaseHelper(context), unsentEventFlusher, config);
        // Built last, since it takes actionRelay, deeplinkValidator and migration from above.
        sessionManager = new io.selvedex.sdk.session.SessionManager(dataRegistry,
                new SdkEnvironment(dataRegistry, context, this), actionRelay, deeplinkValidator, migration,
                appState, config);
    }

    public DynamicDeviceInfo getDynamicDeviceInfo() {
        return dynamicDeviceInfo;
    }

    public StaticDeviceInfo getStaticDeviceInfo() {
        return staticDeviceInfo;
    }

    public FlagHolder getFlagHolder() {
        return appState;
    }

    public S3ConfigHandler getS3ConfigHandler() {
        return config;
    }

    /** The shared request factory; each of its with/create calls returns a new request. */
    public ApiRequest getRequestFactory() {
        return requestFactory;
    }

    @Override
    public EventBuffer getEventBuffer() {
        return eventBuffer;
    }

    @Override
    public AppLifecycle getAppLifecycle() {
        return appLifecycle;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public EventCache getEventCache() {
        return eventCache;
    }

    @Override
    public io.selvedex.sdk.session.SessionManager getSessionManager() {
        return sessionManager;
    }

    @Override
    public SessionManager getUserPropertyManager() {
        return userPropertyManager;
    }

    @Override
    public PreferenceStore getKeyValueStore() {
        return dataRegistry;
    }

    @Override
    public SamplingFilter getSamplingFilter() {
        return samplingFilter;
    }
}
