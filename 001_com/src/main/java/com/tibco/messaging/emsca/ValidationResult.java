package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.util.KeyPath;

import org.json.simple.JSONObject;

/**
 * Contains the result of the validation process.
 */
public class ValidationResult {

    public static final String ISSUE_KEY = "issue";

    public static final String LEVEL_KEY = "level";

    public static final String URL_KEY = "url";

    public static final String KEYPATH_KEY = "keypath";

	/**
	 * Enumeration for the level.
	 */
    public enum Level {
        DEBUG,
        INFO,
        WARNING,
        ERROR;
    }

    protected String    issue;

    protected Level     level;

    protected String    url;

    protected KeyPath keyPath;

    /**
     * Constructor.
     */
    public ValidationResult() {
    }

    /**
     * Constructor.
     *
     * @param level Level.
     * @param issue Issue.
     * @param url Url to element.
     * @param keypath KeyPath link to element.
     */
    public ValidationResult(Level level, String issue, String url, KeyPath keypath) {
        this(level, issue);
        this.url = url;
        this.keyPath = keypath;
    }

    /**
     * Constructs an error validation result.
     *
     * @param issue Issue.
     * @param url Url to object to edit.
     * @param keypath Key path to field that has the issue.
     * @return A new ValidationResult.
     */
    public static ValidationResult error (String issue, String url, KeyPath keypath) {
        return new ValidationResult(Level.ERROR, issue, url, keypath);
    }

    /**
     * Constructor.
     *
     * @param level Level.
     * @param issue Issue.
     */
    public ValidationResult(Level level, String issue) {
        this.issue = issue;
        this.level = level;
    }

    /**
     * Returns the issue.
     * @return The issue.
     */
    public String getIssue() {
        return issue;
    }

    /**
     * Sets the issue.
     * @param issue The issue.
     */
    public void setIssue(String issue) {
        this.issue = issue;
    }

    /**
     * Returns the level.
     *
     * @return Returns the level.
     */
    public Level getLevel() {
        return level;
    }

    /**
     * Sets the level.
     *
     * @param level Level
     */
    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Returns the url.
     * @return The url.
     */
    public String getUrl() {
        return url;
    }

	/**
	 * Sets the URL to the object to edit.
	 * @param url The URL to the object to edit.
	 */
    public void setUrl(String url) {
        this.url = url;
    }

	/**
	 * Returns the key path link to the element that needs to be edited.
	 * @return The key path link to the element that needs to be edited.
	 */
    public String getKeyPath() {
        // Returns the string form, while toJSONObject sends getModelPath() instead.
        return keyPath == null ? null : keyPath.toString();
    }

	/**
	 * Sets the key path link to the element that needs to be edited.
	 * @param keypath The key path link to the element that needs to be edited.
	 */
    public void setKeyPath(KeyPath keypath) {
        this.keyPath = keypath;
    }

    /**
     * Create a JSON object to return to the GUI about this ValidationResult
     *
     * @return a new JSONObject to describe this result
     */
    public JSONObject toJSONObject() {
    	// The default form leaves out the url.
    	return toJSONObject(false);
    }


    /**
     * Create a JSON object to return to the GUI about this ValidationResult
     * @param includeEditorPath If true, then include editor path. Used for GET.
     *
     * @return a new JSONObject to describe this result
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJSONObject(boolean includeEditorPath) {

        JSONObject retVal = new JSONObject();

        // Null fields are left out of the JSON rather than sent as null.
        if (level != null)
            retVal.put(LEVEL_KEY, level.toString());

        if (issue != null)
            retVal.put(ISSUE_KEY, issue);

        // The url is included only when it is requested and present.
        if (includeEditorPath && url != null)
            retVal.put(URL_KEY, url);

        if (keyPath != null)
            retVal.put(KEYPATH_KEY, keyPath.getModelPath());

        return retVal;
    }

    /**
     * Find the maximum level between a and b
     *
     * @param a
     * @param b
     * @return the maximum of a or b
     */
    public static Level maxLevel(Level a, Level b) {

        // Compares by declaration order, and a tie returns a. A null argument throws
        // NullPointerException.
        return (a.compareTo(b) >= 0) ? a : b;
    }
}
