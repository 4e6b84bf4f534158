package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.handlers.ValidationReport;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ModelValidation {

	/**
	 * Reads a JSON metamodel from the classpath, relative to EmsServerModel. Throws IOException
	 * when the resource is absent. The stream is closed even if parsing fails.
	 */
	public static JSONObject loadMetamodel(String resorcePath) throws IOException {
		InputStream is = EmsServerModel.class.getResourceAsStream(resorcePath);

		if (is == null) {
			throw new IOException(resorcePath + " not found.");
		}

		try {
			// A resource whose top-level JSON is not an object fails here with ClassCastException.
			return (JSONObject) JSONValue.parse(new InputStreamReader(is));
		}
		finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Maps a model version to its metamodel resource. Only major version 1 is supported, and every
	 * minor version of 1 maps to the same file. Null, EMPTY or any other major version throws
	 * IllegalArgumentException.
	 */
	public static String findMetamodelSupporting(Version v) throws IOException {
		if (v == null || Version.EMPTY.equals(v)) {
			throw new IllegalArgumentException("Bad model version.");
		}
		if (v.getMajor() == 1) {
			return "/ems_metamodel_1.mm";
		}
		else {
			throw new IllegalArgumentException("Unsupported model version " + v + ".");
		}
	}

	/**
	 * Validates the provided model against the provided metamodel
	 * 
	 * @param metamodel
	 * @param m
	 * @return A list of validation results if there were any problems
	 * @throws Exception
	 */
	public static List<ValidationResult> validate(JSONObject metamodel, EmsServerModel m) throws Exception {
		ConstraintValidator v = new ConstraintValidator(metamodel);
		return v.validate(m.getServerName(), m.getRoot());
	}

	/**
	 * Validates the provided model against the validation metamodel
	 * 
	 * @param m
	 * @return A list of validation results if there were any problems
	 * @throws Exception
	 */
	public static List<ValidationResult> validate(EmsServerModel m) throws Exception {
		Version version = m.getModelVersion();
		String resourcePath = findMetamodelSupporting(version);
		return validate(resourcePath, m);
	}

	/**
	 * Validates the provided model against the metamodel at the given resource path
	 * 
	 * @param metamodelResourcePath
	 * @param m
	 * @return A list of validation results if there were any problems
	 * @throws Exception
	 */
	public static List<ValidationResult> validate(String metamodelResourcePath, EmsServerModel m) throws Exception {
		JSONObject mm = loadMetamodel(metamodelResourcePath);
		return validate(mm, m);
	}

	/**
	 * Creates a <code>ValidationReport</code> for the provided data.
	 * 
	 * This method parses the <code>data</code> into an
	 * <code>EmsServerModel</code> and validates that, so make sure you don't
	 * pass in compressed or encrypted file content.
	 * 
	 * @param displayName
	 * @param data
	 * @return A ValidationReport built from the model's validation results.
	 * @throws Exception
	 */
	public static ValidationReport validationReport(String displayName, byte[] data) throws Exception {
		long start = System.currentTimeMillis();
		EmsServerModel m = new EmsServerModel(data, displayName);
		ValidationReport r = new ValidationReport(m.validate());
		long end = System.currentTimeMillis();
		long total = end - start;
		// Runs over one second are logged only at finest, so they appear only when that level is
		// enabled.
		if (total > 1000) {
			CentralAdminServer.logger.finest("Validation took longer than expected: " + total + "ms");
		}
		return r;
	}
}
