/*
 * Registers seven providers, opens the provider list without signing in, and checks that it fills
 * five rows at a time. The small screen qualifier keeps only a few rows laid out at once. After
 * the first page, the test scrolls to load the last two providers and taps a row to open that
 * provider's profile. It then renames the first provider on the server and pulls to refresh. The
 * static helpers come from ProviderSearchJobsTest, and AppTest supplies start, until, next and
 * sleep.
 */
package com.lorvelin.android.myoncalldoc;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.info.OurProvidersActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.nameAt;
import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.provider;
import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.pull;
import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.rows;
import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.text;
import static org.junit.Assert.assertEquals;

/** Job 2 of issue 5: "Our providers" without sign-in, five a page, more on scrolling, pull to refresh. */
@Config(qualifiers = "w320dp-h260dp")
public class ProviderListPagingTest extends AppTest {

    @Before
    public void newProcess() {
        // Clears the image loader left from an earlier test before any screen starts.
        ProviderSearchJobsTest.forgetEarlierScreens();
    }

    @Test
    public void ourProvidersShowsFiveAPageMoreOnScrollAndRefreshes() {
        String first = null;
        for (int i = 1; i <= 7; i++) {
            String token = provider("page" + i + "@x.example", "Ann", "Page" + i, 1, "Family Medicine", "1", "video", "US", "CA");
            // Keeps only the token of the first provider registered ("Page1"), which the later
            // rename targets.
            first = first == null ? token : first;
        }
        OurProvidersActivity a = start(OurProvidersActivity.class);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.listView);
        until(() -> rows(list) == 5);
        // Waits, then idles again, so the check below fails if a second page arrives without any
        // scrolling.
        sleep(500);
        until(() -> true);
        assertEquals(5, rows(list));
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Dr. Ann Page1", text(row, R.id.fullNameField));
        assertEquals("Family Medicine", text(row, R.id.categoryField));
        assertEquals("0 reviews", text(row, R.id.votesButton));
        assertEquals("offline", text(row, R.id.statusField));
        assertEquals("State : CA", text(row, R.id.countryField));

        // Scrolls far past the last row so the list asks for its next page.
        list.scrollBy(0, 5000);
        until(() -> rows(list) == 7);
        // A second scroll after all seven are shown must not add rows: 5 + 2 = 7 stays 7.
        list.scrollBy(0, 5000);
        sleep(500);
        until(() -> true);
        assertEquals(7, rows(list));

        // A row opens the provider's profile.
        list.scrollToPosition(0);
        // scrollToPosition lays the row out later, so the test waits until position 0 has a view
        // before clicking it.
        until(() -> list.getLayoutManager().findViewByPosition(0) != null);
        list.getLayoutManager().findViewByPosition(0).performClick();
        ProviderProfileActivity profile = next(ProviderProfileActivity.class);
        assertEquals("Dr. Ann Page1", text(profile.getWindow().getDecorView(), R.id.fullNameField));

        // Pull to refresh reloads the first page with what the server now holds.
        Accounts.post("v3/user/profile/edit", "token", first, "doctor_profile_form_type[lastName]", "Renamed");
        // Refreshes the list screen, not the profile that is now on top of it.
        pull(a);
        // Going back to 5 rows shows that the refresh restarted at the first page and did not
        // append.
        until(() -> rows(list) == 5 && "Dr. Ann Renamed".equals(nameAt(list, 0)));
    }
}
