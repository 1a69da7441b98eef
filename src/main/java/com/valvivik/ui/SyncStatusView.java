/*
 * Status badge that shows an icon and text for a SyncStatus. setState first resets visibility,
 * alpha, pending fades and the click handler, then sets up the look for one state. Timed and
 * chained steps run through SyncStatusRunnable instances. For example, SYNCED with no pending
 * records waits 2000 ms, fades over 500 ms, then hides and restores alpha. A FAILED badge sends
 * taps through ActionClickListener to the callback given to setOnRetryClickListener.
 */
package com.valvivik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivik.R;
import com.valvivik.sync.SyncStatus;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SyncStatusView extends FrameLayout {
    

    public SyncStatusView(Context context) {
        this(context, null, 0);
    }

    public SyncStatusView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public SyncStatusView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        // Created once and kept, so removeCallbacks in setState can remove exactly the instance
        // that postDelayed queued.
        this.fadeOutRunnable = new SyncStatusRunnable(this, 2);
        // Inflating into this view must come first, so that findViewById can locate the child icon
        // and text views.
        inflate(context, R.layout.view_sync_status, this);
        this.iconView = findViewById(R.id.iconSync);
        this.textView = findViewById(R.id.txtSyncStatus);
    }

    // Fades the whole view out, then hides it.
    public static void fadeOutView(SyncStatusView view) {
        // The kind 0 end action runs only if this fade finishes; cancelling it in setState skips
        // the hide.
        view.animate().alpha(0.0f).setDuration(500L).withEndAction(new SyncStatusRunnable(view, 0)).start();
    }

    // Hides the view after the fade-out and restores its alpha for the next show.
    public static void resetAfterFade(SyncStatusView view) {
        view.setVisibility(View.GONE);
        // Alpha goes back to 1 so the next time the view is shown it is fully opaque.
        view.setAlpha(1.0f);
    }

    // Second half of the upload pulse: brings the icon back to full alpha.
    public static void fadeInIcon(SyncStatusView view) {
        // The pulse runs once per setState call: 1.0 to 0.5 over 500 ms, then back to 1.0 over 500
        // ms.
        view.iconView.animate().alpha(1.0f).setDuration(500L).start();
    }

    public static void handleRetryClick(SyncStatusView view, View clicked) {
        Function0<Unit> onRetryClick = view.onRetryClick;
        // The callback is null until a listener is set, or after null is passed in; the tap is
        // then ignored.
        if (onRetryClick != null) {
            onRetryClick.invoke();
        }
    }

    public final void setOnRetryClickListener(Function0<Unit> listener) {
        this.onRetryClick = listener;
    }

    /**
     * Every call shows the view, cancels a pending or running fade-out and drops the click handler, so only
     * FAILED leaves the view tappable.
     */
    public final void setState(SyncStatus status) {
        setVisibility(View.VISIBLE);
        removeCallbacks(this.fadeOutRunnable);
        // A cancelled fade skips its end action, so the view is not hidden after this call
        animate().cancel();
        setAlpha(1.0f);
        setOnClickListener(null);
        switch (status.getState()) {
            
            case SYNCED:
                this.iconView.setImageResource(R.drawable.ic_cloud_done);
                this.iconView.setColorFilter(0xFF4CAF50);
                this.textView.setText("Synced");
                // With 3 pending records the view stays visible; only a count of 0 schedules the
                // fade-out.
                if (status.getPendingRecordCount() == 0) {
                    postDelayed(this.fadeOutRunnable, 2000L);
                }
                this.iconView.clearAnimation();
                break;
            case UPLOADING:
                this.iconView.setImageResource(R.drawable.ic_cloud_upload);
                this.iconView.setColorFilter(getContext().getColor(R.color.accent_blue));
                // For example, 5 pending gives "5 uploading...", and 0 gives "Streaming...".
                String uploadText = status.getPendingRecordCount() > 0 ? status.getPendingRecordCount() + " uploading..." : "Streaming...";
                this.textView.setText(uploadText);
                // The kind 1 end action starts the second half of the pulse, which brings the icon
                // back to full alpha.
                this.iconView.animate().alpha(0.5f).setDuration(500L).withEndAction(new SyncStatusRunnable(this, 1)).start();
                break;
            case PAUSED:
                this.iconView.setImageResource(R.drawable.ic_cloud_queue);
                this.iconView.setColorFilter(0xFFFFC107);
                String pauseReason = status.getPauseReason();
                // A null reason falls back to "Paused".
                textView.setText(pauseReason == null ? "Paused" : pauseReason);
                this.iconView.clearAnimation();
                break;
            case FAILED:
                this.iconView.setImageResource(R.drawable.ic_cloud_off);
                this.iconView.setColorFilter(getContext().getColor(R.color.accent_red));
                // A count of 3 gives "3 sessions failed"; a count of 0 or 1 gives the tap-to-retry
                // text, and the view is tappable in both cases.
                String text = status.getPendingSessionCount() > 1 ? status.getPendingSessionCount() + " sessions failed" : "Sync failed - tap to retry";
                this.textView.setText(text);
                this.iconView.clearAnimation();
                setOnClickListener(new ActionClickListener(this, 2));
                break;
            default:
                break;
        }
    }

    private final ImageView iconView;
    private final TextView textView;
    /**
     * Set only through setOnRetryClickListener; it may stay null.
     */
    private Function0<Unit> onRetryClick;
    private final Runnable fadeOutRunnable;
}
