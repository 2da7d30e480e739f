/*
 * Opens the places tab of MainActivity and checks the branch list. Branches arrive in pages of 15
 * as the list is scrolled, reaching 28 rows with isLastPage set. A city search keeps only the
 * results of the later of two quick queries. A folding cell row unfolds on one tap and folds back
 * on the next.
 */
package com.evtavik.malek.kongere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.ramotion.foldingcell.FoldingCell;

import org.junit.Test;

import java.time.Duration;

public class PlacesTest extends AppTest {
    @Test
    public void branchesPageBy15SearchByCityAndARowOpensAndClosesOnTap() throws Exception {
        MainActivity main = start(MainActivity.class, logIn());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_places);
        places branches = (places) MainScreenTest.current(main);
        RecyclerView list = branches.getView().findViewById(R.id.productlist);
        // Fifteen rows fill the first page and leave isLastPage false; scrolling to the end loads
        // the remaining 13, after which isLastPage is true.
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertFalse(branches.isLastPage);
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 28 && !branches.isLoading);
        assertTrue(branches.isLastPage);

        // typed on while the first search runs
        ((SearchView) branches.getView().findViewById(R.id.searchViewe1)).setQuery("قم", false);
        ((SearchView) branches.getView().findViewById(R.id.searchViewe1)).setQuery("شیراز", false);
        // Only the four rows of the second query must remain, so a late answer to the first search
        // must not replace them.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && !branches.isLoading);
        // Row 0 must be a branch of the second query's city, with its name and address bound.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("شعبه شیراز ۴", ((TextView) row.findViewById(R.id.txtnameaa)).getText().toString());
        assertEquals("شیراز، خیابان بهار، پلاک ۲۶", ((TextView) row.findViewById(R.id.txtadd)).getText().toString());

        FoldingCell cell = row.findViewById(R.id.folding_cell);
        cell.performClick();
        // The fold animation runs on the main looper, so two seconds are advanced before each
        // state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(cell.isUnfolded());
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(cell.isUnfolded());
    }
}
