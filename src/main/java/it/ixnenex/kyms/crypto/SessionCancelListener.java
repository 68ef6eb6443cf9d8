package it.ixnenex.kyms.crypto;

import it.ixnenex.kyms.util.CancelSignal;

/**
 * Listener that cancels a crypto session.
 *
 */
public class SessionCancelListener implements CancelSignal.CancelListener {

    CryptoSession mSession;

    public SessionCancelListener(CryptoSession session) {
        mSession = session;
    }

    /**
     * Forwards the signal to CryptoSession.cancel, which stops a running crypt call.
     */
    @Override
    public void onCancel() {
        mSession.cancel();
    }
}
