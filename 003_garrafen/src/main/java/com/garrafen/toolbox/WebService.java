/*
 * Talks to a remote HTTPS service for the toolbox: it signs users in, lists firmware releases and
 * streams firmware files, reads the product list, reads, creates, updates and links devices, and
 * downloads license files. Every request sends one shared User-Agent string built at class load,
 * and JSON in both directions goes through a Gson built by getGson. Calls that take a username and
 * password send them as HTTP Basic credentials. On any status other than 200 these calls read the
 * error body as a ServiceError and throw it inside a ServiceErrorException, which callers can
 * catch as an IOException.
 */
package com.garrafen.toolbox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garrafen.toolbox.webservice.Project;
import com.garrafen.toolbox.webservice.Release;
import com.garrafen.toolbox.webservice.ReleaseFile;
import com.garrafen.toolbox.webservice.ServiceError;
import com.garrafen.toolbox.webservice.ServiceErrorException;
import com.garrafen.toolbox.webservice.auth.Session;
import com.garrafen.toolbox.webservice.devices.DeviceAssociationResponse;
import com.garrafen.toolbox.webservice.devices.DeviceCreateResponse;
import com.garrafen.toolbox.webservice.devices.DeviceUpdateResponse;
import com.garrafen.toolbox.webservice.devices.ScripTouchDevice;
import com.garrafen.toolbox.webservice.devices.ScripTouchProduct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class WebService {
	
	private static final Logger LOGGER = Logger.getLogger(WebService.class.getName());
	private static final String FIRMWARE_URL = "https://services.toolbox.example/releases/firmware";
	private static final String AUTH_URL = "https://services.toolbox.example/auth";
	private static final String LICENSE_URL = "https://services.toolbox.example/licenses/licensefile";
	private static final String DEVICE_URL = "https://services.toolbox.example/devices";
	/**
	 * Set once in the static block below and sent as the User-Agent header on every request.
	 */
	private static final String USER_AGENT;
	/**
	 * Product list held between calls; getProducts returns it without a request whenever it is
	 * non-null.
	 */
	private static List<ScripTouchProduct> products = null;
	
	static {
		final Properties props = new Properties();
		// Version parts come from toolbox.properties next to this class on the classpath; if
		// reading fails the warning is logged and each missing key is appended as the text null.
		try (final InputStream in = WebService.class.getResourceAsStream("toolbox.properties")) {
			props.load(in);
		} catch (final IOException exception) {
			LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.errors.versionproperties"), exception);
		}
		// The result has the shape ScripTouchToolbox/major.minor.release (os name; os version; os
		// arch; java vendor; java version).
		USER_AGENT = new StringBuilder("ScripTouchToolbox/")
			.append(props.getProperty("version.major")).append(".").append(props.getProperty("version.minor")).append(".").append(props.getProperty("version.release")).append(" ")
			.append("(").append(System.getProperty("os.name")).append("; ").append(System.getProperty("os.version")).append("; ").append(System.getProperty("os.arch")).append("; ").append(System.getProperty("java.vendor")).append("; ").append(System.getProperty("java.version")).append(")")
		.toString();
	}
	
	/**
	 * Only static members; the private constructor blocks instances.
	 */
	private WebService() {}

	static Session authenticateUser(final String username, final String password) throws IOException {
		// The authenticated get already throws ServiceErrorException for a non-200 reply, so only
		// a 200 body reaches Gson here.
		try (final BufferedReader in = new BufferedReader(new InputStreamReader(get(WebService.AUTH_URL, username, password)))) {
			return WebService.getGson().fromJson(in, Session.class);
		}
	}

	static List<Release> getRelevantFirmwareVersions(final String product, final String rev) throws IOException {
		final List<Release> relevant = new ArrayList<>();
		// Files are named product_rev, so product X1 and rev B give X1_B, which also matches a
		// file named x1_b because the test ignores case.
		final String targetFile = product + "_" + rev;
		try (final BufferedReader in = new BufferedReader(new InputStreamReader(get(WebService.FIRMWARE_URL), UTF_8))) {
			// Fetches the whole release list without credentials and keeps each release holding a
			// matching file, in the service's order; a release is added once for every matching
			// file it holds.
			for (final Release release : WebService.getGson().fromJson(in, Project.class).getReleases()) {
				for (final ReleaseFile file : release.getFiles()) {
					if (file.getName().equalsIgnoreCase(targetFile)) {
						relevant.add(release);
					}
				}
			}
		}
		return relevant;
	}
	
	static ScripTouchDevice getDevice(final String serialNumber) {
		// The serial number is lower-cased into the path; any IOException, including an HTTP error
		// status that makes getInputStream throw, yields null instead of an exception.
		try (final BufferedReader in = new BufferedReader(new InputStreamReader(WebService.get(WebService.DEVICE_URL + "/" + serialNumber.toLowerCase()), UTF_8))) {
			return WebService.getGson().fromJson(in, ScripTouchDevice.class);
		} catch (final IOException ex) {
			return null;
		}
	}
	
	static List<ScripTouchProduct> getProducts() throws IOException {
		if (WebService.products != null) {
			return WebService.products;
		}
		// Parsed through a TypeToken because a plain class literal cannot carry the list's element
		// type.
		try (final BufferedReader in = new BufferedReader(new InputStreamReader(WebService.get(WebService.DEVICE_URL + "/products"), UTF_8))) {
			return WebService.getGson().fromJson(in, new TypeToken<ArrayList<ScripTouchProduct>>(){}.getType());
		}
	}

	/**
	 * Basic credentials are user:password as UTF-8 bytes in Base64; for example user a and
	 * password b give YTpi.
	 */
	private static String encodeAuthorization(final String username, final String password) {
		return Base64.getEncoder().encodeToString((username + ":" + password).getBytes(UTF_8));
	}
	
	static ScripTouchDevice updateDevice(final ScripTouchDevice device, final String username, final String password) throws IOException {
		// The device's UUID picks the record that the PUT replaces.
		final URL url = new URL(WebService.DEVICE_URL + "/" + device.getUuid());
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// All headers and the method must be set before getOutputStream below opens the
		// connection; setting them afterwards raises IllegalStateException.
		connection.setRequestProperty("Authorization", "Basic " + WebService.encodeAuthorization(username, password));
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setRequestProperty("User-Agent", WebService.USER_AGENT);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestMethod("PUT");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		
		// Closing the writer completes the JSON body before the status is read; getGson writes
		// null fields, so unset fields go out as explicit nulls.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), UTF_8))) {
			WebService.getGson().toJson(device, out);
		}
		connection.connect();
		
		final int responseCode = connection.getResponseCode();
		// Only 200 counts as success; the reply wraps the stored device, which is returned.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8))) {
				final DeviceUpdateResponse response = WebService.getGson().fromJson(in, DeviceUpdateResponse.class);
				return response.getDevice();
			}
		} else {
			// Any other status: the error body is parsed as a ServiceError and thrown as a
			// ServiceErrorException.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), UTF_8))) {
				final ServiceError error = WebService.getGson().fromJson(in, ServiceError.class);
				throw new ServiceErrorException(error);
			}
		}
	}
	
	static ScripTouchDevice insertDevice(final ScripTouchDevice device, final String username, final String password) throws IOException {
		// Same exchange as updateDevice, but it POSTs to the collection URL and reads the reply as
		// a DeviceCreateResponse.
		final URL url = new URL(WebService.DEVICE_URL);
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Authorization", "Basic " + WebService.encodeAuthorization(username, password));
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setRequestProperty("User-Agent", WebService.USER_AGENT);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), UTF_8))) {
			WebService.getGson().toJson(device, out);
		}
		connection.connect();
		
		final int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8))) {
				final DeviceCreateResponse response = WebService.getGson().fromJson(in, DeviceCreateResponse.class);
				return response.getDevice();
			}
		} else {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), UTF_8))) {
				final ServiceError error = WebService.getGson().fromJson(in, ServiceError.class);
				throw new ServiceErrorException(error);
			}
		}
	}
	
	static void associateDevice(final String serialNumber, final int organizationId, final String username, final String password) throws IOException {
		// Links a device to an organization by serial number; for example id 7 and serial ab12
		// post to DEVICE_URL/organization/7/ab12 with no body.
		final URL url = new URL(WebService.DEVICE_URL + "/organization/" + organizationId + "/" + serialNumber);
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Authorization", "Basic " + WebService.encodeAuthorization(username, password));
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setRequestProperty("User-Agent", WebService.USER_AGENT);
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.connect();
		
		final int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8))) {
				WebService.getGson().fromJson(in, DeviceAssociationResponse.class);
			}
		} else {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), UTF_8))) {
				final ServiceError error = WebService.getGson().fromJson(in, ServiceError.class);
				throw new ServiceErrorException(error);
			}
		}
	}
	
	static InputStream getFirmwareFile(final Release release, final String product, final String rev) throws IOException {
		// Uses the same product_rev name as the release filter plus the release id, fetched
		// without credentials; the caller owns the returned stream and must close it.
		return WebService.get(WebService.FIRMWARE_URL + "/" + product + "_" + rev + "/" + release.getId());
	}
	
	static File getLicenseFile(final String username, final String password) throws IOException {
		final URL url = new URL(WebService.LICENSE_URL);
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Authorization", "Basic " + WebService.encodeAuthorization(username, password));
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setRequestProperty("User-Agent", WebService.USER_AGENT);

		// getResponseCode opens the connection as a plain GET, since no method or body is set.
		final int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			try (final InputStream in = connection.getInputStream()) {
				final String disposition = connection.getHeaderField("Content-Disposition");
				// Fallback name stamped with local time to the second, used when the header gives
				// no name.
				String fileName = "license-file-unknown-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
	            if (disposition != null) {
	                // Takes the text after the last '='; for example attachment; filename=site.lic
	                // yields site.
	                final int index = disposition.lastIndexOf('=');
	                if (index >= 0) {
	                    // Name after '=', without its four-character extension
	                    fileName = disposition.substring(index + 1, disposition.length() - 4);
	                }
	            }
	            // createTempFile inserts generated characters between the prefix and .lic, so the
	            // saved name is fileName, then a generated part, then .lic.
	            final File file = File.createTempFile(fileName, ".lic");
	            try (OutputStream out = new FileOutputStream(file)) {
	                // Copies the whole body; the file stays on disk for the caller.
	                in.transferTo(out);
	            }
	            return file;
			}
		} else {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
				final ServiceError error = WebService.getGson().fromJson(in, ServiceError.class);
				throw new ServiceErrorException(error);
			}
		}
		
	}

	/**
	 * Unauthenticated GET; on an HTTP error status getInputStream throws, so callers see a plain
	 * IOException rather than a ServiceErrorException.
	 */
	private static InputStream get(final String path) throws IOException {
		final URL url = new URL(path);
		final URLConnection connection = url.openConnection();
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setRequestProperty("User-Agent", WebService.USER_AGENT);
		return connection.getInputStream();
	}
	
	/**
	 * Authenticated GET; a 200 returns the open body stream for the caller to close, and any other
	 * status is thrown as a ServiceErrorException.
	 */
	private static InputStream get(final String path, final String username, final String password) throws IOException {
		final URL url = new URL(path);
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(UTF_8)));
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setRequestProperty("User-Agent", WebService.USER_AGENT);
		
		final int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			return connection.getInputStream();
		} else {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
				final ServiceError error = WebService.getGson().fromJson(in, ServiceError.class);
				throw new ServiceErrorException(error);
			}
		}
	}
	
	/**
	 * Builds a fresh Gson on each call: dates go through DateSerializer, output is indented and
	 * null fields are written.
	 */
	public static Gson getGson() {
		final GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class, new DateSerializer());
		builder.setPrettyPrinting();
		builder.serializeNulls();
		return builder.create();
	}

}
