/*
 * Tests CarPlayModule under Robolectric. Each test writes a parts template into a temporary
 * folder, builds the module on that folder and invokes its actions by name with a FakeSender. The
 * tests check the returned status type, the module's parts and partStates, and the requests the
 * module sends.
 */
package app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.apkinfo.ErrorCode;
import common.apkinfo.NamedHandler;
import common.apkinfo.Status;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarPlayModuleTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Header line shared by both templates, with type "t" and colours GOLD and RED.
     */
    static final String HEADER = "type=\"t\";typeName=\"T\";width=\"400\";height=\"200\";colors=\"GOLD,RED\"\n";

    CarPlayModule module(String template) throws Exception {
        // The template is written in GB2312 as parts_t.set in the folder that is given to the
        // module as its path.
        Files.write(new File(dir.getRoot(), "parts_t.set").toPath(), template.getBytes("GB2312"));
        return new CarPlayModule(null, null, 3, "m", dir.getRoot().getPath(), "pkg");
    }

    static Status run(CarPlayModule m, String name, String param, FakeSender s) {
        // Uses the first action whose name matches and passes it the FakeSender; a missing action
        // fails the test.
        for (NamedHandler h : m.getActions()) {
            if (h.matchesName(name)) {
                return h.handler.create(name, param, "", 0, '\1', null, s, null);
            }
        }
        throw new AssertionError("no handler " + name);
    }

    @Test
    public void anIncompleteTemplateDefinesNoPage() throws Exception {
        // Only the FRONT section is present, so selecting type "t" fails with UNKNOWN, leaves the
        // parts incomplete and sends nothing.
        CarPlayModule m = module(HEADER + "[FRONT]\ncategory=\"BODY\";z=\"0\"\n");
        FakeSender s = new FakeSender();
        assertEquals(ErrorCode.UNKNOWN, run(m, "Car.Play.CarType.Select", "t", s).type);
        assertFalse(m.parts.isComplete());
        assertTrue(s.sent.isEmpty());
    }

    @Test
    public void partSelectColoursEveryDoorAndTheSameChoiceRevertsIt() throws Exception {
        CarPlayModule m = module(HEADER + "[FRONT]\n[BACK]\n[SIDE]\n[TOP]\n[STEREO]\ncategory=\"BODY\";z=\"0\"\n");
        // prefix is set directly to "t" instead of through Car.Play.CarType.Select.
        m.prefix = "t";
        FakeSender s = new FakeSender();
        assertEquals(ErrorCode.OK, run(m, "Car.Play.Part.Select", "Door.Red", s).type);
        // Door.Red must colour red exactly the four parts whose type starts with DOOR and mark
        // them selected, leaving the rest GOLD.
        int doors = 0;
        for (Object o : m.partStates) {
            PartSpec p = (PartSpec) o;
            boolean door = p.partType.toString().startsWith("DOOR");
            assertEquals(door ? Color.RED : Color.GOLD, p.color);
            assertEquals(door, p.selected);
            doors += door ? 1 : 0;
        }
        assertEquals(4, doors);

        // Repeating the same choice restores GOLD and clears every selection; the two selections
        // produce two Form.Invalidate requests in all.
        run(m, "Car.Play.Part.Select", "Door.Red", s);
        for (Object o : m.partStates) {
            assertEquals(Color.GOLD, ((PartSpec) o).color);
            assertFalse(((PartSpec) o).selected);
        }
        assertEquals(2, s.data("Form.Invalidate").size());
    }
}
