/*
 * Stores one user's session and profile in the userSettings table, keyed by user name: the auth
 * token and its expiry, the default OU, onboarding completion flags and contact addresses. Role
 * checks are derived from stored fields: the prepublished check compares the numeric type, and the
 * GC, UIB and distributor checks compare branchName against fixed constants.
 */
package com.cynovia.commercial.sales.cvp.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "userSettings")
public class UserSettings {

	/**
	 * Branch names matched by isDBUser, isUIBUser and isGCUser; the comparison is exact and
	 * case-sensitive.
	 */
	public final static String DB_USER = "DISTRIBUTOR";
	public final static String UIB_USER = "UIB";
	public final static String GC_USER = "GC";

	/**
	 * The value of type that marks a prepublished user.
	 */
	private static final int PREPUBLISHED_USER = 2;

	/**
	 * This is the primary key, so there is at most one row per user name.
	 */
	@DatabaseField(id = true)
	private String userName;

	@DatabaseField
	private boolean isInitialized;

	@DatabaseField
	private String token;

	@DatabaseField
	private long dateExpirationToken;

	@DatabaseField
	private int defaultOU;

	/**
	 * A separate numeric id, not the key; it stays 0 until set.
	 */
	@DatabaseField
	private int id;

	@DatabaseField
	private String uuid;

	@DatabaseField
	private int type;

	@DatabaseField
	private String category;

	@DatabaseField
	private String company;

	@DatabaseField
	private String support_email;

	@DatabaseField
	private String feedback_email;

	@DatabaseField
	private String alias_urban_airship;

	@DatabaseField
	private boolean wizard_complete;

	@DatabaseField
	private boolean hsse_complete;

	@DatabaseField
	private boolean legal_complete;

	@DatabaseField
	private String branchName;

	@DatabaseField
	private boolean isCVPUser;

	@DatabaseField
	private boolean isAcademyUser;

	/**
	 * Empty constructor for ORMLite
	 */
	public UserSettings() {
	}

	/**
	 * Only the name and token are set; every other field keeps its Java default (false, 0 or null)
	 * until its setter runs.
	 */
	public UserSettings(final String username, final String token) {
		this.userName = username;
		this.token = token;
	}

	@Override
	public String toString() {
		return "[UserSettings [" + id + "] " + userName + ", defaultOU=" + defaultOU + ", branchName=" + branchName + ", type=" + type + "]";
	}

	public long getDateExpirationToken() {
		return dateExpirationToken;
	}

	public void setDateExpirationToken(long dateExpirationToken) {
		this.dateExpirationToken = dateExpirationToken;
	}

	public int getDefaultOU() {
		return defaultOU;
	}

	public void setDefaultOU(final int defaultOU) {
		this.defaultOU = defaultOU;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public String getUsername() {
		return userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(final String token) {
		this.token = token;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public void setType(final int type) {
		this.type = type;
	}

	/**
	 * Stored in column alias_urban_airship and read back through getAlias.
	 */
	public void setUrbanAirshipAlias(final String alias) {
		this.alias_urban_airship = alias;
	}

	public String getAlias() {
		return alias_urban_airship;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getSupportEmail() {
		return support_email;
	}

	public void setSupportEmail(String support_email) {
		this.support_email = support_email;
	}

	public String getFeedbackEmail() {
		return feedback_email;
	}

	public void setFeedbackEmail(String feedback_email) {
		this.feedback_email = feedback_email;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isWizardComplete() {
		return wizard_complete;
	}

	public void setWizardComplete(boolean wizard_complete) {
		this.wizard_complete = wizard_complete;
	}

	public boolean isHsseComplete() {
		return hsse_complete;
	}

	public void setHsseComplete(boolean hsse_complete) {
		this.hsse_complete = hsse_complete;
	}

	public boolean isLegalComplete() {
		return legal_complete;
	}

	public void setLegalComplete(boolean legal_complete) {
		this.legal_complete = legal_complete;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(final String branchName) {
		this.branchName = branchName;
	}

	/**
	 * True only when type equals 2, so a freshly built object, whose type is 0, is not
	 * prepublished.
	 */
	public boolean isPrepublishedUser() {
		return type == PREPUBLISHED_USER;
	}

	/**
	 * This check and the two below throw NullPointerException while branchName is null, as it is
	 * after either constructor until setBranchName runs.
	 */
	public boolean isGCUser() {
		return branchName.equals(GC_USER);
	}

	public boolean isUIBUser() {
		return branchName.equals(UIB_USER);
	}

	public boolean isDBUser() {
		return branchName.equals(DB_USER);
	}

	/**
	 * The CVP and academy flags are set explicitly through their setters, not derived from
	 * branchName.
	 */
	public boolean isCVPUser() {
		return isCVPUser;
	}

	public void setCVPUser(boolean isCVPUser) {
		this.isCVPUser = isCVPUser;
	}

	public boolean isAcademyUser() {
		return isAcademyUser;
	}

	public void setAcademyUser(boolean isAcademyUser) {
		this.isAcademyUser = isAcademyUser;
	}

	/**
	 * A persisted flag that starts false; only setInitialized changes it here.
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

}
