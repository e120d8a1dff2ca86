/*
 * This test runs the config tool's main with the user.dir property pointed at a temporary project
 * layout. It then parses the written ormlite_config.txt with ORMLite's own loader and checks which
 * tables it declares, in what order.
 */
package cz.velvizo.whatsnew.database;

import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.DatabaseTableConfigLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The build-time tool run from a project root (README): it writes the table config of the four
 * model classes into the project's res/raw, in the form ORMLite reads back.
 */
public class QeDatabaseConfigUtilTest {

    @Rule
    public TemporaryFolder fProject = new TemporaryFolder();

    @Test
    public void writesTheModelTablesIntoTheProjectsRawResources() throws Exception {
        File lRoot = fProject.getRoot();
        new File(lRoot, "src/main/res/raw").mkdirs();
        String lDir = System.getProperty("user.dir");
        // The tool is expected to resolve src/main/res/raw against user.dir. The finally block
        // restores the property even when main throws, so later code in the same JVM sees the real
        // directory.
        System.setProperty("user.dir", lRoot.getPath());
        try {
            QeDatabaseConfigUtil.main(new String[0]);
        } finally {
            System.setProperty("user.dir", lDir);
        }

        List<String> lTables = new ArrayList<>();
        try (BufferedReader lIn = new BufferedReader(new FileReader(new File(lRoot, "src/main/res/raw/ormlite_config.txt")))) {
            for (DatabaseTableConfig<?> lConfig : DatabaseTableConfigLoader.loadDatabaseConfigFromReader(lIn)) {
                lTables.add(lConfig.getTableName());
            }
        }
        // List equality compares order, so the file must list the tables in exactly this order.
        assertEquals(Arrays.asList("Contacts", "Conversations", "Questions", "AddressBookContacts"), lTables);
    }
}
