package com.teltatec.gte.adapter.idp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.gte.adapter.data.DeviceUser;
import com.teltatec.gte.adapter.data.DeviceUserProfile;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses the client JSON into the profile type given at construction, then hands it to the
 * strategy set before saving.
 */
public class DeviceProfileContext {
	private SaveDeviceProfileStrategy saveDeviceProfileStrategy;
	private DeviceUserProfile deviceUserProfile;
	private Log log = LogFactory.getLog(this.getClass());
	private boolean debugLoggingEnabled = false;

	public DeviceProfileContext(DeviceUserProfile deviceUserProfile) {
		this.deviceUserProfile = deviceUserProfile;
	}

	public void setDebugLoggingEnabled(boolean debugLoggingEnabled) {
		this.debugLoggingEnabled = debugLoggingEnabled;
	}

	public void setSaveDeviceProfileStrategy(SaveDeviceProfileStrategy saveDeviceProfileStrategy) {
		this.saveDeviceProfileStrategy = saveDeviceProfileStrategy;
	}

	/**
	 * The concrete class of the passed profile picks the target type, so a DeviceUserProfileScim
	 * input parses as the SCIM subclass.
	 */
	private boolean mapJson(String jsonInput) {
		try {
			ObjectMapper objMapper = Util.getObjectMapper();
			// Replaces the instance; on a parse failure the original empty profile is kept and
			// nothing is saved.
			this.deviceUserProfile = objMapper.readValue(jsonInput, this.deviceUserProfile.getClass());
			return true;

		} catch (IOException ex) {
			log.error(ex.getMessage());
			String stacktrace = ExceptionUtils.getStackTrace(ex);
			log.debug(stacktrace);
			return false;
		}
	}

	public boolean saveDeviceProfile(String jsonInput, String userid) {
		if (!mapJson(jsonInput)) {
			return false;
		}
		// Null when the JSON has no deviceUserSeen; a user then gets a new one.
		DeviceUser deviceUser = this.deviceUserProfile.deviceUserSeen;

		if (userid != null && !userid.equals("")) {
			if (deviceUser == null) {
				deviceUser = new DeviceUser();
			}
			// Record the device against the user in the SSO context; the SSO input username is only used when there is none.
			deviceUser.username = userid;
			this.deviceUserProfile.deviceUserSeen = deviceUser;
		}

		// A strategy must be set first, or this throws NullPointerException.
		return saveDeviceProfileStrategy.save(this.deviceUserProfile);
	}
}
