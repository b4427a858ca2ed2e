/*
 * Drives the launcher's search panel under Robolectric. phone() fills the content resolver with
 * three contacts and one file, installs two apps, and adds a search entry and a hint.
 * launcherWithSdk() then sets both search flags, starts the SDK opted in and builds the launcher
 * activity. Tests type into the panel's edit text and pump the main looper through AppHost.waitFor
 * until the card list matches. They then read a card's beans, or click its first row through
 * SearchItemClickHandler and check the intent that was started. Card types are compared as raw
 * integers, and the 8192 dividers are dropped by cards().
 */
package com.telmera.generalsearch.search;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.R;
import com.telmera.WikoLauncherExtension;
import com.telmera.generalsearch.search.bean.ZeroBean;
import com.telmera.generalsearch.search.factory.AbstractCardItem;
import com.telmera.generalsearch.search.view.GeneralSearchContainer;
import com.telmera.start.AppHost;
import com.telmera.start.DeviceData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.branch.search.BranchConfiguration;
import io.branch.search.BranchSearch;
import io.branch.search.BranchSearchInternal;
import io.branch.search.LocalSearchTest;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's search panel: opened, guided, typed into, clicked and configured. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSearchTest {

    /** A phone with apps, contacts, files and search results that match "No". */
    static Context phone() throws Exception {
        // On the first call for an application, prepare() resets the process singletons, lifecycle
        // and providers. Later calls on the same application only restart the servers, so the rows
        // below add to whatever is already there.
        Context context = AppHost.prepare();
        DeviceData.install();
        AppHost.installApp("com.example.notes", "Notes");
        AppHost.installApp("com.example.clock", "Clock");
        // Each row is contact_id, display name, number and times_contacted. For "No", Nora Smith
        // both starts with the key and has the highest count (5). Anna Nolan holds it only inside
        // her surname, and Paul Green does not match.
        for (String[] contact : new String[][]{{"1", "Anna Nolan", "0601", "0"}, {"2", "Nora Smith", "0602", "5"},
                {"3", "Paul Green", "0603", "2"}}) {
            ContentValues row = new ContentValues();
            row.put("contact_id", contact[0]);
            row.put("display_name", contact[1]);
            row.put("data1", contact[2]);
            row.put("times_contacted", Integer.parseInt(contact[3]));
            context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        }
        // The single file row has _id 7, which eachResultOpensWhatItShows expects at the end of
        // the files URI it opens.
        ContentValues file = new ContentValues();
        file.put("_id", 7);
        file.put("_display_name", "notes.txt");
        file.put("mime_type", "text/plain");
        file.put("date_modified", 1);
        context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), file);
        // One entry for the Notes package with one link. That link's url is the address that
        // clicking card 64 must open.
        StandIns.search.addEntry(new JSONObject().put("package_name", "com.example.notes").put("app_name", "Notes")
                .put("links", new JSONArray().put(new JSONObject().put("entity_id", "notes-new").put("name", "New note")
                        .put("description", "Write it down").put("url", "https://notes.example/new"))));
        StandIns.search.addHint("notes for today");
        // Permissions are granted last, on the application. thePermissionAnswerLoadsTheCards
        // denies contacts again after this.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        return context;
    }

    /** The launcher with the search SDK started and the first-use guide done. */
    static WikoLauncherExtension launcherWithSdk() throws Exception {
        Context context = phone();
        SearchSettings.setFirstGuide(context, true);
        SearchSettings.setAllowBranchPolicy(context, true);
        // The SDK is started before the activity is built, so the panel does not wait for the
        // launcher's own delayed start.
        AppHost.startSearchSdk(BranchConfiguration.BranchTrackingStatus.OPTED_IN);
        return Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
    }

    /**
     * The manager's list is read anew on each call, so waitFor predicates built on it see every
     * change. Dividers are skipped so that expected lists name only content cards.
     */
    static List<Integer> cards(WikoLauncherExtension launcher) {
        List<Integer> types = new ArrayList<>();
        for (AbstractCardItem card : launcher.getGeneralSearchContainer().getGlobalSearchManager().getCardItemList()) {
            if (card.getType() != 8192) types.add(card.getType()); // 8192: the divider before each card
        }
        return types;
    }

    /** The hints and frequent contacts, with the predicted apps between them once predictions are ready. */
    static boolean isZeroState(List<Integer> cards) {
        // Equality is exact, so any extra card makes this false. isZeroStateWithApps strips its
        // trailing apps card before calling here.
        return cards.equals(Arrays.asList(1024, 256)) || cards.equals(Arrays.asList(1024, 128, 256));
    }

    static AbstractCardItem card(WikoLauncherExtension launcher, int type) {
        for (AbstractCardItem card : launcher.getGeneralSearchContainer().getGlobalSearchManager().getCardItemList()) {
            if (card.getType() == type) return card;
        }
        // The message lists the types present, so a missing card shows what was there instead.
        throw new AssertionError("no card " + type + " in " + cards(launcher));
    }

    /**
     * setText alone starts the search. waitFor's result is ignored: on timeout the current list is
     * returned, and the caller's assertEquals reports the mismatch.
     */
    static List<Integer> type(WikoLauncherExtension launcher, String query, Integer... expected) throws Exception {
        launcher.getGeneralSearchContainer().getExtendedEditText().setText(query);
        AppHost.waitFor(() -> cards(launcher).equals(Arrays.asList(expected)), 10000);
        return cards(launcher);
    }

    /** Clicks the card's first row as its view would, and returns what was started. */
    static Intent click(WikoLauncherExtension launcher, int type) {
        // Tagging a new view with the first adapter item's bean lets the click go through the
        // handler without inflating the card's layout.
        View row = new View(launcher);
        row.setTag(card(launcher, type).getSearchAdapterItems().get(0).getBaseBean());
        // Cleared first so that getNextStartedActivity returns this click's intent and not one
        // left by an earlier click in the same test.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SearchItemClickHandler.INSTANCE.onClick(row);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing opened for card " + type, started);
        return started;
    }

    @Test
    public void thePanelOpensOnceTheSdkStartsAndItsGuideTurnsResultsOn() throws Exception {
        // Only phone() is used here, so the SDK is not running yet and the flags keep their
        // defaults.
        phone();
        WikoLauncherExtension launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
        GeneralSearchContainer panel = launcher.getGeneralSearchContainer();
        launcher.openGeneralSearch();
        // Opening before the SDK exists leaves the panel unattached to any parent.
        assertEquals(null, panel.getParent());
        // The launcher starts the search SDK ten seconds after its creation.
        assertTrue(AppHost.waitFor(() -> BranchSearch.getInstance() != null, 20000));
        launcher.openGeneralSearch();
        assertNotNull(panel.getParent());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.search_guide_view).getVisibility());
        panel.findViewById(R.id.guide_first_btn).performClick();
        panel.findViewById(R.id.guide_first_btn).performClick();
        assertFalse(SearchSettings.isFirstGuide(launcher));
        assertTrue(SearchSettings.isAllowBranchPolicy(launcher));
        // The tracking status changes after the consent asynchronously, hence the wait.
        assertTrue(AppHost.waitFor(() -> BranchSearchInternal.getInstance().getTrackingStatus()
                == BranchConfiguration.BranchTrackingStatus.OPTED_IN, 5000));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.search_view).getVisibility());
    }

    /** The zero state with the apps card of the search SDK's bundle last. */
    static boolean isZeroStateWithApps(List<Integer> cards) {
        // The isEmpty check comes first so that get(size - 1) cannot fail on an empty list. For
        // example, [1024, 128, 256, 16384] ends in 16384 and its head [1024, 128, 256] is a zero
        // state, so the result is true.
        return !cards.isEmpty() && cards.get(cards.size() - 1) == 16384 && isZeroState(cards.subList(0, cards.size() - 1));
    }

    /** The first row that a card binds to a zero state's app. */
    static View zeroRow(View view) {
        // Depth-first, root included. The first view tagged with a ZeroBean is returned, or null
        // if there is none. Because instanceof sits in the loop condition, a plain view runs the
        // loop zero times.
        if (view.getTag() instanceof ZeroBean) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = zeroRow(((ViewGroup) view).getChildAt(i));
            if (row != null) return row;
        }
        return null;
    }

    @Test
    public void typingFillsTheCardsInTheFactoryOrderAndAnEmptyQueryShowsTheZeroState() throws Exception {
        WikoLauncherExtension launcher = launcherWithSdk();
        // The bundle job that the SDK's start scheduled brings the zero state's apps.
        LocalSearchTest.downloadBundle(BranchSearchInternal.getInstance());
        launcher.openGeneralSearch();
        // The result is ignored here; the assert below prints the card list if the state never
        // came.
        AppHost.waitFor(() -> isZeroStateWithApps(cards(launcher)), 10000);
        assertTrue(cards(launcher).toString(), isZeroStateWithApps(cards(launcher)));
        // The apps card's first row shows its app's name.
        assertTrue(AppHost.waitFor(() -> zeroRow(launcher.getGeneralSearchContainer()) != null, 5000));
        TextView name = zeroRow(launcher.getGeneralSearchContainer()).findViewById(R.id.search_branch_title);
        assertTrue(name.isShown());
        assertEquals("Notes", name.getText().toString());
        // The expected order is five cards for "No": web search, contacts, SDK link, app, file.
        assertEquals(Arrays.asList(4096, 4, 64, 32, 16), type(launcher, "No", 4096, 4, 64, 32, 16));
        // Names that start with the typed key come first, whatever its case.
        assertEquals("Nora Smith", ((com.telmera.generalsearch.search.bean.ContactBean) card(launcher, 4)
                .getSearchAdapterItems().get(0).getBaseBean()).getDisplayName());
        // Clearing the query must bring back the zero state together with the apps card.
        launcher.getGeneralSearchContainer().getExtendedEditText().setText("");
        assertTrue(AppHost.waitFor(() -> isZeroStateWithApps(cards(launcher)), 5000));
    }

    @Test
    public void eachResultOpensWhatItShows() throws Exception {
        WikoLauncherExtension launcher = launcherWithSdk();
        launcher.openGeneralSearch();
        // One query feeds every click below, each of which takes its card's first row.
        type(launcher, "No", 4096, 4, 64, 32, 16);
        // Contact id 2 is Nora Smith, the first row in the contacts card.
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/2", click(launcher, 4).getDataString());
        assertEquals(MediaStore.Files.getContentUri("external") + "/7", click(launcher, 16).getDataString());
        assertNotNull(click(launcher, 32).getComponent());
        assertEquals("https://notes.example/new", click(launcher, 64).getDataString());
        // The web search card opens a search address with the typed query appended.
        assertEquals("https://www.google.com/search?q=No", click(launcher, 4096).getDataString());
        // With this switch off, "Clo" brings only the web search card and card 2. Clock is the one
        // installed app that matches, and no SDK link card comes back.
        SearchSettings.setBranchSwitch(launcher, false);
        type(launcher, "Clo", 4096, 2);
        assertEquals("com.example.clock", click(launcher, 2).getComponent().getPackageName());
    }

    @Test
    public void thePermissionAnswerLoadsTheCards() throws Exception {
        WikoLauncherExtension launcher = launcherWithSdk();
        // launcherWithSdk granted both permissions; contacts are denied again before the panel
        // opens.
        shadowOf((Application) launcher.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        launcher.openGeneralSearch();
        // The condition never holds, so this only pumps the main looper for 300 ms to let the
        // request go out.
        AppHost.waitFor(() -> false, 300);
        // Both permissions are requested in this order, although only contacts were denied.
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions));
        // No cards are shown while the answer is pending.
        assertTrue(cards(launcher).isEmpty());
        shadowOf((Application) launcher.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The activity's callback is called directly, with both results 0, the value of
        // PackageManager.PERMISSION_GRANTED.
        launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0, 0});
        // No bundle was downloaded, so the zero state comes without the apps card.
        assertTrue(AppHost.waitFor(() -> isZeroState(cards(launcher)), 10000));
    }

    @Test
    public void thePersonalisationCardLeadsToTheConsentAndLeavesOnceGiven() throws Exception {
        Context context = phone();
        SearchSettings.setFirstGuide(context, true);
        // Opted out and with the policy flag never set, the panel shows card 2048.
        AppHost.startSearchSdk(BranchConfiguration.BranchTrackingStatus.OPTED_OUT);
        WikoLauncherExtension launcher = Robolectric.buildActivity(WikoLauncherExtension.class).setup().get();
        launcher.openGeneralSearch();
        assertTrue(AppHost.waitFor(() -> cards(launcher).contains(2048), 10000));
        AbstractCardItem card = card(launcher, 2048);
        // The card's view is inflated and bound off-screen, only to reach and click its body.
        View view = card.inflateCardView();
        card.bindCardView(view);
        view.findViewById(R.id.branch_toast_body).performClick();
        GeneralSearchContainer panel = launcher.getGeneralSearchContainer();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.search_guide_view).getVisibility());
        // One press of the guide button is enough here to set the policy flag.
        panel.findViewById(R.id.guide_first_btn).performClick();
        assertTrue(SearchSettings.isAllowBranchPolicy(launcher));
        // Both must hold together: the card has left the list and the SDK has switched to opted
        // in.
        assertTrue(AppHost.waitFor(() -> !cards(launcher).contains(2048) && BranchSearchInternal.getInstance()
                .getTrackingStatus() == BranchConfiguration.BranchTrackingStatus.OPTED_IN, 5000));
    }

    @Test
    public void theSettingsScreenTurnsEachSourceOnAndOff() throws Exception {
        WikoLauncherExtension launcher = launcherWithSdk();
        // The settings screen is a separate activity; the launcher built above reads the same
        // preferences.
        SearchSettingsActivity screen = Robolectric.buildActivity(SearchSettingsActivity.class).setup().get();
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                screen.getFragmentManager().findFragmentById(android.R.id.content);
        // Each of the three switches starts on and is turned off.
        for (int key : new int[]{R.string.key_pref_con, R.string.key_pref_file, R.string.key_pref_setting}) {
            android.preference.SwitchPreference source = (android.preference.SwitchPreference) fragment.findPreference(screen.getString(key));
            assertTrue(source.isChecked());
            source.setChecked(false);
        }
        launcher.openGeneralSearch();
        // With these three sources off, "No" yields two cards instead of the five it gives with
        // them on.
        assertEquals(Arrays.asList(4096, 64), type(launcher, "No", 4096, 64));
    }
}
