package com.atlassian.upm.api.license.entity;

/**
 * Stand-in for UPM's LicenseError.
 */
public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH
}
