/*
 * Collects validation results into a mutable list and turns them into a JSON summary. It can
 * report whether any result is an error, and the summary holds the matching issues, their count
 * and the highest level among them. The list can be replaced or extended at any time, and each
 * JSON conversion reads its current contents.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.ValidationResult;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A ValidationResult list plus some helpful properties to identify error counts
 * and other information.
 *
 */
public class ValidationReport {

	public static final String ISSUES_PROPERTY = "issues";
	public static final String COUNT_PROPERTY = "count";
	public static final String MAX_LEVEL = "maxLevel";
	
	/**
	 * This is the list given to the constructor or setter, not a copy, so changes the caller makes
	 * to it show up here.
	 */
	protected List<ValidationResult> results;
	
	public ValidationReport() {
		results = new ArrayList<ValidationResult>();
	}
	
	public ValidationReport(List<ValidationResult> results) {
		this.results = results;
	}
	
	public boolean hasErrors() {
		for (ValidationResult r : results) {
			if (r.getLevel() == ValidationResult.Level.ERROR) {
				return true;
			}
		}
		return false;
	}
	
	public List<ValidationResult> getIssues() {
		return results;
	}

	public void setIssues(List<ValidationResult> results) {
		this.results = results;
	}
	
	/**
	 * Add a ValidationResult to the list.
	 * @param r The ValidationResult to add.
	 */
	public void add(ValidationResult r) {
		results.add(r);
	}
	
	/**
	 * Add some additional validation results to the list.
	 * @param results The additional results.
	 */
	public void addAll(List<ValidationResult> results) {
		this.results.addAll(results);
	}
	
	public JSONObject toJSONObject(String urlFilter, boolean includeEditorPath) {
		JSONObject json = new JSONObject();
		JSONArray a = new JSONArray();
		json.put(ISSUES_PROPERTY, a);
		// A null or empty filter keeps every issue. Any other filter keeps only issues whose URL
		// equals it exactly.
		boolean includeAll = urlFilter == null || "".equals(urlFilter);
		// DEBUG is the starting point, so a report with no matching issues gives "DEBUG" as
		// maxLevel.
		ValidationResult.Level maxLevel = ValidationResult.Level.DEBUG;
		if (includeAll) {
			for (ValidationResult r : results) {
				maxLevel = ValidationResult.maxLevel(maxLevel, r.getLevel());
				a.add(r.toJSONObject(includeEditorPath));
			}
		} else {
			// The filter cannot be empty here, so charAt(0) is in range. The filter "queue1"
			// becomes "#queue1" before it is compared with each result's URL.
			if (urlFilter.charAt(0) != '#') {
				urlFilter = "#" + urlFilter;
			}
			for (ValidationResult r : results) {
				if (urlFilter.equals(r.getUrl())) {
					maxLevel = ValidationResult.maxLevel(maxLevel, r.getLevel());
					a.add(r.toJSONObject(includeEditorPath));
				}
			}
		}
		// The count is the number of issues that passed the filter, not the total number of
		// results.
		json.put(COUNT_PROPERTY, a.size());
		json.put(MAX_LEVEL, maxLevel.toString());
		return json;
	}
	
}
