/*
 * Writes each device profile as one line of JSON appended to a configured file. save hands the
 * profile to writeToFile and turns an IOException into false. writeToFile serialises with the
 * shared object mapper and reports success only when the print writer recorded no error.
 */
package com.teltatec.gte.adapter.idp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.gte.adapter.data.DeviceUserProfile;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @brief Saves user device to file.
 *
 */
public class FileSaveDeviceProfileStrategy implements SaveDeviceProfileStrategy {
	private Log log = LogFactory.getLog(this.getClass());
	private boolean debugLoggingEnabled = false;
	private String filelocation;
	
	public FileSaveDeviceProfileStrategy(String filelocation, boolean isDebugLoggingEnabled) {
		this.filelocation = filelocation;
		this.debugLoggingEnabled = isDebugLoggingEnabled;
	}
	
	public void setEnableDebugLogging(boolean isEnabled) {
		this.debugLoggingEnabled = isEnabled;
	}

	@Override
	public boolean save(DeviceUserProfile deviceUserProfile) {

		try {
			return writeToFile(deviceUserProfile);

		} catch (IOException ex) {
			log.error(ex.getMessage());
			log.debug(ex.getStackTrace());
			return false;
		}
	}
	
	private boolean writeToFile(DeviceUserProfile deviceUserProfile) throws IOException {

		PrintWriter out = null;
		BufferedWriter bw = null;
		FileWriter fw = null;
		boolean success = false;

		try {
			ObjectMapper objMapper = Util.getObjectMapper();
			// The true flag opens the file for appending, so each profile adds a line and earlier
			// lines stay.
			fw = new FileWriter(this.filelocation, true);
			bw = new BufferedWriter(fw);
			out = new PrintWriter(bw, true);

			String userDeviceProfileString = objMapper.writeValueAsString(deviceUserProfile);
			if (debugLoggingEnabled) {
				log.debug("Log entry: " + userDeviceProfileString);
			}

			out.println(userDeviceProfileString);
			// PrintWriter does not throw on write errors, so checkError, which also flushes, is
			// the only signal that the line reached the file writer.
			success = !out.checkError();

		} catch (IOException e) {
			log.error(e.getMessage());
			log.debug(e.getStackTrace());

		} finally {
			// Closing the PrintWriter closes the writers it wraps, so the two closes after it act
			// on streams that are already closed.
			if(out != null)
				out.close();

			if(bw != null)
				bw.close();

			if(fw != null)
				fw.close();

			// Returning here also swallows any other failure from the write.
			return success;
		}
	}
}
