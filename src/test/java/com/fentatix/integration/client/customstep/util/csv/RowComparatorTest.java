/*
 * Checks how a row comparator orders rows by a list of criteria, and how it reports a row too
 * short for a criterion's column.
 */
package com.fentatix.integration.client.customstep.util.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RowComparatorTest
{
    /**
     * The rows' second columns, "1" and "2", feed the second criterion, so a tie on the first
     * gives -1; signum reduces the result to -1, 0 or 1.
     */
    private static int compare( SortCriterion criterion, String a, String b )
    {
        return Integer.signum( new RowComparator( new SortCriterion[] { criterion, new SortCriterion( 1 ) } )
            .compare( new String[] { a, "1" }, new String[] { b, "2" } ) );
    }

    @Test
    public void eachCriterionHasItsOrderAndTheNextDecidesTies()
    {
        assertEquals( 1, compare( new SortCriterion( 0, true, true ), "10", "9" ) );
        assertEquals( -1, compare( new SortCriterion( 0, true, false ), "10", "9" ) );
        assertEquals( -1, compare( new SortCriterion( 0, false, true ), "10", "9" ) );
        assertEquals( -1, compare( new SortCriterion( 0 ), "a", "A" ) );
        // With the fourth flag false, "a" sorts after "B", as in a case-sensitive order, while the
        // one-argument criterion ties "a" with "A".
        assertEquals( 1, compare( new SortCriterion( 0, true, false, false ), "a", "B" ) );
    }

    @Test
    public void namesTheRowThatIsTooShort()
    {
        // Column 2 exists in the first row but not in the second, and the message names that
        // shorter row.
        assertTrue( assertThrows( ArrayIndexOutOfBoundsException.class, () -> new RowComparator( new SortCriterion[] { new SortCriterion( 2 ) } )
            .compare( new String[] { "a", "b", "c" }, new String[] { "x" } ) ).getMessage().endsWith( "is invalid for row {x}." ) );
    }
}
