/*
 * React Native host activity that creates the SDK's MHB entry point with its API key.
 */
package tw.ylhealth.org.h2uclub.expert;

import android.os.Bundle;

import com.calvazo.mhbsdk.MHB;
import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    private MHB mhb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getMhbInstance returns null until this has run.
        mhb = new MHB(this, "MHB_API_KEY_PLACEHOLDER");
    }

    public MHB getMhbInstance() {
        return mhb;
    }
}
