/*
 * Tests the provider list's search box and its filter screen against the backend, and holds static
 * helpers that the other provider tests also use. The helpers register providers, count rows, read
 * texts and pull to refresh. Filter choices live in static fields that outlast a test, so each
 * test first resets them. A filter change runs through these steps: openFilters waits for the five
 * spinners, choose picks labels, the home item or Back finishes the screen, and returnTo hands its
 * result to the list screen, which reloads.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.activities.info.OurProvidersActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.SearchFiltersActivity;
import com.lorvelin.android.myoncalldoc.model.data.ProviderFilters;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3 of issue 5: the provider list's search box and its filters. */
public class ProviderSearchJobsTest extends AppTest {

    @Before
    public void noFiltersChosen() throws Exception {
        // Static filter choices stay in place between tests in the same run; they are reset here
        // so each test starts with none chosen.
        forgetEarlierScreens();
        ProviderFilters.clearSelectedFilters();
        ProviderFilters.isFirst = true;
        ProviderFilters.communicationType = "0";
        // hasFilters is private and static, so it is reset through reflection; otherwise a value
        // from an earlier test would carry over.
        Field loaded = SearchFiltersActivity.class.getDeclaredField("hasFilters");
        loaded.setAccessible(true);
        loaded.set(null, false);
    }

    @Test
    public void theSearchBoxNarrowsTheListByName() {
        provider("zed@x.example", "Zed", "Unique", 1, "Pediatrics", "1", "video", "US", "CA");
        provider("amy@x.example", "Amy", "Other", 1, "Pediatrics", "1", "video", "US", "CA");
        OurProvidersActivity a = start(OurProvidersActivity.class);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.listView);
        // Waits for at least both new providers before searching; the search below then expects
        // exactly one row.
        until(() -> rows(list) >= 2);
        EditText box = (EditText) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search)
                .getActionView().findViewById(R.id.searchTextField);
        // The lowercase "unique" still finds "Unique", so the search does not depend on case.
        box.setText("unique");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> rows(list) == 1 && "Dr. Zed Unique".equals(nameAt(list, 0)));
    }

    @Test
    public void chosenFiltersNarrowTheListAndBackLeavesThemAsTheyWere() {
        // The first provider has every value the filters ask for. Each one after it differs in one
        // value: the state, the communication, the language, the speciality and the provider type.
        String target = provider("cora@x.example", "Cora", "Match", 3, "Cardiology", "2", "video", "US", "CA");
        Accounts.post("v1/save.provider.certified.state", "token", target, "state", "CA", "certificate", "C-1");
        String ny = provider("nyla@x.example", "Nyla", "State", 3, "Cardiology", "2", "video", "US", "NY");
        Accounts.post("v1/save.provider.certified.state", "token", ny, "state", "NY", "certificate", "C-2");
        String audio = provider("otto@x.example", "Otto", "Audio", 3, "Cardiology", "2", "audio", "US", "CA");
        Accounts.post("v1/save.provider.certified.state", "token", audio, "state", "CA", "certificate", "C-3");
        String english = provider("eve@x.example", "Eve", "English", 3, "Cardiology", "1", "video", "US", "CA");
        Accounts.post("v1/save.provider.certified.state", "token", english, "state", "CA", "certificate", "C-4");
        String derm = provider("dan@x.example", "Dan", "Derm", 3, "Dermatology", "2", "video", "US", "CA");
        Accounts.post("v1/save.provider.certified.state", "token", derm, "state", "CA", "certificate", "C-5");
        String gp = provider("gil@x.example", "Gil", "Type", 1, "Cardiology", "2", "video", "US", "CA");
        Accounts.post("v1/save.provider.certified.state", "token", gp, "state", "CA", "certificate", "C-6");

        OurProvidersActivity a = start(OurProvidersActivity.class);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.listView);
        until(() -> rows(list) >= 5);

        SearchFiltersActivity filters = openFilters(a);
        choose(filters, "Speciality", "Cardiology");
        choose(filters, "Provider Type", "Psychologist");
        choose(filters, "Language", "Spanish");
        choose(filters, "Country", "United States");
        choose(filters, "Certified state", "California");
        shadowOf(filters).clickMenuItem(android.R.id.home);
        returnTo(a, filters);
        // Otto Audio still matches, since audio or video has not been narrowed yet.
        until(() -> rows(list) == 2 && "Dr. Cora Match".equals(nameAt(list, 0)) && "Dr. Otto Audio".equals(nameAt(list, 1)));

        // Only audio/video changed: that narrows too.
        filters = openFilters(a);
        ((RadioButton) filters.findViewById(R.id.videoRadioButton)).setChecked(true);
        shadowOf(filters).clickMenuItem(android.R.id.home);
        returnTo(a, filters);
        until(() -> rows(list) == 1 && "Dr. Cora Match".equals(nameAt(list, 0)));

        // The screen opens again on the same choices; Back after a change keeps the earlier ones.
        filters = openFilters(a);
        assertEquals("Cardiology", spinner(filters, "Speciality").getSelectedItem());
        assertEquals(true, ((RadioButton) filters.findViewById(R.id.videoRadioButton)).isChecked());
        choose(filters, "Speciality", "All");
        // Back after a change cancels, and the earlier speciality stays in ProviderFilters.
        filters.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filters).getResultCode());
        returnTo(a, filters);
        assertEquals("5", ProviderFilters.getSelectedFilters().get("specialities"));
        // A refresh keeps the earlier filters, so the list still holds only Cora Match.
        pull(a);
        until(() -> rows(list) == 1 && "Dr. Cora Match".equals(nameAt(list, 0)));

        // Back to "All" everywhere and audio: every provider again.
        filters = openFilters(a);
        for (String name : new String[]{"Speciality", "Provider Type", "Language", "Country", "Certified state"}) {
            choose(filters, name, "All");
        }
        ((RadioButton) filters.findViewById(R.id.audioRadioButton)).setChecked(true);
        shadowOf(filters).clickMenuItem(android.R.id.home);
        returnTo(a, filters);
        // With every filter at All and audio chosen, all six registered providers are listed
        // again.
        until(() -> rows(list) >= 6);

        // Filter groups outside the known order are each kept.
        assertEquals(2, JSONParser.parseProviderFilters("{\"a\":{\"1\":\"x\"},\"b\":{\"1\":\"y\"}}").size());
    }

    // ---- helpers ----

    /**
     * The image loader keeps an earlier test's application: it goes, as it would with a new process.
     */
    static void forgetEarlierScreens() {
        // destroy is called only when the loader was set up, so the first test run does not touch
        // an unset loader.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** A provider registered through the replacement's endpoint as the app's registration sends it; returns its token. */
    static String provider(String email, String first, String last, int type, String speciality, String language,
                           String communication, String country, String state) {
        // Every registration field is sent as doctor_registration_form_type[name].
        String f = "doctor_registration_form_type";
        Accounts.post("v3/user/provider/create", f + "[email]", email, f + "[salutation]", "dr", f + "[firstName]", first,
                f + "[lastName]", last, f + "[mobilePhone]", "5551234567", f + "[licenseNumber]", "L-1",
                f + "[country]", country, f + "[state]", state, f + "[providerType]", String.valueOf(type),
                f + "[specialities]", speciality, f + "[languages][0]", language, f + "[communication]", communication,
                f + "[timezone]", TimeZone.getDefault().getID(), f + "[education]", "State Medical School",
                f + "[experience]", "12 years", f + "[plainPassword][first]", Accounts.PASSWORD,
                f + "[plainPassword][second]", Accounts.PASSWORD);
        // The account is confirmed before its token is fetched.
        Accounts.confirm(email);
        return Accounts.token(email);
    }

    static int rows(RecyclerView list) {
        // Returns -1 while no adapter is set, so a list that has not loaded differs from an empty
        // one.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String nameAt(RecyclerView list, int position) {
        // Returns null for a row that is not laid out, so checks built on this stay false until it
        // appears.
        View row = list.getLayoutManager().findViewByPosition(position);
        return row == null ? null : text(row, R.id.fullNameField);
    }

    /** Pull to refresh, as the refresh layout reports it. */
    static void pull(Activity activity) {
        try {
            // setRefreshing does not call the refresh listener, so the private listener is read
            // and called directly. The layout is marked refreshing first, as it would be during a
            // real pull.
            SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.refreshLayout);
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static SearchFiltersActivity openFilters(OurProvidersActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_filter);
        SearchFiltersActivity filters = next(SearchFiltersActivity.class);
        // The filter screen is ready once its five filter rows have loaded.
        until(() -> ((LinearLayout) filters.findViewById(R.id.filterSpinners)).getChildCount() == 5);
        return filters;
    }

    /** Hands the filters screen's result back to the list screen, as the system does when it finishes. */
    private static void returnTo(OurProvidersActivity a, SearchFiltersActivity filters) {
        ShadowActivity shadow = shadowOf(filters);
        // Passes the filters screen's result code and intent, including RESULT_CANCELED after
        // Back, then idles so the list can react.
        shadowOf(a).receiveResult(new Intent(a, SearchFiltersActivity.class), shadow.getResultCode(), shadow.getResultIntent());
        until(() -> true);
    }

    private static Spinner spinner(SearchFiltersActivity filters, String title) {
        ViewGroup rows = (ViewGroup) filters.findViewById(R.id.filterSpinners);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are found by their shown title, so a title missing from the screen fails with
            // its name.
            if (title.equals(text(rows.getChildAt(i), R.id.filterName))) {
                return (Spinner) rows.getChildAt(i).findViewById(R.id.filterSpinner);
            }
        }
        throw new AssertionError("no filter " + title);
    }

    @SuppressWarnings("unchecked")
    private static void choose(SearchFiltersActivity filters, String title, String label) {
        Spinner spinner = spinner(filters, title);
        // getPosition gives -1 for a label that is not in the spinner, which fails the test with a
        // message.
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(label);
        if (position < 0) throw new AssertionError(label + " not in " + title);
        spinner.setSelection(position);
        // Idles so the spinner's selection listener runs before the next step.
        until(() -> true);
    }
}
