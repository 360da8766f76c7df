/*
 * Builds the profile reader from a file path; when the name contains '.epf' in any case, directory
 * and base name come from the path, so 'keys/user.EPF' gives 'keys' and 'user'. The file is opened
 * and closed inside the constructor.
 */
package com.solrator.toolkit.credentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class FileProfileReader extends BaseProfileReader
{
	FileProfileReader(String filePath) throws FileNotFoundException
	{
		super();

		File file = new File(filePath);
		String fileName = file.getName();
		int pos = fileName.toLowerCase().lastIndexOf(".epf");
		if(pos >= 0)
		{
			directory = file.getParent();
			baseName  = fileName.substring(0, pos);
		}

		FileInputStream fis = new FileInputStream(filePath);
		reader = new ApfReader(fis);
		try { fis.close(); } catch (Exception e) {}
	}


	@Override
	CredentialReaderType getKind()
	{
		return CredentialReaderType.FILENAME_PROFILE_READER;
	}
}
