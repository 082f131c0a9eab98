package ai.zalnevio.socialagent;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import unnamed.AgentCore;
import unnamed.AgentSession;
import unnamed.AppSync;
import unnamed.BarStyle;
import unnamed.BaseActivity;
import unnamed.Checks;
import unnamed.ComposableBlock;
import unnamed.ComposeHostView;
import unnamed.ComposeLayout;
import unnamed.CoroutineBuilders;
import unnamed.DeepLinkTarget;
import unnamed.EdgeToEdge;
import unnamed.EdgeToEdgeApi28;
import unnamed.EdgeToEdgeApi29;
import unnamed.EdgeToEdgeApi30;
import unnamed.EdgeToEdgeApi35;
import unnamed.EdgeToEdgeBase;
import unnamed.EmptyData;
import unnamed.EntryIterator;
import unnamed.EntryList;
import unnamed.FrameBudgetMonitor;
import unnamed.GlassBudget;
import unnamed.IntCounter;
import unnamed.KClasses;
import unnamed.KeyValue;
import unnamed.LifecycleOwners;
import unnamed.Lists;
import unnamed.MainScreen;
import unnamed.MainViewModel;
import unnamed.Maps;
import unnamed.MiniAppLinks;
import unnamed.MutableValue;
import unnamed.Notifier;
import unnamed.PayloadJob;
import unnamed.PushPayloads;
import unnamed.RegexMatch;
import unnamed.ResourcesPredicate;
import unnamed.ResultCallback;
import unnamed.ResultContract;
import unnamed.ResultLauncher;
import unnamed.RuntimeState;
import unnamed.SavedStateOwners;
import unnamed.SessionViewModel;
import unnamed.Sets;
import unnamed.States;
import unnamed.Strings;
import unnamed.SyncJob;
import unnamed.ValueRef;
import unnamed.ViewModelDelegate;
import unnamed.ViewModelScopes;
import unnamed.ViewModelSource;
import unnamed.ViewModelStoreOwners;
import unnamed.WindowSetup29;

public final class MainActivity extends BaseActivity {
    public static final int STABILITY = 0;

    public final ViewModelDelegate viewModel = new ViewModelDelegate(
            KClasses.of(MainViewModel.class),
            new ViewModelSource(this, 1),
            new ViewModelSource(this, 0),
            new ViewModelSource(this, 2)
    );

    public final ResultLauncher permissionLauncher = registerForResult(
            new ResultCallback(this, 24),
            new ResultContract(5, false));

    public void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /** 아직 열지 못한 미니앱 링크. */
    public final MutableValue pendingMiniApp = States.mutable(null);

    /** 아직 처리하지 못한 공개 초대 링크 (https). */
    public final MutableValue pendingPublicInvite = States.mutable(null);

    /** 아직 처리하지 못한 앱 내 딥링크 대상. */
    public final MutableValue pendingDeepLink = States.mutable(null);

    /** 알림 탭으로 전달되는 페이로드 extra 키. */
    private static final String EXTRA_PAYLOAD = "ai.zalnevio.socialagent.NOTIFICATION_PAYLOAD";

    /** 녹음 열기 intent 로 받은 녹음 id. */
    public final MutableValue pendingListening = States.mutable(null);

    public Notifier notifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 이전 실행에서 프레임 예산 초과가 기록된 버전이면 바로 초과 상태로 표시
        MutableValue overBudget = GlassBudget.overBudget;
        SharedPreferences glassPrefs = getSharedPreferences("eazo-glass", MODE_PRIVATE);
        if (glassPrefs.getLong("glass-over-budget-version", -1) == 1797016634) {
            overBudget.setValue(Boolean.TRUE);
        }
        // API 31+ 에서는 프레임 시간을 측정해 예산 초과 여부를 기록
        if (Build.VERSION.SDK_INT >= 31 && !((Boolean) GlassBudget.overBudget.getValue())) {
            long frameBudgetNs = (long) (1_000_000_000f / getDisplay().getRefreshRate());
            long[] ring = new long[90];
            IntCounter index = new IntCounter(0);
            FrameBudgetMonitor onFrameMetrics = new FrameBudgetMonitor(
                    ring,
                    index,
                    frameBudgetNs,
                    glassPrefs
            );
            getWindow().addOnFrameMetricsAvailableListener(onFrameMetrics, new Handler(Looper.getMainLooper()));
        }
        notifier = new Notifier(this);
        if (savedInstanceState == null) {
            Intent initialIntent = getIntent();
            initialIntent.getClass();
            String listeningId = null;
            if (Checks.equal(initialIntent.getAction(), "ai.zalnevio.portal.OPEN_RECORDING")) {
                Uri uri = initialIntent.getData();
                String rid = null;
                if (uri != null) {
                    String schemeSpecificPart = null;
                    if (Checks.equal(uri.getScheme(), "eazo-recording")) {
                        schemeSpecificPart = uri.getSchemeSpecificPart();
                    }
                    if (schemeSpecificPart != null && RegexMatch.matches("[a-zA-Z0-9_-]{1,128}", schemeSpecificPart)) {
                        rid = schemeSpecificPart;
                    }
                }
                listeningId = rid;
            }
            pendingListening.setValue(listeningId);
            if (pendingListening.getValue() == null) {
                Intent initialIntent1 = getIntent();
                initialIntent1.getClass();
                handleDeepLink(initialIntent1);
            }
            Intent initialIntent1 = getIntent();
            initialIntent1.getClass();
            handlePushPayload(initialIntent1);
        } else {
            String string = savedInstanceState.getString("pending-mini-app");
            pendingMiniApp.setValue(string);
            String string1 = savedInstanceState.getString("pending-public-invite");
            pendingPublicInvite.setValue(string1);
            String savedDeepLinkName = savedInstanceState.getString("pending-deep-link");
            DeepLinkTarget savedDeepLink = null;
            if (savedDeepLinkName != null) {
                EntryList iter = DeepLinkTarget.entries;
                EntryIterator entryIterator = new EntryIterator(iter, 0);
                while (entryIterator.hasNext()) {
                    Object next = entryIterator.next();
                    if (Checks.equal(((DeepLinkTarget) next).name(), savedDeepLinkName)) {
                        savedDeepLink = (DeepLinkTarget) next;
                        break;
                    }
                }
            }
            pendingDeepLink.setValue(savedDeepLink);
            pendingListening.setValue(savedInstanceState.getString("pending-listening"));
        }

        // Edge-to-edge 설정: API 수준에 맞는 구현을 한 번 골라 재사용
        Function1 lightScrimCheck = new ResourcesPredicate(14);
        BarStyle lightScrim = new BarStyle(0, 0, lightScrimCheck);
        EdgeToEdgeBase strategy = EdgeToEdge.impl;
        ResourcesPredicate darkScrimCheck = new ResourcesPredicate(14);
        BarStyle darkScrim = new BarStyle(0, 0, darkScrimCheck);
        View rootView = getWindow().getDecorView();
        rootView.getClass();
        boolean darkScrimFlag = (Boolean) darkScrimCheck.invoke(rootView.getResources());
        boolean lightScrimFlag = (Boolean) lightScrimCheck.invoke(rootView.getResources());
        if (strategy == null) {
            strategy = Build.VERSION.SDK_INT >= 35
                    ? new EdgeToEdgeApi35()
                    : (Build.VERSION.SDK_INT >= 30
                            ? new EdgeToEdgeApi30()
                            : (Build.VERSION.SDK_INT >= 29
                                    ? new EdgeToEdgeApi29()
                                    : (Build.VERSION.SDK_INT >= 28
                                            ? new EdgeToEdgeApi28()
                                            : new EdgeToEdgeBase())));
            EdgeToEdge.impl = strategy;
        }
        Window win1 = getWindow();
        win1.getClass();
        strategy.setUp(darkScrim, lightScrim, win1, rootView, darkScrimFlag, lightScrimFlag);
        Window win2 = getWindow();
        win2.getClass();
        strategy.adjustWindow(win2);
        if (Build.VERSION.SDK_INT >= 29) {
            WindowSetup29.apply(getWindow());
        }

        Application app = getApplication();
        app.getClass();
        AgentApplication ag = (AgentApplication) app;
        // 현재 세션의 코어(없으면 null)를 화면에 전달
        ValueRef settingsSourceNullable = new ValueRef(0);
        {
            AgentSession holder = (AgentSession) ag.agentState.getValue();
            AgentCore coreNullable = null;
            if (holder != null) {
                RuntimeState runtimeState = holder.runtimeState;
                if (runtimeState != null) {
                    coreNullable = runtimeState.core;
                }
            }
            settingsSourceNullable.value = coreNullable;
        }
        MainScreen mainScreen = new MainScreen(ag, settingsSourceNullable, this, 0);
        ComposableBlock screen = new ComposableBlock(mainScreen, true, -1934705833);

        ViewGroup.LayoutParams defaultParams = ComposeLayout.layoutParams;
        View deco2 = getWindow().getDecorView();
        View content = deco2.findViewById(android.R.id.content);
        ViewGroup contentParent = (ViewGroup) content;
        if (contentParent.getChildAt(0) instanceof ComposeHostView existingView) {
            // 이미 붙어 있는 Compose 뷰는 내용만 교체
            existingView.setParentCompositionContext(null);
            existingView.setContent(screen);
        } else {
            ComposeHostView composeView = new ComposeHostView(this);
            composeView.setParentCompositionContext(null);
            composeView.setContent(screen);

            View decorView = getWindow().getDecorView();
            if (LifecycleOwners.find(decorView) == null) {
                decorView.setTag(2131362042, this);
            }
            if (ViewModelStoreOwners.find(decorView) == null) {
                decorView.setTag(2131362046, this);
            }
            if (SavedStateOwners.find(decorView) == null) {
                decorView.setTag(2131362045, this);
            }
            setContentView(composeView, defaultParams);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        setIntent(intent);
        Intent listeningIntent;
        boolean z = false;
        if (Checks.equal(intent.getAction(), "ai.zalnevio.portal.OPEN_RECORDING")) {
            listeningIntent = intent;
        } else {
            listeningIntent = null;
        }
        String listeningId = null;
        if (listeningIntent != null) {
            String schemeSpecificPart = null;
            Uri uri = intent.getData();
            if (uri != null) {
                if (Checks.equal(uri.getScheme(), "eazo-recording")) {
                    schemeSpecificPart = uri.getSchemeSpecificPart();
                }
                if (schemeSpecificPart != null && RegexMatch.matches("[a-zA-Z0-9_-]{1,128}", schemeSpecificPart)) {
                    z = true;
                }
                if (!z) {
                    schemeSpecificPart = null;
                }
            }
            listeningId = schemeSpecificPart;
        } else {
            listeningId = null;
        }
        pendingListening.setValue(listeningId);
        if (pendingListening.getValue() == null) {
            handleDeepLink(intent);
        }
        handlePushPayload(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application app = getApplication();
        app.getClass();
        AgentSession holder = (AgentSession) ((AgentApplication) app).agentState.getValue();
        if (holder != null) {
            RuntimeState runtimeState = holder.runtimeState;
            if (runtimeState != null) {
                AgentCore core = runtimeState.core;
                if (core != null) {
                    core.onForeground();
                }
            }
        }
        Application colleaguesconsultationApp = getApplication();
        colleaguesconsultationApp.getClass();
        AgentSession broadcastCurrentHandle =
                (AgentSession) ((AgentApplication) colleaguesconsultationApp).agentState.getValue();
        if (broadcastCurrentHandle != null) {
            broadcastCurrentHandle.tokenSync.updateToken(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.getClass();
        outState.putString("pending-mini-app", (String) pendingMiniApp.getValue());
        outState.putString("pending-public-invite", (String) pendingPublicInvite.getValue());
        outState.putString("pending-listening", (String) pendingListening.getValue());
        DeepLinkTarget deepLink = (DeepLinkTarget) pendingDeepLink.getValue();
        outState.putString("pending-deep-link", deepLink != null ? deepLink.name() : null);
        super.onSaveInstanceState(outState);
    }

    /**
     * 미니앱 링크, 공개 초대 링크, 앱 내 딥링크를 해석해 각각의 대기 상태에 저장한다.
     */
    public void handleDeepLink(Intent intent) {
        Object miniAppStt = null;
        String dataStr = intent.getDataString();
        String potentialExtUrl = dataStr != null && MiniAppLinks.parse(dataStr) != null ? dataStr : null;
        pendingMiniApp.setValue(potentialExtUrl);

        String publicInviteUrl = null;
        if (pendingMiniApp.getValue() == null) {
            String publicUrlForInstall = intent.getDataString();
            Uri url = intent.getData();

            if (url != null) {
                // eazo://invite?url=<https 초대 링크> 형식만 풀어서 사용
                if (Checks.equal(url.getScheme(), "eazo") && Checks.equal(url.getEncodedAuthority(), "invite")) {
                    boolean valid = false;
                    String extPath = url.getEncodedPath();
                    if (extPath == null || extPath.length() == 0) valid = true;

                    boolean valid1 = false;
                    if (valid && url.getEncodedFragment() == null) valid1 = true;

                    boolean valid2 = false;
                    if (valid1 && Checks.equal(url.getQueryParameterNames(), Sets.setOf("url"))) valid2 = true;

                    if (valid2) {
                        List<String> publicUrl = url.getQueryParameters("url");
                        publicUrl.getClass();

                        publicUrlForInstall = (String) Lists.firstOrNull(publicUrl);
                        if (publicUrlForInstall != null) {
                            Uri uri2 = Uri.parse(publicUrlForInstall);
                            String path = uri2.getEncodedPath();
                            if (path != null && Checks.equal(uri2.getScheme(), "https")) {
                                if (!(Strings.startsWith(path, "/i/", false)
                                        || Strings.startsWith(path, "/f/", false)
                                        || Strings.startsWith(path, "/open-invite/", false))
                                ) {
                                    publicUrlForInstall = null;
                                }
                            } else publicUrlForInstall = null;
                        }
                    } else publicUrlForInstall = null;
                }
            } else {
                publicUrlForInstall = null;
            }

            publicInviteUrl = publicUrlForInstall;
        }

        pendingPublicInvite.setValue(publicInviteUrl);
        switch (dataStr != null ? dataStr : "") {
            case "eazo-social-agent://home": miniAppStt = DeepLinkTarget.HOME; break;
            case "eazo-social-agent://settings": miniAppStt = DeepLinkTarget.SETTINGS; break;
            case "eazo://home": miniAppStt = DeepLinkTarget.HOME; break;
            case "eazo://settings": miniAppStt = DeepLinkTarget.SETTINGS; break;
            default: break;
        }

        pendingDeepLink.setValue(miniAppStt);
    }

    /**
     * 알림 페이로드(직접 전달된 extra 또는 FCM data extra)를 세션 뷰모델로 넘긴다.
     */
    public void handlePushPayload(Intent intent) {
        String externalData = intent.getStringExtra(EXTRA_PAYLOAD);
        intent.removeExtra(EXTRA_PAYLOAD);

        if (externalData == null && intent.hasExtra("google.message_id")) {
            BaseBundle bnSts = intent.getExtras();

            Map dataArgs = null;
            Set<String> allExtraKeys;
            if (bnSts != null && (allExtraKeys = bnSts.keySet()) != null) {
                List entries = new ArrayList();
                for (String key : allExtraKeys) {
                    String extraStringValue = intent.getStringExtra(key);

                    KeyValue entry = extraStringValue != null ? new KeyValue(key, extraStringValue) : null;

                    if (entry != null) entries.add(entry);
                }

                dataArgs = Maps.toMap(entries);
            }
            String easoData = PushPayloads.buildPayload(null, null, dataArgs != null ? dataArgs : EmptyData.INSTANCE);
            externalData = easoData;
        }

        intent.removeExtra("google.message_id");
        if (externalData != null) {
            Application application = getApplication();
            application.getClass();

            AgentSession handle = (AgentSession) ((AgentApplication) application).agentState.getValue();
            RuntimeState rtbd;
            AgentCore core;
            if (handle != null && (rtbd = handle.runtimeState) != null && (core = rtbd.core) != null) {
                SessionViewModel sessionViewModel = ((MainViewModel) viewModel.getValue()).sessionFor(core);
                CoroutineBuilders.launch(ViewModelScopes.scopeOf(sessionViewModel), null, null,
                        new PayloadJob(sessionViewModel, externalData, null, 29), 3);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Application app = getApplication();
        app.getClass();
        AgentApplication ag = (AgentApplication) app;
        ag.updateForeground(true);
        AppSync sync = (AppSync) ag.sessionState.getValue();
        if (sync.enabled) {
            CoroutineBuilders.launch(sync.scope, null, null, new SyncJob(sync, null, 11), 3);
        }
    }

    @Override
    public void onStop() {
        Application app = getApplication();
        app.getClass();
        ((AgentApplication) app).updateForeground(false);
        super.onStop();
    }

}
