/*
 * Writes the ORMLite table configuration for the four persisted model classes when run as a
 * standalone program. The target path under src/main/res/raw is resolved against the user.dir
 * working directory, so it must be started where that folder exists. Any existing file there is
 * deleted before OrmLiteConfigUtil writes a new one.
 */
package cz.velvizo.whatsnew.database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import cz.velvizo.whatsnew.model.QeAddressBookContact;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeQuestion;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class QeDatabaseConfigUtil extends OrmLiteConfigUtil {

	private static final Class<?>[] classes = new Class[] { 
			QeContact.class,
			QeConversation.class,
			QeQuestion.class,
			QeAddressBookContact.class
	};

	public static void main(String[] args) throws IOException, SQLException {
		
		String configPath;
		
		// replace any previously generated config file
		configPath = System.getProperty("user.dir") + "/src/main/res/raw/ormlite_config.txt";

		File file = new File(configPath);
		if (file.exists()) {
			file.delete();
			file = new File(configPath);
		}
		
		OrmLiteConfigUtil.writeConfigFile(file, classes);
	}	
}
