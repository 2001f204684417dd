/*
 * Makes the app's package class loader send a fixed set of ad SDK class names to a separate
 * DexClassLoader built from an APK shipped in the assets. prepare wraps the loader held in the
 * base context's package info with Routes. Routes forwards matching names to loader, which
 * extracts the APK once into the code cache and creates the Child loader lazily. beginPlayback
 * removes the wrapping and blocks prepare until resumeBrowsing clears the flag. All of these share
 * the static sdk, context and playbackActive fields under the class lock.
 */
package app.welsaro.control;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;

public final class SdkLoader {
    /**
     * Child loader created once by loader and reused for every later routed class.
     */
    private static ClassLoader sdk;
    /**
     * Application context captured by prepare. Until it is set, loader throws instead of
     * extracting the SDK.
     */
    private static Context context;
    // Replaces the app's package class loader with one that routes ad SDK components to the packaged SDK.
    public static synchronized void prepare(Context value) {if (playbackActive) throw new IllegalStateException("Playback owns the original app loader");context = value.getApplicationContext() != null ? value.getApplicationContext() : value;try {Context base = value;while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();Field infoField = base.getClass().getDeclaredField("mPackageInfo");infoField.setAccessible(true);Object packageInfo = infoField.get(base);Field loaderField = packageInfo.getClass().getDeclaredField("mClassLoader");loaderField.setAccessible(true);ClassLoader appLoader = (ClassLoader) loaderField.get(packageInfo);if (!(appLoader instanceof Routes)) loaderField.set(packageInfo, new Routes(appLoader));} catch (Exception failure) {Log.e("WelsaroAds", "SDK component routing unavailable", failure);}}
    /**
     * Set by beginPlayback and cleared only by resumeBrowsing. While it is true, prepare throws
     * instead of installing Routes again.
     */
    private static boolean playbackActive;
    // Puts the original package class loader back while playback runs.
    public static synchronized ClassLoader beginPlayback(Context value) {playbackActive = true;ClassLoader original = value.getClassLoader();try {Context base = value;while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();Field infoField = base.getClass().getDeclaredField("mPackageInfo");infoField.setAccessible(true);Object packageInfo = infoField.get(base);Field loaderField = packageInfo.getClass().getDeclaredField("mClassLoader");loaderField.setAccessible(true);ClassLoader current = (ClassLoader) loaderField.get(packageInfo);if (!(current instanceof Routes)) return current;original = current.getParent();loaderField.set(packageInfo, original);} catch (Exception failure) {Log.w("WelsaroPlayback", "Original loader restoration unavailable", failure);}return original;}
    /**
     * Only clears the flag and does not reinstall routing, so prepare must run again before ad
     * components route to the SDK.
     */
    public static synchronized void resumeBrowsing() {playbackActive = false;}
    /**
     * Two package prefixes plus one exact startup provider name are routed to the SDK loader.
     */
    public static boolean component(String name) {return name.startsWith("com.yandex.mobile.ads.") || name.startsWith("io.appmetrica.") || name.equals("androidx.startup.InitializationProvider");}
    /**
     * Copies the asset to a temporary file, marks it read-only, then renames it into place, so a
     * partial copy is never taken for sdk.apk. An existing sdk.apk is reused without checking its
     * contents. Any IOException reaches the class-loading caller as ClassNotFoundException. The
     * parent given on the first successful call is the only one ever used.
     */
    public static synchronized ClassLoader loader(ClassLoader parent) throws ClassNotFoundException {if (sdk != null) return sdk;if (context == null) throw new ClassNotFoundException("Ad context unavailable");try {File directory = new File(context.getCodeCacheDir(), "welsaro-sdk-65");if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("SDK cache directory");File output = new File(directory, "sdk.apk");if (!output.isFile()) {File temporary = new File(directory, "sdk.tmp");try (InputStream source = context.getAssets().open("welsaro-sdk.apk");OutputStream target = new FileOutputStream(temporary)) {byte[] buffer = new byte[32768];int count;while ((count = source.read(buffer)) != -1) target.write(buffer, 0, count);}if (!temporary.setReadOnly()) throw new IOException("SDK must be read-only");if (!temporary.renameTo(output)) throw new IOException("SDK cache rename");}sdk = new Child(output.getAbsolutePath(), context.getCodeCacheDir().getAbsolutePath(), parent);return sdk;} catch (IOException failure) {throw new ClassNotFoundException("Cannot load packaged ad SDK", failure);}}
    public static NativeBanner banner(Activity activity) {return DeviceAccessPolicy.adsDisabled(activity) ? new Empty(activity) : new DeferredBanner(activity);}

    /**
     * No-op banner: it starts GONE, ignores display and cycle calls, and reports that it took no
     * focus.
     */
    private static final class Empty extends FrameLayout implements NativeBanner {
        Empty(Context value) {super(value);setVisibility(GONE);}
        public View asView() {return this;}
        public void display(boolean wanted, double inset) {}
        public void newCycle() {}
        public boolean focusAd() {return false;}
        public void close() {}
    }

    /**
     * Installed in place of the package loader. Its parent is the original loader, which
     * beginPlayback reads back through getParent.
     */
    private static final class Routes extends ClassLoader {
        Routes(ClassLoader parent) {super(parent);}
        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // SDK names skip normal parent-first delegation and go to the Child loader. That
            // loader's parent is this loader's parent, so SDK classes still see app classes. The
            // resolve flag is not passed on for these names.
            if (SdkLoader.component(name)) return SdkLoader.loader(getParent()).loadClass(name);
            return super.loadClass(name, resolve);
        }
    }

    /**
     * Child-first loader over the extracted SDK APK, built with no native library path.
     */
    public static final class Child extends DexClassLoader {
        Child(String dex, String cache, ClassLoader parent) {super(dex, cache, null, parent);}
        // Platform and app classes come from the parent; everything else is looked up in the SDK first.
        @Override protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Framework, JSON/XML and this package's classes always come from the parent, so both
            // sides share one copy of any type passed across. javax.inject and the two named app
            // classes are exempt and may load from the SDK.
            if (name.startsWith("java.") || (name.startsWith("javax.") && !name.startsWith("javax.inject.")) || name.startsWith("android.") || name.startsWith("dalvik.") || name.startsWith("org.json.") || name.startsWith("org.xml.") || name.startsWith("org.w3c.") || (name.startsWith("app.welsaro.control.") && !name.startsWith("app.welsaro.control.TvBanner") && !name.startsWith("app.welsaro.control.SdkContext"))) return super.loadClass(name, resolve);
            // Order: an already loaded class, then the SDK dex, then the parent when the dex lacks
            // the class.
            Class<?> value = findLoadedClass(name);if (value == null) {try {value = findClass(name);} catch (ClassNotFoundException missing) {value = super.loadClass(name, false);}}if (resolve) resolveClass(value);return value;}
        /**
         * Resources follow the same child-first order and fall back to the parent only when the
         * SDK has none.
         */
        @Override public URL getResource(String name) {URL value = findResource(name);return value == null ? super.getResource(name) : value;}
        /**
         * An empty SDK enumeration hands over to the parent's resources; results from the two are
         * never merged.
         */
        @Override public Enumeration<URL> getResources(String name) throws IOException {Enumeration<URL> value = findResources(name);return value.hasMoreElements() ? value : super.getResources(name);}
    }
}
