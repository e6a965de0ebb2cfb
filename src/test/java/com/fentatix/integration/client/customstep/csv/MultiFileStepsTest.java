/*
 * Checks the steps that reorder or combine whole CSV files: a sort that puts parents before or
 * after their children, a merge of the answer with older files found by a file pattern, and a
 * difference against a target file. TREE is a semicolon file listed children first, with A as
 * root, B and D under A, and C under B. Each test runs one step through CsvRuns.pre or post and
 * compares the text, and some also check which merged files are left on disk.
 */
package com.fentatix.integration.client.customstep.csv;

import static com.fentatix.integration.client.customstep.csv.CsvRuns.assertFails;
import static com.fentatix.integration.client.customstep.csv.CsvRuns.post;
import static com.fentatix.integration.client.customstep.csv.CsvRuns.pre;
import static com.fentatix.integration.client.workflow.Workflows.write;
import static com.fentatix.integration.client.workflow.Workflows.component;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The steps that sort, merge and compare CSV files.
 */
public class MultiFileStepsTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final String TREE = "Id;ParentId;Name\nC;B;grandchild\nB;A;child\nD;A;child2\nA;;root\n";

    @Test
    public void hierarchicalSortAsPreStepPutsParentsFirst() throws Exception
    {
        // Parents come out level by level, not depth first: root A, then its children B and D,
        // then grandchild C after D.
        assertEquals( "Id,Parent\nA,\nB,A\nD,A\nC,B\n", pre( dir.getRoot(), "Id,Parent\nC,B\nB,A\nD,A\nA,\n",
                                                            component( HierarchicalSortStep.class, "keyField", "Id", "parentKeyField", "Parent",
                                                                       "csvHeaderPresent", "true" ) ) );
    }

    @Test
    public void hierarchicalSortOrdersKeysRegardlessOfTheirLetterCase() throws Exception
    {
        // Roots a, B and C are ordered ignoring case, where plain character order would put B and
        // C before a; the children a1 and b2 follow their parents.
        assertEquals( "Id,Parent\na,\nB,\nC,\na1,a\nb2,B\n", pre( dir.getRoot(), "Id,Parent\nb2,B\nB,\na,\nC,\na1,a\n",
                                                                     component( HierarchicalSortStep.class, "keyField", "Id", "parentKeyField",
                                                                                "Parent", "csvHeaderPresent", "true" ) ) );
    }

    @Test
    public void hierarchicalSortAsPostStepPutsChildrenFirstWhenNotTopDown() throws Exception
    {
        // Keys can be named by index, as "0", or by header name; with topDown false the top-down
        // order A, B, D, C comes out reversed, under the kept header line.
        assertEquals( "Id;ParentId;Name\nC;B;grandchild\nD;A;child2\nB;A;child\nA;;root\n",
                      post( dir.getRoot(), TREE, component( HierarchicalSortStep.class, "keyField", "0", "parentKeyField", "ParentId",
                                                            "topDown", "false" ) ) );
    }

    @Test
    public void mergeTakesTheKeyFromTheQueryAndKeepsTheAnswersRow() throws Exception
    {
        File old1 = write( dir.getRoot(), "old_1.csv", "Id;ParentId;Name\n3;1;old three\n1;;old one\n" );
        File old2 = write( dir.getRoot(), "old_2.csv", "Id;ParentId;Name\n4;5;four\n" );
        // Rows of the answer come first; from old_1.csv and old_2.csv only rows whose Id is
        // missing from the answer follow, so "old one" is dropped for "new one". No keys parameter
        // is set, so the key column comes from the query.
        assertEquals( "Id;ParentId;Name\n1;;new one\n2;1;two\n3;1;old three\n4;5;four\n",
                      post( dir.getRoot(), "Id;ParentId;Name\n1;;new one\n2;1;two\n",
                            component( MergePostStep.class, "filePattern", dir.getRoot() + "/old_*.csv" ) ) );
        // Merged files are deleted by default.
        assertFalse( old1.exists() || old2.exists() );
    }

    @Test
    public void childMergeReplacesTheChildrenOfEachParent() throws Exception
    {
        File old = write( dir.getRoot(), "old.csv", "EXTRACT\nId;ParentId;Name\n7;5;seven\n3;1;three\n8;6;eight\n6;5;six\n1;;old one\nEND\n" );
        // Rows 1 and 2 of the answer replace old row 1 and the old children of parent 1, here row
        // 3; rows 6, 7 and 8 hang from other parents and stay, sorted by Id from their old order
        // 7, 8, 6. The EXTRACT and END lines are skipped as one extra header and one extra footer
        // row.
        assertEquals( "Id;ParentId;Name\n1;;new one\n2;1;two\n6;5;six\n7;5;seven\n8;6;eight\n",
                      post( dir.getRoot(), "Id;ParentId;Name\n1;;new one\n2;1;two\n",
                            component( MergePostStep.class, "filePattern", old.getPath(), "keys", "Id", "parentKeys", "ParentId",
                                       "forceSortMatchingFiles", "true", "extraHeaderRows", "1", "extraFooterRows", "1",
                                       "deleteMergedFiles", "false" ) ) );
        // deleteMergedFiles false keeps the matched file.
        assertTrue( old.exists() );
    }

    @Test
    public void mergeSkipsTheMatchingFilesExtraRowsAndMaySortWithoutRemovingDuplicates() throws Exception
    {
        write( dir.getRoot(), "old.csv", "EXTRACT\nId;ParentId;Name\n9;;nine\n1;;dup one\nEND\n" );
        // The key is Name, so all four rows are distinct and the sort orders them by name: "dup
        // one", "new one", "nine", "two"; the two rows with Id 1 both stay.
        assertEquals( "Id;ParentId;Name\n1;;dup one\n1;;new one\n9;;nine\n2;1;two\n",
                      post( dir.getRoot(), "Id;ParentId;Name\n1;;new one\n2;1;two\n",
                            component( MergePostStep.class, "filePattern", dir.getRoot() + "/old.csv", "keys", "Name", "sort", "true",
                                       "removeDuplicates", "false", "extraHeaderRows", "1", "extraFooterRows", "1" ) ) );
    }

    @Test
    public void theStylesheetListsTheProjectionsHoldingTheTag() throws Exception
    {
        File query = write( dir.getRoot(), "q.xml", "<query xmlns='http://www.fentatix.com/ws/integration/query'><projection field='A'><key/></projection>"
            + "<projection field='B'><parentKey/></projection><projection field='C'/><projection field='D'><key/><parentKey/></projection></query>" );
        MergePostStep step = new MergePostStep();
        // Projections are numbered in document order from zero: A and D hold key, B and D hold
        // parentKey, and a tag that no projection holds gives an empty array.
        assertArrayEquals( new String[] { "0", "3" }, step.getKeysFromTag( query, "key" ) );
        assertArrayEquals( new String[] { "1", "3" }, step.getKeysFromTag( query, "parentKey" ) );
        assertArrayEquals( new String[0], step.getKeysFromTag( query, "none" ) );
    }

    @Test
    public void differenceKeepsTheTargetsRowsWhoseKeyIsNotInTheAnswer() throws Exception
    {
        File target = write( dir.getRoot(), "target.csv", "Id;Name\nA;a\nB;b\nC;c\nD;d\n" );
        // Target rows B and D are removed because b and D are answer keys, so keys match ignoring
        // case; the answer-only row E does not appear.
        assertEquals( "Id;Name\nA;a\nC;c\n", post( dir.getRoot(), "Id;Name\nb;bee\nD;dee\nE;e\n",
                                                   component( DifferencePostStep.class, "targetFile", target.getPath(), "keys", "Id" ) ) );
    }

    @Test
    public void reportsMistakes() throws Exception
    {
        final File root = dir.getRoot();
        assertFails( "The 'parentKeyField' parameter is mandatory.", () -> post( root, TREE, component( HierarchicalSortStep.class, "keyField", "Id" ) ) );
        // A row whose key equals its own parent key is refused.
        assertFails( "Key 'B' cannot equal its parentKey.", () -> post( root, "Id;ParentId\nB;B\n",
                                                                        component( HierarchicalSortStep.class, "keyField", "Id", "parentKeyField", "ParentId" ) ) );
        // Key B appears twice with different parents.
        assertFails( "Key 'B' is already linked to parent 'A', it cannot be linked to C.",
                     () -> post( root, "Id;ParentId\nB;A\nB;C\n", component( HierarchicalSortStep.class, "keyField", "Id", "parentKeyField", "ParentId" ) ) );
        assertFails( "The 'extraHeaderRows' value must be positive.", () -> post( root, TREE, component( MergePostStep.class, "extraHeaderRows", "-1" ) ) );
        assertFails( "The 'extraFooterRows' parameter must have a numeric value.",
                     () -> post( root, TREE, component( MergePostStep.class, "extraFooterRows", "x" ) ) );
        // keys must name a column of the header.
        assertFails( "Column not found: Email", () -> post( root, TREE, component( MergePostStep.class, "keys", "Email", "deleteMergedFiles", "false" ) ) );
        assertFails( "Keys parameter is mandatory.", () -> post( root, TREE, component( DifferencePostStep.class, "targetFile", root + "/answer.csv" ) ) );
    }
}
