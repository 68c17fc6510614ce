package tw.ylhealth.org.h2uclub.expert;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zalsalio.common.mhb.MhbModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

// Does the JavaScript host's part: a ReactApplicationContext whose event emitter prints and keeps each
// event, and promises whose results are printed and kept too.
public class JsHost extends ReactApplicationContext {
    public final List<String> events = new ArrayList<>();
    public final List<String> results = new ArrayList<>();

    public JsHost() {
        super(RuntimeEnvironment.getApplication());
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> keep(events, name + " " + data));
    }

    // The native module that MainApplication's React Native host registers.
    public MhbModule module() throws Exception {
        ReactNativeHost host = ((ReactApplication) getApplicationContext()).getReactNativeHost();
        Method packages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        packages.setAccessible(true);
        ReactPackage reactPackage = ((List<ReactPackage>) packages.invoke(host)).get(0);
        return (MhbModule) reactPackage.createNativeModules(this).get(0);
    }

    public Promise promise() {
        return new PromiseImpl(args -> keep(results, "resolved " + args[0]), null) {
            // PromiseImpl's own reject fills a native map, which needs React Native's native libraries.
            @Override
            public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                keep(results, "rejected " + code + " " + message);
            }
        };
    }

    private static void keep(List<String> list, String entry) {
        System.out.println("JS host: " + entry);
        list.add(entry);
    }

    // Runs the main looper, where the SDK's HTTP answers arrive, until the condition holds.
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
