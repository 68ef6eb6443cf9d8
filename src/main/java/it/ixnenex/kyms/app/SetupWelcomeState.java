/*
 * First setup screen, which passes on the pin it receives. Proceed forwards the pin to
 * SetupPasswordState. Skip goes straight to SetupHintState with only the pin, so no password key
 * is set in that bundle.
 */
package it.ixnenex.kyms.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.ixnenex.kyms.R;

public class SetupWelcomeState extends SlideState {

    static String dataPinKey = "dataPin";
    private String pin;

    @Override
    protected String getStateName() {
        return "SetupWelcomeState";
    }

    @Override
    public void onBuild(Bundle state, Bundle savedInstanceState) {
        pin = state.getString(dataPinKey);

        inflate2(R.layout.state_setup_welcome);

        ((Button) findView(R.id.proceed)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Uses SetupPasswordState's key name, which that state reads in onBuild.
                Bundle state = new Bundle(1);
                state.putString(SetupPasswordState.dataPinKey, pin);
                pushAndKeep(SetupPasswordState.class, state);
            }
        });

        ((Button) findView(R.id.skip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle state = new Bundle(2);
                state.putString(SetupHintState.pinKey, pin);
                pushAndKeep(SetupHintState.class, state);
            }
        });
    }
}
