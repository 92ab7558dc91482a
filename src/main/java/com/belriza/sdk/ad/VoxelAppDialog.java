package com.belriza.sdk.ad;

import com.belriza.sdk.VoxelAppConfig;

/**
 * Common contract for the dialogs that run an app session.
 */
public interface VoxelAppDialog {
    public static enum FinishReason {
        TIMER_FINISHED,
        INSTALL_REQUESTED,
        SECOND_CHANCE,
        USER_CLOSED,
        FAILED
    }

    public interface StateListener {
        /**
         * Called with the reason the session ended and the number of frames it received.
         */
        public boolean onSessionFinished(FinishReason reason, int frameCount);
        public void onSessionStarted();
    }

    public void setStateListener(StateListener listener);
    public void setAppConfig(VoxelAppConfig config);
    public void setAppConfig(int campaignId);
    public void show();
}
