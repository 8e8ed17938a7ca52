/*
 * Exercises FirebaseDatabaseUtils and GeoFireUtils the way the page does. Each action gets a JSON
 * array of arguments through exec, and the javascript calls the app sends back are read through
 * page(). A write answers with a "salvo" call that carries the key it used, and a read answers
 * with "lido". Monitoring and geo queries send one call per event. The assertions rely on page()
 * returning only the calls made since it was last read, so each step drains it before the next
 * step is checked.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DatabaseTest extends AppHarness {

    /**
     * The arguments are path, key, value, a flag, then the success and error rules with their
     * params. uid and value are spliced in raw, so callers pass "null" or a quoted string for the
     * key and literal JSON for the value. The return is the key that was written.
     */
    private static String write(String path, String uid, String value) {
        return exec("FirebaseDatabaseUtils", "writeData", "[\"" + path + "\"," + uid + "," + value + ",true,\"salvo\",[\"\"],\"erro\",[\"\"]]");
    }

    /**
     * The filter is spliced in raw as JSON or null, while type and key are quoted. The tests pass
     * "F" with a child name, and the results then come ordered by that child.
     */
    private static void read(String path, String filter, String type, String key) {
        exec("FirebaseDatabaseUtils", "readData", "[\"form\",\"lido\",[\"\"],\"" + path + "\"," + filter + ",\"" + type + "\",\"" + key + "\",\"erro\",[\"\"]]");
    }

    @Test
    public void writesAndReadsOrderedAndFiltered() {
        assertEquals("true", exec("FirebaseDatabaseUtils", "connect", "[]"));
        String ana = write("clientes", "null", "{\"nome\":\"Ana\",\"idade\":30}");
        String bia = write("clientes", "null", "{\"nome\":\"Bia\",\"idade\":25}");
        // Keys generated for a null uid sort in creation order, which is what puts the first write
        // before the second.
        assertTrue(ana.compareTo(bia) < 0);
        List<String> calls = page();
        assertTrue(calls.get(0).contains("\"funName\":\"salvo\",\"funArgs\":[\"" + ana + "\"]"));
        assertTrue(calls.get(1).contains("\"funArgs\":[\"" + bia + "\"]"));

        // Ordered by idade, the entry aged 25 comes before the one aged 30, so first:1 returns
        // only the younger one.
        read("clientes", "{\"first\":1}", "F", "idade");
        String read = page().get(0);
        assertTrue(read, read.contains("\"funName\":\"lido\"") && read.contains("Bia"));
        assertFalse(read.contains("Ana"));

        // startAt 26 skips the entry aged 25 and keeps the one aged 30.
        read("clientes", "{\"startAt\":26}", "F", "idade");
        read = page().get(0);
        assertTrue(read.contains("Ana") && !read.contains("Bia"));

        write("numeros", "\"n\"", "42");
        read("numeros/n", "null", "", "");
        // This uses get(1) because the write's "salvo" call comes first. Reading a leaf wraps its
        // value under its own key, which gives {"n":42}.
        assertTrue(page().get(1).contains("\"funArgs\":[{\"n\":42}]"));

        read("nada/aqui", "null", "", "");
        // A path with no data still reaches the success rule, with an empty object.
        assertTrue(page().get(0).contains("\"funArgs\":[{}]"));
    }

    @Test
    public void listsAreStoredAndReadBackAsJsonArrays() {
        exec("FirebaseDatabaseUtils", "connect", "[]");
        write("pedidos", "\"p1\"", "{\"itens\":[{\"nome\":\"cafe\"},{\"nome\":\"pao\"}],\"notas\":[1,null,3]}");
        write("pedidos", "\"p2\"", "[\"a\",\"b\"]");
        List<String> saved = page();
        assertTrue(saved.get(0).contains("\"funName\":\"salvo\",\"funArgs\":[\"p1\"]"));
        assertTrue(saved.get(1).contains("\"funName\":\"salvo\",\"funArgs\":[\"p2\"]"));

        read("pedidos", "null", "", "");
        String read = page().get(0);
        assertTrue(read, read.contains("\"itens\":[{\"nome\":\"cafe\"},{\"nome\":\"pao\"}]"));
        assertTrue(read, read.contains("\"notas\":[1,null,3]") && read.contains("\"p2\":[\"a\",\"b\"]"));
        read("pedidos/p1/itens", "null", "", "");
        assertTrue(page().get(0).contains("\"funArgs\":[{\"itens\":[{\"nome\":\"cafe\"},{\"nome\":\"pao\"}]}]"));
    }

    @Test
    public void monitoringStreamsAddedChangedAndRemovedUntilStopped() {
        exec("FirebaseDatabaseUtils", "connect", "[]");
        String ana = write("monitorados", "null", "{\"nome\":\"Ana\"}");
        write("monitorados", "null", "{\"nome\":\"Bia\"}");
        page();

        // Starting to monitor replays each existing child as an "A" event, in key order, with its
        // value and key.
        exec("FirebaseDatabaseUtils", "monitoring", "[\"form\",\"evento\",[\"\"],\"monitorados\",\"null\",\"\",\"\"]");
        List<String> events = page();
        assertEquals(2, events.size());
        assertTrue(events.get(0).contains("\"funArgs\":[\"A\",{\"nome\":\"Ana\"},\"" + ana + "\"]"));
        assertTrue(events.get(1).contains("\"A\",{\"nome\":\"Bia\"}"));

        write("monitorados", "\"" + ana + "\"", "{\"nome\":\"Ana Maria\"}");
        assertTrue(page().get(0).contains("\"funArgs\":[\"U\",{\"nome\":\"Ana Maria\"},\"" + ana + "\"]"));
        // Writing an empty object deletes the child, which is reported as "D" with the value it
        // last had.
        write("monitorados", "\"" + ana + "\"", "{}");
        assertTrue(page().get(0).contains("\"funArgs\":[\"D\",{\"nome\":\"Ana Maria\"},\"" + ana + "\"]"));

        exec("FirebaseDatabaseUtils", "stopMonitoring", "[\"monitorados\"]");
        write("monitorados", "null", "{\"nome\":\"Caio\"}");
        assertEquals(1, page().size());
    }

    private static void position(String key, double latitude) {
        exec("GeoFireUtils", "setPosition", "[\"form\",\"posicao\",[\"\"],\"lugares\",\"" + key + "\"," + latitude + ",-46.63]");
    }

    @Test
    public void geoQueryReportsKeysEnteringAndLeavingTheRadius() {
        position("perto", -23.541);
        position("longe", -23.1);
        assertTrue(page().get(0).contains("\"funName\":\"posicao\",\"funArgs\":[true]"));
        // A rule given as the string "null" sends no callback at all.
        exec("GeoFireUtils", "setPosition", "[\"form\",\"null\",[\"\"],\"lugares\",\"sem-regra\",-10,-46.63]");
        assertTrue(page().isEmpty());

        exec("GeoFireUtils", "watch", "[\"form\",\"geo\",[\"\"],\"lugares\",-23.55,-46.63,10]");
        List<String> events = page();
        assertEquals(1, events.size());
        // Only perto, about 1 km from the centre, is inside the radius; longe, about 50 km away,
        // never enters.
        assertTrue(events.get(0).contains("\"funArgs\":[\"enter\",{\"l\":[-23.541,-46.63]},\"perto\"]"));

        position("perto", -23.1);
        assertTrue(page().toString().contains("\"funArgs\":[\"exit\",{},\"perto\"]"));

        exec("GeoFireUtils", "stopWatching", "[]");
        position("perto", -23.55);
        assertEquals(1, page().size());
    }
}
