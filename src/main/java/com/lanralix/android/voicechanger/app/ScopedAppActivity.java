package com.lanralix.android.voicechanger.app;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Base of the app's activities: a coroutine scope on the main dispatcher that is cancelled with the
 * activity, and mIsStop, true while the activity is stopped.
 */
public abstract class ScopedAppActivity extends AppCompatActivity implements CoroutineScope {

    /**
     * MainScope runs on Dispatchers.Main with a SupervisorJob, so one failed child does not cancel
     * the others.
     */
    private final CoroutineScope mainScope = CoroutineScopeKt.MainScope();

    protected boolean mIsStop = false;

    @Override
    public CoroutineContext getCoroutineContext() {
        return mainScope.getCoroutineContext();
    }

    /**
     * The banner size of the screens' AdViews.
     */
    public AdSize getAdSize() {
        return AdSize.BANNER;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsStop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every coroutine launched in this scope once the activity is destroyed; the scope
        // cannot start new work afterwards.
        CoroutineScopeKt.cancel(mainScope, null);
    }
}
