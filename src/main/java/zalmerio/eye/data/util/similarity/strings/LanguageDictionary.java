/*
 * Loads a gzip-compressed word list, one word per line, into an in-memory set when constructed,
 * and answers exact, case-sensitive membership lookups against it.
 */
package zalmerio.eye.data.util.similarity.strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class LanguageDictionary {
	
	public static final String DICTIONARY_FILE 
		= Configuration.ZALMERIO_ROOT_PATH + "conf/general/similarity/lang/en_US.gz";
	
	protected static final Logger log = Logger.getLogger(LanguageDictionary.class);
	
	protected HashSet dictionary = new HashSet();

	public LanguageDictionary() {
		init();
	}
	
	/**
	 * Replaces the set before reading, so calling this again reloads from scratch. A failure to
	 * open or read is logged, not thrown: the set keeps whatever lines were read so far, and is
	 * empty if the file could not be opened, so checkWord then returns false.
	 */
	public void init() {
		File f = new File(DICTIONARY_FILE);
		BufferedReader br = null;
		dictionary = new HashSet();
		try {
			br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
			String word = null;
			while((word = br.readLine()) != null) {
				dictionary.add(word);
			}
		} catch(Exception e) {
			log.error("Failed to load dictionary file from " + f.getName(), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch(IOException e) {}
			}
		}
	}
	
	public boolean checkWord(String word) {
		return dictionary.contains(word);
	}

}
