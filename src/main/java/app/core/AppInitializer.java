/*
 * Runs one-time process startup. A static flag makes repeated calls return at once, and the
 * synchronized method keeps two callers from both running it. Setup runs in a fixed order: a
 * Bluetooth adapter lookup whose runtime failures are only logged, then identifier, Wi-Fi receiver
 * and device-type setup, then a background thread for the network check and temp and thumbnail
 * cleanup, and last, module loading on the calling thread. Module loading reads component class
 * names from module XML resources and hands them to the component initializer in two groups, plain
 * first and async-marked second.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import app.net.WifiStateReceiver;

import app.core2.DeviceTypes;

import app.startup.ComponentInitializer;
import app.startup.ModuleResourceLoader;
import app.startup.ModuleResourceLoader.ModuleLookupException;

import app.error.IdGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppInitializer {

    /**
     * Set before any work is done, so if a later step throws, the app still counts as initialized
     * and a retry does nothing.
     */
    private static boolean initialized = false;

    public synchronized static void initialize(Context context) {
        if(initialized) return;

        initialized = true;

        if(DebugFlags.traceEnabled) DebugFlags.mark(DebugFlags.timer, "FX.onCreate-start");
        try {
            // The result is discarded; any RuntimeException it throws is logged so startup goes
            // on.
            BluetoothAdapter.getDefaultAdapter();
        } catch(RuntimeException re) {
            Log.e("nextapp.fx", "Failed to initialize bluetooth.", re);
        }

        IdGenerator.init(context);
        WifiStateReceiver.register(context);
        DeviceTypes.init(context);

        startBackgroundInit(context);
        loadModules(context);

        if(DebugFlags.traceEnabled) DebugFlags.mark(DebugFlags.timer, "FX.onCreate-end");
    }
    /**
     * Runs on the thread started by startBackgroundInit, so these steps can overlap with module
     * loading and the rest of startup.
     */
    private static void initializeCaches(Context context) {
        WifiStateReceiver.checkCurrentNetwork(context);
        TempFiles.clearTemp(context);
        ThumbnailCache.purgeStale(context);
    }

    private static void startBackgroundInit(Context context) {
        // Nothing joins or checks this thread; initialize never sees failures that happen inside
        // it.
        new Thread(() -> initializeCaches(context)).start();
    }

    private static synchronized void loadModules(Context context) {
        Resources res = context.getResources();

        List<String> initClassNames = new ArrayList<>();
        List<String> executorClassNames = new ArrayList<>();
        // Collects component class names declared in the module XML resources.
        List<Integer> xfcomponentResourceIds;
        try {
            // If the module resource list can't be looked up, the method returns and no components
            // are initialized at all.
            xfcomponentResourceIds = ModuleResourceLoader.getModuleResourceIds(context, "nextapp.fx.module");
        } catch(ModuleLookupException mle) {
            Log.e("nextapp.fx", "Initialization failure.", mle);
            return;
        }
        // A lookup or parse error in one resource is logged and that resource is skipped from that
        // point; names already collected from it stay in the lists.
        for(int moduleResourceId : xfcomponentResourceIds) {
            try {
                XmlResourceParser parser = res.getXml(moduleResourceId);
                int et = parser.getEventType();
                while(et != XmlPullParser.END_DOCUMENT) {
                    // Only item elements with a non-empty name attribute count. For example, item
                    // name="a.B" async="true" goes to the executor list, while a missing async or
                    // any other value sends the name to the init list.
                    if(et == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        String name = parser.getAttributeValue(null, "name");
                        if(!TextUtils.isEmpty(name)) {
                            List<String> classNames;
                            String async = parser.getAttributeValue(null, "async");
                            if("true".equals(async)) {
                                classNames = executorClassNames;
                            } else {
                                classNames = initClassNames;
                            }
                            classNames.add(name);
                        }
                    }
                    et = parser.next();
                }
            } catch(Resources.NotFoundException e) {
                Log.e("nextapp.fx", "Module resource not found.", e);
            } catch(XmlPullParserException | IOException e) {
                Log.e("nextapp.fx", "Initialization failure parsing Module XML.", e);
            }
        }

        // The non-async group is started first, then the async group. Within each group, names
        // keep resource order and document order.
        ComponentInitializer.initialize(context, initClassNames, false);
        ComponentInitializer.initialize(context, executorClassNames, true);
    }

}
