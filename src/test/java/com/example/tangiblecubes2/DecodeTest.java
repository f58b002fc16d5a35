package com.example.tangiblecubes2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DecodeTest extends ScreenTestBase {
    void assertShows(String expected, String status) {
        assertTrue(status, status.contains(expected));
    }

    @Test
    public void decodesARowOfCubesIntoAProgram() throws Exception {
        assertShows("Kodovi: 4\nSTART\nNaprijed\nLijevo\nDesno\n", tap("Decode", 341, 31, 109, 103));
        assertEquals("[341,31,109,103]", WorkActivity.PROGRAM);

        phone.step("Decode", null);
        assertEquals(text(R.string.msg_noPhoto), phone.status());
    }

    @Test
    public void mapsTheCodesWithTheirPlaces() throws Exception {
        tap("Map!", 327, 31);
        JSONArray map = new JSONArray(WorkActivity.MAPA);
        assertEquals(2, map.length());
        for (int i = 0; i < 2; i++) {
            JSONObject entry = map.getJSONObject(i);
            assertEquals(i == 0 ? 327 : 31, entry.getInt("code"));
            assertEquals(150 + 200 * i, entry.getDouble("x"), 1.5);
            assertEquals(130 + 20 * i, entry.getDouble("y"), 1.5);
        }
        assertShows(WorkActivity.MAPA, phone.status());
    }

    @Test
    public void rejectsRowsThatBreakTheStartingBlockRules() throws Exception {
        assertShows("Previše početnih blokova...", tap("Decode", 341, 31, 327));
        assertEquals("", WorkActivity.PROGRAM);
        assertShows("Greška u početnom bloku... 0", tap("Decode", 31, 341, 109));
        assertEquals("", WorkActivity.PROGRAM);
    }

    @Test
    public void acceptsALoopProgram() throws Exception {
        assertShows("Kodovi: 3\nPETLJA\nNaprijed\nLijevo\n", tap("Decode", 327, 31, 109));
        assertEquals("[327,31,109]", WorkActivity.PROGRAM);
    }

    @Test
    public void readsARowFromItsRightEnd() throws Exception {
        assertShows("START\nLijevo\nNaprijed\n", tap("Decode", 31, 109, 341));
        assertEquals("[341,109,31]", WorkActivity.PROGRAM);
        assertShows("PETLJA\nDesno\nNaprijed\n", tap("Decode", 31, 103, 327));
        assertEquals("[327,103,31]", WorkActivity.PROGRAM);
    }

    @Test
    public void rejectsCodesThatAreNoCommand() throws Exception {
        assertShows("Ima nepoznatih kodova!\nSTART\n47\n", tap("Decode", 341, 47));
        assertEquals("", WorkActivity.PROGRAM);
        assertShows("Ima nepoznatih kodova!\nPETLJA\n47\n", tap("Decode", 327, 47));
        assertEquals("", WorkActivity.PROGRAM);
    }

    @Test
    public void keepsAPhotoWithoutCodes() throws Exception {
        assertShows("Kodovi: 0", tap("Decode"));
        phone.step("Decode", null);
        assertShows("Kodovi: 0", phone.status());
    }

    @Test
    public void skipsARingThatIsNoTopCode() throws Exception {
        assertShows("Kodovi: 2\nSTART\nNaprijed\n", tap("Decode", 341, 0b1111, 31));
        assertEquals("[341,31]", WorkActivity.PROGRAM);
    }
}
