/*
 * Registers interaction handler factories listed in module XML resources: install gets the
 * resource ids for the IH_KEY key, walks each document, and passes every non-empty name attribute
 * of an item tag to register. register loads that class by name, builds it with its no-argument
 * constructor and registers it with InteractiveTaskThread under the name the factory reports.
 * Failures are logged and skip only the affected lookup, resource or class.
 */
package nextapp.fx.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import app.startup.ModuleResourceLoader;

import interaction.InteractionHandlerFactory;
import interaction.InteractiveTaskThread;

import java.io.IOException;
import java.util.List;

import nextapp.cat.annotation.EntryPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@EntryPoint
public class InteractionHandlerFactoryInstaller {
    private static final String IH_KEY = "nextapp.fx.interactionhandlers";

    @EntryPoint
    public static void initContext(Context context) {
        install(context);
    }

    private static void install(Context context) {
        Resources res = context.getResources();

        List<Integer> resourceIds;
        try {
            // If the module lookup fails, nothing at all is registered.
            resourceIds = ModuleResourceLoader.getModuleResourceIds(context, IH_KEY);
        } catch(ModuleResourceLoader.ModuleLookupException e) {
            Log.e("nextapp.fx", "Initialization failure.", e);
            return;
        }
        for (int resourceId : resourceIds) {

            try {
                XmlResourceParser parser = res.getXml(resourceId);

                int eventType = parser.getEventType();
                // Any start tag named item counts, at any depth; an item with a missing or empty
                // name is skipped.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        if("item".equals(parser.getName())) {
                            String name = parser.getAttributeValue(null, "name");
                            if (!TextUtils.isEmpty(name)) {
                                register(name);
                            }
                        }
                    }
                    eventType = parser.next();
                }

            } catch(Resources.NotFoundException e) {
                Log.e("nextapp.fx", "Module resource not found.", e);
            } catch(XmlPullParserException | IOException e) {
                Log.e("nextapp.fx", "Initialization failure parsing Module XML.", e);
            }
        }
    }


    private static void register(String className) {
        try {
            // The class must implement InteractionHandlerFactory and have an accessible
            // no-argument constructor; a failed cast throws ClassCastException, which the
            // RuntimeException catch logs.
            Class<?> factoryClass = Class.forName(className);
            InteractionHandlerFactory factory = (InteractionHandlerFactory) factoryClass.newInstance();
            InteractiveTaskThread.registerFactory(factory.getName(), factory);
        } catch (ClassNotFoundException e) {
            Log.e("nextapp.fx", "InteractionHandlerFactory not found: " + className);
        } catch (InstantiationException | IllegalAccessException | RuntimeException e) {
            Log.e("nextapp.fx", "Unable to install InteractionHandlerFactory: " + className, e);
        }
    }
}
