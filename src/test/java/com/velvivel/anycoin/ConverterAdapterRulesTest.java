/*
 * Unit tests of ConverterAdapter's mapping between flat adapter positions and section/row index
 * paths, on three fixed sections and with no activity. An observer records every insert and remove
 * as "+start,count" or "-start,count", so a header toggle can be checked for the exact range it
 * announces. Each Coin is built with its symbol as both constructor arguments.
 */
package com.velvivel.anycoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sections A (3 coins, expanded), B (2, collapsed), C (1, expanded) lay out as: 0 header A,
 * 1-3 rows of A, 4 header B, 5 header C, 6 row of C, 7 end cap.
 */
@RunWith(RobolectricTestRunner.class)
public class ConverterAdapterRulesTest {

    private ConverterAdapter _adapter;
    private List<CoinSection> _sections;
    private final List<String> _changes = new ArrayList<>();

    private static CoinSection section(String name, boolean collapsed, String... symbols) {
        ArrayList<Coin> coins = new ArrayList<>();
        for (String symbol : symbols) coins.add(new Coin(symbol, symbol));
        return new CoinSection(name, coins, collapsed);
    }

    @Before
    public void setUp() {
        _adapter = new ConverterAdapter();
        _sections = Arrays.asList(section("A", false, "a0", "a1", "a2"), section("B", true, "b0", "b1"),
                section("C", false, "c0"));
        _adapter.setDataSource(_sections);
        _adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) { _changes.add("+" + start + "," + count); }
            @Override
            public void onItemRangeRemoved(int start, int count) { _changes.add("-" + start + "," + count); }
        });
    }

    /** "s" for a header of section s, "s/r" for row r of section s. */
    private String at(int position) {
        IndexPath path = _adapter.positionToIndexPath(position);
        // A null row marks a header or, past the last section, the end cap.
        return path.row == null ? String.valueOf(path.section) : path.section + "/" + path.row;
    }

    @Test
    public void positionsMapToHeadersRowsAndEndCap() {
        assertEquals(8, _adapter.getItemCount());
        // Position 7, the end cap, and position 8, beyond the count, both map to section 3, one
        // past the last real section.
        assertEquals(Arrays.asList("0", "0/0", "0/1", "0/2", "1", "2", "2/0", "3", "3"),
                Arrays.asList(at(0), at(1), at(2), at(3), at(4), at(5), at(6), at(7), at(8)));
        // A negative position has no section.
        assertNull(_adapter.positionToIndexPath(-1).section);
        // Row positions survive a round trip through their index path.
        for (int position : new int[] {1, 3, 6}) {
            assertEquals(position, _adapter.indexPathToPosition(_adapter.positionToIndexPath(position)));
        }

        int header = _adapter.getItemViewType(0);
        int row = _adapter.getItemViewType(1);
        int endCap = _adapter.getItemViewType(7);
        assertEquals(header, _adapter.getItemViewType(4));
        assertEquals(header, _adapter.getItemViewType(5));
        assertEquals(row, _adapter.getItemViewType(6));
        assertNotEquals(header, row);
        assertNotEquals(header, endCap);
        assertNotEquals(row, endCap);
    }

    @Test
    public void headerActionTogglesOnlyHeaders() {
        // Position 2 is a row and 7 the end cap; neither toggles anything, and the count stays 8.
        assertFalse(_adapter.headerAction(2));
        assertFalse(_adapter.headerAction(7));
        assertEquals(8, _adapter.getItemCount());

        // Expanding B at position 4 inserts its 2 rows at 5, taking the count from 8 to 10 and
        // logging "+5,2".
        assertTrue(_adapter.headerAction(4));
        assertEquals(10, _adapter.getItemCount());
        assertEquals(Arrays.asList("1/0", "1/1", "2"), Arrays.asList(at(5), at(6), at(7)));

        // Collapsing A at 0 removes rows 1 to 3, taking the count from 10 to 7 and logging "-1,3";
        // B's header moves from 4 to 1.
        assertTrue(_adapter.headerAction(0));
        assertEquals(7, _adapter.getItemCount());
        assertEquals(Arrays.asList("1", "1/0", "2", "3"), Arrays.asList(at(1), at(2), at(4), at(6)));
        assertEquals(Arrays.asList("+5,2", "-1,3"), _changes);
    }

    @Test
    public void positionFromSymbolIsTheCoinsAdapterPosition() {
        // B is expanded first so that b1 has a position of its own.
        _adapter.headerAction(4);
        for (String symbol : new String[] {"a0", "a2", "b1", "c0"}) {
            IndexPath path = _adapter.positionToIndexPath(_adapter.getPositionFromSymbol(symbol));
            assertEquals(symbol, _sections.get(path.section).items.get(path.row).symbol);
        }
        // Unknown and empty symbols give null, not a position.
        assertNull(_adapter.getPositionFromSymbol("zz"));
        assertNull(_adapter.getPositionFromSymbol(""));
    }
}
