/*
 * Hosts the Compose UI and turns incoming intents into pending state that the screen consumes: a
 * recording id, a mini-app link, a public invite URL, an in-app deep-link target, and notification
 * payloads forwarded to a session view model. The pending values are Compose MutableState. They
 * are saved to and restored from the instance bundle under string keys, and recomputed on every
 * new intent. onStart and onStop feed the application's foreground counter, and onResume notifies
 * the current core. On API 31+ frame timings are sampled, and a frame-budget overrun is recorded
 * per GlassBudget.VERSION.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import unnamed.AgentCore;
import unnamed.AgentSession;
import unnamed.AppSync;
import unnamed.CoroutineBuilders;
import unnamed.DeepLinkTarget;
import unnamed.FrameBudgetMonitor;
import unnamed.GlassBudget;
import unnamed.MainScreen;
import unnamed.MainViewModel;
import unnamed.MiniAppLinks;
import unnamed.Notifier;
import unnamed.PayloadJob;
import unnamed.PushPayloads;
import unnamed.RuntimeState;
import unnamed.SessionViewModel;
import unnamed.SyncJob;
import unnamed.WindowSetup29;

public final class MainActivity extends ComponentActivity {
    public static final int STABILITY = 0;

    /**
     * The MainViewModel is created lazily from this activity's ViewModel store and default
     * factory, so it survives configuration changes.
     */
    public final ViewModelLazy viewModel = new ViewModelLazy(
            JvmClassMappingKt.getKotlinClass(MainViewModel.class),
            () -> getViewModelStore(),
            () -> getDefaultViewModelProviderFactory(),
            () -> getDefaultViewModelCreationExtras()
    );

    /** Asks for POST_NOTIFICATIONS; a refusal opens the app's notification settings. */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> { if (!granted) openNotificationSettings(); });

    /**
     * Opens the system notification settings page for this package.
     */
    public void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /** 아직 열지 못한 미니앱 링크. */
    public final MutableState pendingMiniApp = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());

    /** 아직 처리하지 못한 공개 초대 링크 (https). */
    public final MutableState pendingPublicInvite = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());

    /** 아직 처리하지 못한 앱 내 딥링크 대상. */
    public final MutableState pendingDeepLink = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());

    /** 알림 탭으로 전달되는 페이로드 extra 키. */
    public static final String EXTRA_PAYLOAD = "ai.zalnevio.socialagent.NOTIFICATION_PAYLOAD";

    /** 녹음 열기 intent 로 받은 녹음 id. */
    public final MutableState pendingListening = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());

    public Notifier notifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 이전 실행에서 프레임 예산 초과가 기록된 버전이면 바로 초과 상태로 표시
        MutableState overBudget = GlassBudget.overBudget;
        SharedPreferences glassPrefs = getSharedPreferences("eazo-glass", MODE_PRIVATE);
        // The -1 default means nothing was recorded. Only a stored version equal to the current
        // VERSION counts, so a new VERSION is measured again.
        if (glassPrefs.getLong("glass-over-budget-version", -1) == GlassBudget.VERSION) {
            overBudget.setValue(Boolean.TRUE);
        }
        // API 31+ 에서는 프레임 시간을 측정해 예산 초과 여부를 기록
        if (Build.VERSION.SDK_INT >= 31 && !((Boolean) GlassBudget.overBudget.getValue())) {
            // Per-frame budget in nanoseconds from the refresh rate: 60 Hz gives about 16.67
            // million ns, and 120 Hz about 8.33 million ns.
            long frameBudgetNs = (long) (1_000_000_000f / getDisplay().getRefreshRate());
            // The monitor gets a 90-entry array and an IntRef index that outlive this method,
            // along with the budget and the prefs to write to.
            long[] ring = new long[90];
            Ref.IntRef index = new Ref.IntRef();
            FrameBudgetMonitor onFrameMetrics = new FrameBudgetMonitor(
                    ring,
                    index,
                    frameBudgetNs,
                    glassPrefs
            );
            // Frame metrics callbacks are delivered on a handler for the main looper.
            getWindow().addOnFrameMetricsAvailableListener(onFrameMetrics, new Handler(Looper.getMainLooper()));
        }
        notifier = new Notifier(this);
        // A fresh launch reads state from the launching intent. A recreation restores the bundle
        // instead, so the original intent is not processed again.
        if (savedInstanceState == null) {
            Intent initialIntent = getIntent();
            String listeningId = null;
            // A recording id is taken only from an OPEN_RECORDING intent whose URI scheme is
            // eazo-recording and whose scheme-specific part is 1 to 128 letters, digits,
            // underscores or hyphens. For example, "abc_1" is kept, while "a/b" or a 129-character
            // part leaves the id null.
            if (Intrinsics.areEqual(initialIntent.getAction(), "ai.zalnevio.portal.OPEN_RECORDING")) {
                Uri uri = initialIntent.getData();
                String rid = null;
                if (uri != null) {
                    String schemeSpecificPart = null;
                    if (Intrinsics.areEqual(uri.getScheme(), "eazo-recording")) {
                        schemeSpecificPart = uri.getSchemeSpecificPart();
                    }
                    if (schemeSpecificPart != null && new Regex("[a-zA-Z0-9_-]{1,128}").matches(schemeSpecificPart)) {
                        rid = schemeSpecificPart;
                    }
                }
                listeningId = rid;
            }
            pendingListening.setValue(listeningId);
            // A recording id takes precedence over deep links, but payload extras are handled
            // either way.
            if (pendingListening.getValue() == null) {
                handleDeepLink(initialIntent);
            }
            handlePushPayload(initialIntent);
        } else {
            pendingMiniApp.setValue(savedInstanceState.getString("pending-mini-app"));
            pendingPublicInvite.setValue(savedInstanceState.getString("pending-public-invite"));
            String savedDeepLinkName = savedInstanceState.getString("pending-deep-link");
            DeepLinkTarget savedDeepLink = null;
            if (savedDeepLinkName != null) {
                // The saved enum name is matched by a linear search, so an unknown name gives null
                // instead of the exception valueOf would throw.
                List iter = DeepLinkTarget.getEntries();
                Iterator entryIterator = iter.iterator();
                while (entryIterator.hasNext()) {
                    Object next = entryIterator.next();
                    if (Intrinsics.areEqual(((DeepLinkTarget) next).name(), savedDeepLinkName)) {
                        savedDeepLink = (DeepLinkTarget) next;
                        break;
                    }
                }
            }
            pendingDeepLink.setValue(savedDeepLink);
            pendingListening.setValue(savedInstanceState.getString("pending-listening"));
        }

        // Edge-to-edge 설정: 투명한 시스템 바
        EdgeToEdge.enable(this, SystemBarStyle.auto(0, 0), SystemBarStyle.auto(0, 0));
        // Extra window setup runs only on API 29 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            WindowSetup29.apply(getWindow());
        }

        Application app = getApplication();
        AgentApplication ag = (AgentApplication) app;
        // 현재 세션의 코어(없으면 null)를 화면에 전달
        Ref.ObjectRef settingsSourceNullable = new Ref.ObjectRef();
        {
            AgentSession holder = (AgentSession) ag.agentState.getValue();
            AgentCore coreNullable = null;
            if (holder != null) {
                RuntimeState runtimeState = holder.runtimeState;
                if (runtimeState != null) {
                    coreNullable = runtimeState.core;
                }
            }
            settingsSourceNullable.element = coreNullable;
        }
        MainScreen mainScreen = new MainScreen(ag, settingsSourceNullable, this);
        ComposableLambda screen = ComposableLambdaKt.composableLambdaInstance(-1934705833, true, mainScreen);

        ViewGroup.LayoutParams defaultParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup contentParent = getWindow().getDecorView().findViewById(android.R.id.content);
        // Recreating the content reuses a ComposeView already in the content frame instead of
        // stacking a second one.
        if (contentParent.getChildAt(0) instanceof ComposeView existingView) {
            // 이미 붙어 있는 Compose 뷰는 내용만 교체
            existingView.setParentCompositionContext(null);
            existingView.setContent((Function2) screen);
        } else {
            ComposeView composeView = new ComposeView(this);
            composeView.setParentCompositionContext(null);
            composeView.setContent((Function2) screen);

            View decorView = getWindow().getDecorView();
            // Each tag is set only when the matching ViewTree lookup finds no owner, so an owner
            // that is already attached is kept.
            if (ViewTreeLifecycleOwner.get(decorView) == null) {
                decorView.setTag(2131362042, this);
            }
            if (ViewTreeViewModelStoreOwner.get(decorView) == null) {
                decorView.setTag(2131362046, this);
            }
            if (ViewTreeSavedStateRegistryOwner.get(decorView) == null) {
                decorView.setTag(2131362045, this);
            }
            // The view is added with wrap-content layout params.
            setContentView(composeView, defaultParams);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent);
        Intent listeningIntent;
        // Same validation as onCreate. valid stays false, and the scheme-specific part is
        // discarded, unless both the scheme and the regex match.
        boolean valid = false;
        if (Intrinsics.areEqual(intent.getAction(), "ai.zalnevio.portal.OPEN_RECORDING")) {
            listeningIntent = intent;
        } else {
            listeningIntent = null;
        }
        String listeningId = null;
        if (listeningIntent != null) {
            String schemeSpecificPart = null;
            Uri uri = intent.getData();
            if (uri != null) {
                if (Intrinsics.areEqual(uri.getScheme(), "eazo-recording")) {
                    schemeSpecificPart = uri.getSchemeSpecificPart();
                }
                if (schemeSpecificPart != null && new Regex("[a-zA-Z0-9_-]{1,128}").matches(schemeSpecificPart)) {
                    valid = true;
                }
                if (!valid) {
                    schemeSpecificPart = null;
                }
            }
            listeningId = schemeSpecificPart;
        } else {
            listeningId = null;
        }
        // Each new intent replaces the pending recording id. When the intent is not a valid
        // recording link, the id is cleared and deep-link parsing runs.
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
        AgentSession holder = (AgentSession) ((AgentApplication) app).agentState.getValue();
        if (holder != null) {
            RuntimeState runtimeState = holder.runtimeState;
            if (runtimeState != null) {
                AgentCore core = runtimeState.core;
                if (core != null) {
                    // Each missing link (no session, no state or no core) skips the foreground
                    // call.
                    core.onForeground();
                }
            }
        }
        holder = (AgentSession) ((AgentApplication) app).agentState.getValue();
        if (holder != null) {
            // agentState is read again, and updateToken is passed null rather than a token value
            // on every resume.
            holder.tokenSync.updateToken(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate. The deep link is stored by enum name,
        // and null becomes a null string.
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
        DeepLinkTarget deepLinkTarget = null;
        String dataStr = intent.getDataString();
        // The raw data string is kept as the mini-app link only when MiniAppLinks.parse accepts
        // it.
        String potentialExtUrl = dataStr != null && MiniAppLinks.parse(dataStr) != null ? dataStr : null;
        pendingMiniApp.setValue(potentialExtUrl);

        String publicInviteUrl = null;
        // An invite is parsed only when the data is not a mini-app link; otherwise
        // pendingPublicInvite is set to null.
        if (pendingMiniApp.getValue() == null) {
            String publicUrlForInstall = intent.getDataString();
            Uri url = intent.getData();

            if (url != null) {
                // eazo://invite?url=<https 초대 링크> 형식만 풀어서 사용
                if (Intrinsics.areEqual(url.getScheme(), "eazo") && Intrinsics.areEqual(url.getEncodedAuthority(), "invite")) {
                    // Requires an empty path, no fragment, and a query whose only parameter name
                    // is url. An extra parameter, a path segment or a fragment rejects the link.
                    boolean valid = false;
                    String extPath = url.getEncodedPath();
                    if (extPath == null || extPath.length() == 0) valid = true;

                    boolean valid1 = false;
                    if (valid && url.getEncodedFragment() == null) valid1 = true;

                    boolean valid2 = false;
                    if (valid1 && Intrinsics.areEqual(url.getQueryParameterNames(), SetsKt.setOf("url"))) valid2 = true;

                    if (valid2) {
                        List<String> publicUrl = url.getQueryParameters("url");

                        // The first url value must use https and have a path starting with /i/,
                        // /f/ or /open-invite/. For example, a path of /x/abc or an http scheme
                        // yields null.
                        publicUrlForInstall = (String) CollectionsKt.firstOrNull(publicUrl);
                        if (publicUrlForInstall != null) {
                            Uri uri2 = Uri.parse(publicUrlForInstall);
                            String path = uri2.getEncodedPath();
                            if (path != null && Intrinsics.areEqual(uri2.getScheme(), "https")) {
                                if (!(StringsKt.startsWith(path, "/i/", false)
                                        || StringsKt.startsWith(path, "/f/", false)
                                        || StringsKt.startsWith(path, "/open-invite/", false))
                                ) {
                                    publicUrlForInstall = null;
                                }
                            } else publicUrlForInstall = null;
                        }
                    } else publicUrlForInstall = null;
                } else publicUrlForInstall = null;
            } else {
                publicUrlForInstall = null;
            }

            publicInviteUrl = publicUrlForInstall;
        }

        pendingPublicInvite.setValue(publicInviteUrl);
        // Exact string match only. Null data becomes "", which selects no target, so every call
        // resets all three pending values.
        switch (dataStr != null ? dataStr : "") {
            case "eazo-social-agent://home": deepLinkTarget = DeepLinkTarget.HOME; break;
            case "eazo-social-agent://settings": deepLinkTarget = DeepLinkTarget.SETTINGS; break;
            case "eazo://home": deepLinkTarget = DeepLinkTarget.HOME; break;
            case "eazo://settings": deepLinkTarget = DeepLinkTarget.SETTINGS; break;
            default: break;
        }

        pendingDeepLink.setValue(deepLinkTarget);
    }

    /**
     * 알림 페이로드(직접 전달된 extra 또는 FCM data extra)를 세션 뷰모델로 넘긴다.
     */
    public void handlePushPayload(Intent intent) {
        String externalData = intent.getStringExtra(EXTRA_PAYLOAD);
        // Removing the extra after reading means a second pass over the same Intent finds nothing
        // to resend.
        intent.removeExtra(EXTRA_PAYLOAD);

        // Fallback for an intent that carries an FCM message id but no direct payload. Every
        // string extra becomes a data entry, and the payload is built with no title or body.
        if (externalData == null && intent.hasExtra("google.message_id")) {
            BaseBundle extras = intent.getExtras();

            Map dataArgs = null;
            Set<String> allExtraKeys;
            if (extras != null && (allExtraKeys = extras.keySet()) != null) {
                List entries = new ArrayList();
                for (String key : allExtraKeys) {
                    // getStringExtra yields null for values that are not strings, so those keys
                    // are left out of the map.
                    String extraStringValue = intent.getStringExtra(key);

                    Pair entry = extraStringValue != null ? new Pair(key, extraStringValue) : null;

                    if (entry != null) entries.add(entry);
                }

                dataArgs = MapsKt.toMap(entries);
            }
            externalData = PushPayloads.buildPayload(null, null, dataArgs != null ? dataArgs : MapsKt.emptyMap());
        }

        // Cleared unconditionally, so the fallback cannot fire twice for the same Intent.
        intent.removeExtra("google.message_id");
        if (externalData != null) {
            Application application = getApplication();

            AgentSession handle = (AgentSession) ((AgentApplication) application).agentState.getValue();
            RuntimeState runtimeState;
            AgentCore core;
            // Without a session, runtime state and core, the payload is dropped.
            if (handle != null && (runtimeState = handle.runtimeState) != null && (core = runtimeState.core) != null) {
                // The payload job runs in the scope of the view model tied to this core.
                SessionViewModel sessionViewModel = ((MainViewModel) viewModel.getValue()).sessionFor(core);
                CoroutineBuilders.launch(ViewModelKt.getViewModelScope(sessionViewModel), null, null,
                        new PayloadJob(sessionViewModel, externalData), 3);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Application app = getApplication();
        AgentApplication ag = (AgentApplication) app;
        // Increments the foreground counter. The first getValue also creates the sync object, and
        // the sync job is launched on every start while sync is enabled.
        ag.updateForeground(true);
        AppSync sync = (AppSync) ag.sessionState.getValue();
        if (sync.enabled) {
            CoroutineBuilders.launch(sync.scope, null, null, new SyncJob(sync), 3);
        }
    }

    @Override
    public void onStop() {
        Application app = getApplication();
        ((AgentApplication) app).updateForeground(false);
        super.onStop();
    }

}
