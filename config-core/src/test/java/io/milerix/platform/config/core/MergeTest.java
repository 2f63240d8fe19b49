/*
 * Writes temporary configuration files, runs ConfigServiceUtil.mergeValue with additions, deletes,
 * overwrite updates and change-log renames, and checks the status, the per-item results and the
 * file text. Running the same request against a properties file and a JSON file shows that a merge
 * is all or nothing: if one item fails, the file stays byte for byte as it was. The other tests
 * pin how comments in properties files and moved XML tags are written.
 */
package io.milerix.platform.config.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.config.common.model.RequestAdditions;
import io.milerix.platform.config.common.model.RequestChangeLog;
import io.milerix.platform.config.common.model.RequestDeletes;
import io.milerix.platform.config.common.model.RequestUpdates;
import io.milerix.platform.config.common.model.Status;
import io.milerix.platform.config.common.model.UpdType;
import io.milerix.platform.config.common.model.requests.MergeConfigRequest;
import io.milerix.platform.config.common.model.response.MergeResponse;
import io.milerix.platform.config.core.util.ConfigServiceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * One item of each kind; the change log lists the candidate keys absent and old, both to be
     * renamed to renamed.
     */
    private static MergeConfigRequest request(File file) {
        return new MergeConfigRequest().setSourcePath(file.getPath())
                .setIncrementalAdditions(new ArrayList<>(Arrays.asList(new RequestAdditions().setKey("added").setValue("1"))))
                .setIncrementalDeletes(new ArrayList<>(Arrays.asList(new RequestDeletes().setKey("gone"))))
                .setIncrementalUpdates(new ArrayList<>(Arrays.asList(new RequestUpdates().setKey("kept")
                        .setUpdatedValue("new").setUpdatedType(UpdType.OVERWRITE))))
                .setChangeLog(new ArrayList<>(Arrays.asList(new RequestChangeLog()
                        .setKey(new ArrayList<>(Arrays.asList("absent", "old"))).setUpdatedKey("renamed"))));
    }

    @Test
    public void additionsDeletesUpdatesAndRenamesAreWrittenTogether() throws Exception {
        File file = file("a.properties", "# the kept key\nkept = v\ngone = x\nold = o\n");
        MergeResponse response = ConfigServiceUtil.mergeValue(request(file));

        assertEquals(Status.SUCCESS, response.getStatus());
        // Four results, one for each item in the request.
        assertEquals(4, response.getResult().size());
        String written = read(file);
        // renamed takes the value of old, so the candidate key absent, which is not in the file,
        // is passed over.
        assertTrue(written, written.contains("kept = new") && written.contains("added = 1") && written.contains("renamed = o"));
        assertTrue(written, !written.contains("gone") && !written.contains("old"));
    }

    @Test
    public void oneFailedItemLeavesTheFileAsItWas() throws Exception {
        File file = file("a.json", "{\"kept\": \"v\", \"old\": {\"x\": 1}}");
        // The JSON file has no key gone, so only the delete can fail.
        MergeResponse response = ConfigServiceUtil.mergeValue(request(file));

        assertEquals(Status.FAILURE, response.getStatus());
        assertEquals("gone", response.getError().get(0).getKey());
        // The other three items still report results even though nothing is written.
        assertEquals(3, response.getResult().size());
        assertEquals("{\"kept\": \"v\", \"old\": {\"x\": 1}}", read(file));
    }

    @Test
    public void aDeletedKeysCommentStaysALineOfItsOwnAboveTheNextKey() throws Exception {
        File file = file("b.properties", "# c0\ngone = x\n# c1\nkept = v\n");
        MergeConfigRequest request = new MergeConfigRequest().setSourcePath(file.getPath())
                .setIncrementalDeletes(new ArrayList<>(Arrays.asList(new RequestDeletes().setKey("gone"))));

        assertEquals(Status.SUCCESS, ConfigServiceUtil.mergeValue(request).getStatus());
        // Line endings are normalised because the writer uses the platform separator; the deleted
        // key's line disappears while both comments keep lines of their own.
        assertEquals("# c0\n# c1\nkept = v\n", read(file).replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void aRenamedXmlTagMovesUnderTheNewPath() throws Exception {
        File file = file("server.xml", "<Server><Service><Connector port=\"8080\"/></Service><Engine/></Server>");
        MergeConfigRequest request = new MergeConfigRequest().setSourcePath(file.getPath())
                .setChangeLog(new ArrayList<>(Arrays.asList(new RequestChangeLog()
                        .setKey(new ArrayList<>(Arrays.asList("/Server/Service/Connector"))).setUpdatedKey("/Server/Engine"))));

        assertEquals(Status.SUCCESS, ConfigServiceUtil.mergeValue(request).getStatus());
        // The Connector element keeps its attribute under Engine, Service is left empty, and no
        // XML declaration is written because the source had none.
        assertEquals("<Server><Service/><Engine><Connector port=\"8080\"/></Engine></Server>", read(file));
    }
}
