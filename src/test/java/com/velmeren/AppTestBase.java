package com.velmeren;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.Configuration.Module;
import com.velmeren.Devices.Printer;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PrinterSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Modules.Settings.SettingsFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Helpers.CryptographyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import webservice.WebService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a person would: the web-service stand-in on 127.0.0.1 with the seed's data, the app's endpoint
 * setting pointed at it, RootActivity launched; helpers log in through the login dialog and wait for the app.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    public static final String OWNER_EMAIL = "owner@example.com";
    public static final String OWNER_PIN = "1111";

    protected WebService webService;
    protected ActivityController<RootActivity> controller;

    @Before
    public void startApp() throws Exception {
        webService = WebService.start(0, seedFile());
        Settings.putString("WEBSERVICE_ENDPOINT_URL", "http://127.0.0.1:" + webService.getPort());
        controller = Robolectric.buildActivity(RootActivity.class).setup();
        idle();
    }

    /** The web service's data; a test may hand a changed copy of the seed. */
    protected Path seedFile() throws Exception {
        return Paths.get("stubs/webservice/seed.json");
    }

    /** The seed's data, to change before {@link #write}. */
    protected static JsonObject seed() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/webservice/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The seed with the company's card merchant ("provider:data"), kept encrypted as the web service has it. */
    protected static Path seedWithMerchant(String merchantId) throws Exception {
        JsonObject seed = seed();
        seed.getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("encryptedCreditCardMerchantId",
                CryptographyManager.aes256EncryptToBase64(merchantId, "YOUR_MERCHANT_ID_DECRYPTION_KEY"));
        return write(seed);
    }

    protected static Path write(JsonObject seed) throws Exception {
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @After
    public void stopApp() {
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } catch (RuntimeException ignored) {
            // a test may have finished the activity already
        } finally {
            // the module pages are kept in statics: drop them as a logout does, so the next test makes its own
            com.velmeren.Configuration.Module.resetAll();
            com.velmeren.Configuration.Module.reloadEnabledModules();
            webService.stop();
        }
    }

    protected RootActivity activity() {
        return controller.get();
    }

    /** The page shown in the module container (the sync page or a module's page). */
    protected Fragment shownFragment() {
        return activity().getFragmentManager().findFragmentById(R.id.module_container);
    }

    protected ModuleDetailFragment moduleFragment() {
        Fragment fragment = shownFragment();
        return fragment instanceof ModuleDetailFragment ? (ModuleDetailFragment) fragment : null;
    }

    protected void logIn(String email, String pin) {
        type(R.id.login_email_edit_text, email);
        type(R.id.login_pincode_edit_text, pin);
        click(R.id.login_button);
    }

    /** Logs in as the seed's owner and waits for the sync to end with the default module's page shown. */
    protected void logInAndSync() {
        logIn(OWNER_EMAIL, OWNER_PIN);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return moduleFragment() != null && moduleFragment().isAdded();
            }
        }, 60);
    }

    /** Idles the main looper (background web tasks get short sleeps) until the condition holds; fails after the seconds. */
    protected void waitUntil(Callable<Boolean> condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Condition not met within " + seconds + " s");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the app's clock pass the short sync's interval (15 minutes) and waits for that sync to end with the condition met. */
    protected void runShortSync(Callable<Boolean> condition) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(16));
        waitUntil(() -> SyncManager.getInstance().getState() == SyncManager.State.STOPPED && condition.call(), 60);
    }

    /** A request to the stand-in under a session of its own, as the back office makes it; the answer's data. */
    protected JsonElement standIn(String method, String path, String body) throws Exception {
        String login = send("POST", "login", "{\"userName\": \"" + OWNER_EMAIL + "\", \"pin\": \"" + OWNER_PIN + "\"}", null)
                .getAsJsonObject().get("sessionKey").getAsString();
        return send(method, path, body, login);
    }

    private JsonElement send(String method, String path, String body, String sessionKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + webService.getPort() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (sessionKey != null) {
            connection.setRequestProperty("SessionKey", sessionKey);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) {
                bytes.write(b);
            }
        }
        return JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject().get("data");
    }

    /** The stand-in's entity in the collection whose field has the value, else null. */
    protected JsonObject standInEntity(String collection, String field, String value) throws Exception {
        for (JsonElement entity : standIn("GET", collection, null).getAsJsonArray()) {
            JsonElement found = entity.getAsJsonObject().get(field);
            if (found != null && !found.isJsonNull() && value.equals(found.getAsString())) {
                return entity.getAsJsonObject();
            }
        }
        return null;
    }

    protected boolean standInHas(String collection, String field, String value) throws Exception {
        return standInEntity(collection, field, value) != null;
    }

    protected void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The view with the id in the showing dialog, else in the activity. */
    protected <T extends View> T view(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            T view = dialog.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        T view = activity().findViewById(id);
        if (view == null) {
            throw new AssertionError("No view " + activity().getResources().getResourceEntryName(id));
        }
        return view;
    }

    protected void click(int id) {
        View view = view(id);
        if (!view.performClick()) {
            throw new AssertionError("Nothing handles a click on " + activity().getResources().getResourceEntryName(id));
        }
        idle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
    }

    protected void clickText(View view, String text) {
        View found = shownText(view, text);
        if (found == null || !found.performClick()) {
            throw new AssertionError("No button " + text);
        }
        idle();
    }

    /** Opens the form item's list and taps the option (position 0 is the list's placeholder). */
    protected void choose(OptionFormItem item, Object value) {
        item.open();
        int position = item.getOptionModels().indexOf(value) + 1;
        item.getSpinner().getOnItemSelectedListener().onItemSelected(item.getSpinner(), null, position, position);
        idle();
    }

    /** Types the text into the form's text item and ends its editing. */
    protected static void type(View form, int id, String text) {
        TextInputFormItem item = form.findViewById(id);
        item.getEditText().setText(text);
        item.endEditing();
    }

    /** The shown text view under the view whose text is the text, else null. */
    protected static View shownText(View view, String text) {
        if (view instanceof TextView && drawn(view) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Shown and not faded out: the view and each view above it are visible and opaque in part. */
    protected static boolean drawn(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getAlpha() == 0f) {
                return false;
            }
        }
        return view.isShown();
    }

    /** The shown view of the id under the view (a page kept behind another has its own), else null. */
    protected static View shown(View view, int id) {
        if (view.getId() == id && drawn(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected Fragment openModule(Module.Type type, final Class<? extends Fragment> pageClass) {
        final Module module = Module.getModuleByType(type);
        ListView menu = activity().findViewById(R.id.module_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == module) {
                menu.performItemClick(null, i, i);
            }
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = module.getModulePageFragment();
                return pageClass.isInstance(page) && page.isAdded() && page.getView() != null;
            }
        }, 10);
        return module.getModulePageFragment();
    }

    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown fragment of the class, in the manager or a fragment's own. */
    protected static <T extends Fragment> T find(FragmentManager manager, Class<T> fragmentClass) {
        for (Fragment fragment : manager.getFragments()) {
            T found = fragmentClass.isInstance(fragment) ? fragmentClass.cast(fragment) : find(fragment.getChildFragmentManager(), fragmentClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected <T extends Fragment> T find(Class<T> fragmentClass) {
        return find(activity().getFragmentManager(), fragmentClass);
    }

    /** Opens the Settings module from the menu, then its page with the title. */
    protected SettingsSubPageFragment openSettingsPage(int titleId) {
        SettingsFragment settings = (SettingsFragment) openModule(Module.Type.SETTINGS, SettingsFragment.class);
        return openSettingsPage(settings, activity().getString(titleId));
    }

    protected SettingsSubPageFragment openSettingsPage(SettingsFragment settings, String title) {
        ListView pages = settings.getView().findViewById(R.id.settings_pages_list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            titles.add(pages.getAdapter().getItem(i).toString());
        }
        int position = titles.indexOf(title);
        assertTrue(title + " in " + titles, position >= 0);
        pages.performItemClick(null, position, position);
        idle();
        List<SettingsSubPageFragment> shown = new ArrayList<>();
        collect(settings, shown);
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static void collect(Fragment parent, List<SettingsSubPageFragment> out) {
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (child instanceof SettingsSubPageFragment && child.isAdded()) {
                out.add((SettingsSubPageFragment) child);
            }
            collect(child, out);
        }
    }

    /** Presses the settings page's Save. */
    protected void save(SettingsSubPageFragment page) {
        page.getNavigationItem().getRightButton().performClick();
        idle();
    }

    /** Types the PAX terminal that listens on this machine's port on Settings › PIN pad and saves it. */
    protected void setUpPaxTerminal(int port) {
        SettingsSubPageFragment pinPad = openSettingsPage(R.string.pinpad_settings);
        setItem(pinPad, R.id.ip_address_item, "127.0.0.1");
        setItem(pinPad, R.id.port_number_item, (double) port);
        save(pinPad);
    }

    /** A network printer's socket on the printers' port, at an address of the loopback network that the local search reaches. */
    protected static ServerSocket networkPrinterSocket() throws IOException {
        String address = "127.0.0." + (2 + new Random().nextInt(253));
        return new ServerSocket(Printer.DEFAULT_NETWORK_PORT, 50, InetAddress.getByName(address));
    }

    /** Waits until Settings › Printers lists the printer at the address, opens its page and makes it the default printer. */
    protected PrinterSettingsFragment makeDefaultPrinter(String address) {
        SettingsSubPageFragment printers = openSettingsPage(R.string.printers);
        ListView list = (ListView) printers.getView();
        waitUntil(() -> printerRow(list, address) >= 0, 20);
        list.performItemClick(null, printerRow(list, address), printerRow(list, address));
        idle();
        PrinterSettingsFragment page = (PrinterSettingsFragment) printers.getNavigationFragment().getTopFragment();
        setItem(page, R.id.set_as_default_form_item, true);
        save(page);
        return page;
    }

    private static int printerRow(ListView list, String address) {
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            row = address.equals(((TextView) item.findViewById(android.R.id.text2)).getText().toString()) ? i : row;
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    protected static void setItem(Fragment page, int id, Object value) {
        ((FormItem<Object>) page.getView().findViewById(id)).setValue(value);
    }

    /**
     * An ESC/POS printer on the socket: takes one job (links that send nothing, as the printer search's, don't count),
     * answers "ready" to each status request (ESC v, DLE EOT n); what it was sent, once the app closes the link.
     */
    protected static AtomicReference<String> escPosPrinter(final ServerSocket printerSocket) {
        final AtomicReference<String> printed = new AtomicReference<>();
        new Thread(() -> {
            while (printed.get() == null) {
                try (Socket socket = printerSocket.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int b, last = -1, beforeLast = -1; (b = in.read()) != -1; beforeLast = last, last = b) {
                        bytes.write(b);
                        if (last == 0x1B && b == 0x76 || beforeLast == 0x10 && last == 0x04) {
                            socket.getOutputStream().write(last == 0x04 ? 0x16 : 0);
                        }
                    }
                    if (bytes.size() > 0) {
                        printed.set(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
                    }
                } catch (Exception ignored) {
                    return;   // the socket is closed; the caller's assertion reports it
                }
            }
        }).start();
        return printed;
    }
}
